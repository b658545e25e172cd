/*
 * Polls the judge database and runs the grading pipeline in two steps that share one Statement and
 * one Connection. queryTestsuits takes each test suite row with valid=0, writes its blob to
 * testsuit/<sid>.7z, extracts it with 7z, runs TestTool with -g to produce answers, stores the
 * tool's output as the suite description and sets valid to 1 on success or 2 on failure.
 * queryTests picks one due test, downloads and extracts each uploader's latest jar, selects the
 * valid suites whose tags or name match the test's tags, and runs TestTool for every submission
 * and suite pair. It then upserts each score into results and sets the test's status to 1. Each
 * executeQuery on the shared Statement closes that Statement's previous ResultSet, so a result
 * must be fully used before the next query.
 */
package adapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class ProcessQuery {
	Statement sql_statement;
	Connection con;
	
	public ProcessQuery(Connection con) throws Exception{
		sql_statement = con.createStatement();		
		this.con=con;
	}
	
	/**
	 * Re-queries on every pass and handles one row at a time; each handled row is moved to valid 1
	 * or 2, so the loop ends once no row with valid=0 is left. An exception thrown before the
	 * inner try propagates to the caller and leaves the row at 0.
	 */
	public void queryTestsuits() throws Exception{
		while (true){
			ResultSet result = sql_statement
					.executeQuery("select sid,testcase from testsuits where valid=0");
			if (!result.next())
				break;
			int sid = result.getInt("sid");
			Blob blob=result.getBlob("testcase");
			FileOutputStream writer = new FileOutputStream("testsuit/" + sid + ".7z");
			writer.write(blob.getBytes(1, (int) blob.length()));
			writer.close();
			System.out.println("receive testsuit " + sid + " size "
					+ blob.length());
			try {
				// extract testsuits
				int u=un7z("testsuit/" + sid + ".7z", "testsuit/" + sid + "/");
				System.out.println(u);
				if (u != 0) {
					throw new Exception(); // return value not zero
				}
				System.out.println("gen test answers");
				// The classpath is bin/ plus every jar in the working directory.
				String[] cmd = {"java","-cp", "bin/"+File.pathSeparator+"*",
						"org.meldalia.fatworm.test.TestTool",
						"-ts", sid+"","-g"};
				String errorMsg=null;
				String outputMsg=null;
				// Runs the generator at most twice and stops as soon as stderr is empty; the
				// description and the success check below use the last attempt's output.
				for(int trytime=0;trytime<2;trytime++){
					Process p = Runtime.getRuntime().exec(cmd);
					FutureTask<String> output = readInBackground(p.getInputStream());
					errorMsg = readInputStream(p.getErrorStream());
					outputMsg = output.get();
					System.out.println(outputMsg);
					System.out.println(errorMsg);
					p.waitFor();
					if (errorMsg.length()==0){
						break;				
					}
				}
				PreparedStatement prepare=con.prepareStatement("UPDATE testsuits SET description=? WHERE sid=?");
				prepare.setString(1, outputMsg+errorMsg);
				prepare.setInt(2, sid);
				prepare.executeUpdate();
				prepare.close();
				// Any stderr text counts as failure, so the catch block marks the suite valid=2
				// after its description has been stored.
				if (errorMsg.length() > 0) {
					throw new Exception();
				}
				System.out.println("framework returns ");
				sql_statement
						.executeUpdate("UPDATE testsuits SET valid = 1 WHERE sid ="
								+ sid);
			} catch (Exception e) {
				System.out.println("testcase " + sid + " error!");
				e.printStackTrace();
				sql_statement
						.executeUpdate("UPDATE testsuits SET valid = 2 WHERE sid ="
								+ sid);
			}
		}
	}
	/**
	 * Reads 100 chars at a time until end of stream, so it blocks until the process closes the
	 * stream; an empty stream gives "".
	 */
	private static String readInputStream(InputStream is) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		StringBuffer lines = new StringBuffer();
		char[] cbuf = new char[100];
		int count = br.read(cbuf);
		while (count != -1) {
			lines.append(cbuf, 0, count);
			count = br.read(cbuf);
		}
		return lines.toString();
	}
	/**
	 * Reads the stream to its end in a thread of its own, so the process's other stream can be
	 * read meanwhile.
	 */
	private static FutureTask<String> readInBackground(final InputStream is) {
		FutureTask<String> task = new FutureTask<String>(new Callable<String>() {
			public String call() throws IOException {
				return readInputStream(is);
			}
		});
		new Thread(task).start();
		return task;
	}
	
	/**
	 * Both streams are drained at once, so neither can fill and stall 7z. waitFor returns the exit
	 * value once the process has exited.
	 */
	private static int un7z(String s, String dir) throws Exception {
		System.out.println("7z e \"" + s + "\" -o\"" + dir + "\"");
		// "e" extracts every file straight into dir without its folder path, and -y answers yes to
		// any prompt such as overwriting.
		String[] cmd = { "7z", "e", s, "-o" + dir, "-y" };
		Process p = Runtime.getRuntime().exec(cmd);
		// drain both streams so the process can finish
		readInBackground(p.getInputStream());
		readInputStream(p.getErrorStream());
		return p.waitFor();
	}
	private static int un7zDir(String s, String dir) throws Exception {
		String[] cmd = { "7z", "x", s, "-o" + dir,"-y"};
		Process p = Runtime.getRuntime().exec(cmd);

		readInputStream(p.getInputStream());
		p.getErrorStream().close();
		return p.waitFor();
	}
	/**
	 * Handles at most one test per call; a later call picks up the next due test.
	 */
	public void queryTests() throws Exception{
		ResultSet result=sql_statement.executeQuery("select testid,start_time from test where status=0");
		// 0 means no due test was found, so the method returns without doing anything.
		int testid=0;
		while(result.next()){
			Timestamp testTime=result.getTimestamp("start_time");
			Date now=new Date();
			// Rows come in database order, and the first one whose start_time is already past is
			// taken.
			if (now.getTime()>testTime.getTime()){
				testid=result.getInt("testid");
				break;
			}
		}
		if (testid==0)
			return;
		System.out.println("testing "+testid);
		result=sql_statement.executeQuery("select testsuit_tags from test where testid="+testid);
		if (!result.next())
			return;
		String tags=result.getString("testsuit_tags");
		System.out.println("test tags: "+tags);
		String testtags[] = tags.split(",");
		for (int i=0;i<testtags.length;i++)
			testtags[i]=testtags[i].trim();
		// One row per uploader, holding that uploader's highest subid, that is, the latest
		// submission.
		result=sql_statement.executeQuery("select max(subid) from submissions group by uploader");
		ArrayList<Integer> subids=new ArrayList<Integer>();
		while(result.next())
			subids.add(result.getInt(1));
		ArrayList<String> subUploaderList=new ArrayList<String>();
		Iterator<Integer> downloadIter=subids.iterator();
		while (downloadIter.hasNext()){
			int subid=downloadIter.next();
			result=sql_statement.executeQuery("select uploader,jar from submissions where subid="+subid);
			if (!result.next())
				continue;
			Blob blob=result.getBlob("jar");
			String uploader=result.getString("uploader");
			// Both the jar path and the extract directory must resolve under submissions/. For
			// example, the uploader "../x" resolves outside it and is skipped.
			if (uploader==null||!isInsideDir("submissions",uploader+".jar")
					||!isInsideDir("submissions",uploader)){
				System.out.println("submission skipped "+subid+" "+uploader);
				// Removing the skipped id keeps subids in step with subUploaderList, so the
				// pairing at the submission loop below matches each uploader with its own subid.
				downloadIter.remove();
				continue;
			}
			subUploaderList.add(uploader);
			System.out.println("submission downloaded "+subid+" "+uploader);
			FileOutputStream writer = new FileOutputStream("submissions/"+uploader+".jar");
			writer.write(blob.getBytes(1, (int) blob.length()));
			writer.close();
			un7zDir("submissions/"+uploader+".jar","submissions/"+uploader+"/");
		}
		ArrayList<Integer> suitList=new ArrayList<Integer>();
		// A suite's tag list is its tag column plus its name, split on commas and trimmed. For
		// example, tag "join, basic" and name "s1" match the test tags "basic". The match flag
		// ends the outer loop, so a suite is added at most once.
		result=sql_statement.executeQuery("select sid,name,tag from testsuits where valid=1");
		while(result.next()){
			String tag=result.getString("tag");
			tag=tag+","+result.getString("name");
			String suittag[]=tag.split(",");					
			int match=0;
			for (int i=0;i<suittag.length;i++){
				suittag[i]=suittag[i].trim();
				for (int j=0;j<testtags.length;j++)
					if (suittag[i].equals(testtags[j])){
						suitList.add(result.getInt("sid"));
						match=1;
						break;
					}
				if (match==1)
					break;
			}
		}
		Iterator<Integer> subiditer=subids.iterator();
		for (String submit:subUploaderList){
			int subid=subiditer.next();
			for (Integer suit:suitList){
				// Classes are looked up first in the extracted submission, then in its jars and
				// lib jars, and last in bin/.
				String[] cmd = {"java","-cp", "submissions/"+submit+"/"+File.pathSeparator+"submissions/"+submit+"/*"+File.pathSeparator+"submissions/"+submit+"/lib/*"+File.pathSeparator+"bin/",
						"org.meldalia.fatworm.test.TestTool",
						"-ts", suit+"","--outSubDir",submit};
				System.out.println("testsuit "+suit+", for user "+submit);
				File storage=new File("tmp");
				// tmp is cleared and recreated, and the previous output for this user and suite is
				// removed before each run.
				deleteFile(storage);
				storage.mkdir();
				deleteFile(new File("tests/outputs/"+submit+"/"+suit));
				Process p = Runtime.getRuntime().exec(cmd);
				FutureTask<String> output = readInBackground(p.getInputStream());
				String errorMsg=readInputStream(p.getErrorStream());
				String outputMsg=output.get();
								
				result=sql_statement.executeQuery(
						"select score from results where testid="+testid+
						" and subid="+subid+" and sid="+suit);
				// Returns 0 when the run produced no readable score file.
				double score=readScore(submit+"/"+suit);
				// An existing row for this test, subid and suite is updated; otherwise a new one
				// is inserted. Either way detail holds stdout followed by stderr.
				if (result.next()){
					//do update
					PreparedStatement prepare = con
							.prepareStatement("UPDATE results SET score=?,detail=? WHERE testid=? and subid=? and sid=?");
					prepare.setDouble(1, score);
					prepare.setString(2, outputMsg+errorMsg);
					prepare.setInt(3, testid);
					prepare.setInt(4, subid);
					prepare.setInt(5, suit);
					prepare.executeUpdate();
					prepare.close();
				}
				else{
					//do insert
					PreparedStatement prepare = con
							.prepareStatement("INSERT INTO results(testid,subid,sid,score,detail) VALUES(?,?,?,?,?)");
					prepare.setInt(1, testid);
					prepare.setInt(2, subid);
					prepare.setInt(3, suit);
					prepare.setDouble(4, score);
					prepare.setString(5, outputMsg+errorMsg);
					prepare.executeUpdate();
					prepare.close();
				}
			}
		}
		// Setting status to 1 only after every pair has been stored keeps the test from being
		// picked again.
		PreparedStatement prepare = con.prepareStatement("UPDATE test SET status = 1 WHERE testid=?");
		prepare.setInt(1, testid);
		prepare.executeUpdate();
		prepare.close();
	}
	/**
	 * Canonical paths resolve ".." and symbolic links. The trailing separator in the prefix
	 * rejects a sibling such as "submissionsX" and the base directory itself.
	 */
	private static boolean isInsideDir(String base, String name) throws IOException {
		File baseDir = new File(base).getCanonicalFile();
		File target = new File(baseDir, name).getCanonicalFile();
		return target.getPath().startsWith(baseDir.getPath() + File.separator);
	}
	private double readScore(String dir){
		String outDir = ConfigLoader.loadConfig("test.conf", "directory.output");
		try{
			// Reads the first line of <directory.output>/<user>/<sid>/score.txt.
			BufferedReader br=new BufferedReader(new FileReader(outDir+"/"+dir+"/score.txt"));
			String s=br.readLine();
			br.close();
			// A missing file or an empty one, where readLine gives null and parseDouble throws,
			// falls through to the catch and yields 0.
			return Double.parseDouble(s);
		}
		catch(Exception e){
			System.err.println("score file not found!");
			return 0;
		}
	}
	/**
	 * Deletes children first, because File.delete cannot remove a directory that still has
	 * entries; a missing path only prints a message.
	 */
	private void deleteFile(File file){
		if(file.exists()){
			if(file.isFile()){
				file.delete();
				}
				else if(file.isDirectory()){
					File files[] = file.listFiles();
					for(int i=0; i<files.length; i++){
						deleteFile(files[i]);
						}
					}
				file.delete();
		}else{
			System.out.println("File not exist "+file.getAbsolutePath());
		}
	}
	/**
	 * Runs TestTool once for the sampleuser submission on suite 14 and prints both of its streams.
	 */
	public static void maina(String[] args) {
		try {
			Process p = Runtime.getRuntime().exec("java -cp submissions/sampleuser/;bin/;submissions/sampleuser/lib/* org.meldalia.fatworm.test.TestTool -ts 14");
			String errorMsg = readInputStream(p.getErrorStream());
			String outputMsg = readInputStream(p.getInputStream());
			System.out.println(outputMsg);
			System.out.println(errorMsg);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

/*
 * Runs the test cases of one suite and scores them. The setters for connection, team, paths, modes
 * and case filters must be called before run(), which reads testsuit.conf and hands each test-case
 * block to runTestcase on its own thread under a time limit. runTestcase loads the case's .fwt
 * file into an SQLExecutor, runs it, and then either writes answers (gen mode) or validates the
 * output against them. It passes its result back through testCaseResult and appends to the
 * reporter that run() opened. run() adds up a worth-weighted score and writes it to score.txt in
 * the output directory.
 */
package org.meldalia.fatworm.test;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.meldalia.fatworm.test.plaintext.Block;
import org.meldalia.fatworm.test.plaintext.FatFileReader;
import org.meldalia.fatworm.test.plaintext.Log;
import org.meldalia.fatworm.test.plaintext.Tag;
import org.meldalia.fatworm.test.result.AnswerGenerator;
import org.meldalia.fatworm.test.result.ResultConsumer;
import org.meldalia.fatworm.test.result.ResultValidator;
import org.meldalia.fatworm.test.sql.SQLExecutor;
import org.meldalia.fatworm.test.sql.SQLWithOptions;

/**
 * Runner for a test suit
 * 
 *
 */
public class TestRunner {

	private String teamName;
	private String testDir;
	private String outputDir;
	private String answerDir;
	private String url;
	private String username;
	private String password;
	
	// mode
	private boolean genMode;
	private boolean reportMode;
	
	public void setConnection(String url, String username, String password) {
		this.url = url;
		this.username = username;
		this.password = password;
	}
	
	public void setTeam(String teamName) {
		this.teamName = teamName;
	}
	
	/**
	 * set the storage path of test cases, outputs (results in execution) and answers
	 * 
	 * @param testDir test cases
	 * @param outputDir outputs
	 * @param answerDir answers
	 */
	public void setPath(String testDir, String outputDir, String answerDir) {
		this.testDir = testDir;
		this.outputDir = outputDir;
		this.answerDir = answerDir;
	}
	
	public void setGenMode(boolean genMode) {
		this.genMode = genMode;
	}
	
	public void setReportMode(boolean reportMode) {
		this.reportMode = reportMode;
	}
	
	public void loadDriver(String driver) throws FatTestException {
		try {
			Class.forName(driver);
		} catch (Exception e) {
			e.printStackTrace();
			throw new FatTestException("driver loading error", e);
		}
	}
	
	public void setCases(HashSet<String> cases){
		enabledCases=cases;
	}
	
	public void disableCase(String testcase) {
		disabledCases.add(testcase);
	}
	
	
	// variables metioned above
	private HashSet<String> disabledCases = new HashSet<String>();
	private HashSet<String> enabledCases = new HashSet<String>();
	private FatFileReader caseReader = null;
	private FatFileReader sqlReader = null;
	private PrintWriter reporter;
	/**
	 * Sum of worth × result over the passing cases; run() divides it by sumWorth.
	 */
	double sumResult=0;
	/**
	 * Includes every test-case block, even filtered or timed-out ones, because it is summed before
	 * those checks. For example, with cases worth 1 and 2 where only the second passes, the score
	 * is 2/3.
	 */
	double sumWorth;
	private ResultConsumer consumer;
	private Log logger;
	
	/**
	 * run all the test cases in the test suit
	 */
	public void run() {
		try {
			if (!new File(outputDir).exists()) {
				new File(outputDir).mkdirs();
			}

			// add datetime to report
			
			reporter = new PrintWriter(new FileWriter(FileUtil.getReportFile(outputDir), true));
			// The report file is opened in append mode, so this line marks where each run begins.
			reporter.println("date: " + new Date().toString());
			reporter.flush();

			// enumerate test cases
			caseReader = new FatFileReader(FileUtil.getTestsuitFile(testDir));
			while (caseReader.next()) {
				Block caseBlock = caseReader.getBlock();

				// check testsuit tag
				if (caseBlock.hasTag(Tag.TEST_CASE)) {
					// Milliseconds, so the default is 10 seconds.
					double timelimit = 10000.0;
					double caseWorth = 1.0;
					for (Tag tag : caseBlock.getTags()) {
						if (tag.str.startsWith("time limit")) {
							// "time limit" is 10 characters and the rest is read as seconds: "time
							// limit 5" gives 5000 ms, since parseDouble ignores surrounding
							// spaces.
							timelimit = Double.parseDouble(tag.str.substring(10)) * 1000;
						}
						if (tag.str.startsWith("this testcase worth")) {
							// "this testcase worth" is 19 characters, so "this testcase worth 2"
							// gives 2.0.
							caseWorth = Double.parseDouble(tag.str.substring(19));
						}
					}
					sumWorth += caseWorth;
					final String testCase = caseBlock.getContent();
					// A non-empty enabled set works as a whitelist, and a disabled case is always
					// skipped.
					if ((enabledCases.size()!=0&&!enabledCases.contains(testCase))
							|| disabledCases.contains(testCase))
						continue; // test case disabled

					System.out.println("\nrunning testcase: " + testCase);
					// per test case
					final Block caseBlockFinal=caseBlock;
					// Reset before the thread starts; runTestcase sets it to 1 only when
					// validation returns OK, so gen mode always scores 0.
					testCaseResult=0;
					Runnable r= new Runnable() {
						public void run() {
							try {
								runTestcase(testCase,caseBlockFinal);
							} catch (FatTestException e) {
								e.printStackTrace();
							}
						}
					};
					final Thread th=new Thread(r);
					long oldtime=System.currentTimeMillis();
					th.start();
					// Checks every millisecond until the case's thread ends or the time limit has
					// passed.
					while(true){
						try {
							Thread.sleep(1);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (!th.isAlive()||System.currentTimeMillis()-oldtime>timelimit)
							break;
					}
					if (th.isAlive()){
						System.out.println("TLE");
						// Stops every runner thread in the list, which also holds runners from
						// earlier cases, and skips this case's score.
						for(Thread t:runners)
							t.stop();
						th.stop();
						continue;
					}
					sumResult+=caseWorth*testCaseResult;
				}


			}
		} catch (FatTestException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (caseReader != null) {
				caseReader.close();
			}

			if (reporter != null) {
				reporter.close();
			}
		}
		// When the suite has no test-case blocks, sumWorth is 0 and the division gives NaN.
		System.out.println("suit score is "+sumResult/sumWorth);
		try{
			FileWriter fw=new FileWriter(FileUtil.getScoreFile(outputDir));
			fw.write(sumResult/sumWorth+"");
			fw.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	LinkedList<Thread> runners=new LinkedList<Thread>();
	private double testCaseResult;

	public void runTestcase(String testCase,Block caseBlock) throws FatTestException{
		// get result consumer and set logger
		if (genMode) {
			logger = new Log(FileUtil.getLogFile(answerDir, testCase));
			consumer = new AnswerGenerator(FileUtil.getAnswerFile(answerDir, testCase));
		} else {
			logger = new Log(FileUtil.getLogFile(outputDir, testCase));
			consumer = new ResultValidator(FileUtil.getAnswerFile(answerDir, testCase), FileUtil.getOutputFile(outputDir, testCase));
		}

		// load test SQL and some private test tags
		sqlReader = new FatFileReader(FileUtil.getTestFile(testDir, testCase));
		
		// configure SQL executors
		List<SQLExecutor> executors = new LinkedList<SQLExecutor>();

		int threadCount = 0;
		// Only this one executor, with id 0, is created, and it runs all of the file's statements;
		// its auto-commit setting comes from the case block's tag.
		SQLExecutor executor = new SQLExecutor(threadCount++, url, username, password, caseBlock.hasTag(Tag.AUTO_COMMIT));
		executor.setLogger(logger);
		executor.setResultConsumer(consumer);
		executors.add(executor);
		while (sqlReader.next()) {
			Block block = sqlReader.getBlock();

			String sqlStatement = block.getContent();
			// Blocks with no SQL text and no tags are skipped.
			if (sqlStatement.length() > 0 || block.getTags().size() > 0) {
				// parse SQL-specific test tags
				SQLWithOptions sql = new SQLWithOptions(block.getContent());
				sql.setOrdered(block.hasTag(Tag.ORDERED_SELECT));
				
				sql.setCommitAfter(block.hasTag(Tag.COMMIT_AFTER));
				sql.setRollbackAfter(block.hasTag(Tag.ROLLBACK_AFTER));
				for (Tag tag : block.getTags()) {
					if (tag.str.startsWith("partially ordered by columns")) {
						// The prefix is 28 characters, so substring(29) also drops the one
						// character that follows it.
						sql.setPartialOrder(tag.str.substring(29));
					}
				}
				
				executor.addSQL(sql);
			}
		}
		sqlReader.close();
		
		// start execution
		Timer timer = new Timer();
		timer.start();
		for (Runnable runnable : executors) {
			Thread runner=new Thread(runnable);
			runner.start();
			// Recorded so that run() can stop these threads when the case times out.
			runners.add(runner);
		}
		// Blocks until each executor finishes, so the timer measures only the execution.
		for (SQLExecutor exec : executors) {
			exec.waitFor();
		}
		timer.pause();
		// The consumer is closed before its result is read below and in the report.
		consumer.close();
		
		if(!genMode && consumer.getResult().equals(ResultValidator.OK)){
			testCaseResult=1;
		}
		
		// write logs
		for (SQLExecutor exec : executors) {
			long time = exec.getTime();
			logger.log("[Thread Time] ", String.valueOf(time));
		}
		logger.log("[Total Time] ", String.valueOf(timer.getTime()));
		if (!genMode) {
			logger.log("[Result] ", consumer.getResult());
		}
		logger.close();
		
		// output report
		if (reportMode) {
			// reporter is the writer opened by run(); each line holds the team, case, result and
			// total time, separated by tabs.
			reporter.println(String.format("%s\t%s\t%s\t%s", teamName, testCase, consumer.getResult(), String.valueOf(timer.getTime())));
			reporter.flush();
		}
	}
}

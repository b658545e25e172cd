/*
 * Drives TestTool in two ways: in a child JVM for options that end with an exit code, and through
 * main in-process. The in-process runs first use -g to write answer files and then run again
 * without it to score the suite. With no --conf, files go under tests/answers and
 * tests/outputs/Fatworm/<suite>. The third test points those directories into the temporary folder
 * with its own configuration.
 */
package org.meldalia.fatworm.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TestToolTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void helpAndArgumentErrorsExit() throws Exception {
		// -h must exit 0 with the usage line, and an unknown flag or an unreadable conf must exit
		// 1 with its message.
		assertTrue(child(0, "-h").contains("Usage: java -cp [THIS_JAR] org.meldalia.fatworm.test.TestTool"));
		assertTrue(child(1, "-x").contains("Unrecognized argument -x"));
		assertTrue(child(1, "--conf", "missing.conf").contains("error loading configuration in missing.conf"));
	}

	@Test
	public void answersTheExampleSuiteThenFindsEveryCaseCorrect() throws Exception {
		TestTool.main(new String[] {"-g", "-ts", "example"});
		// In an answer file, each query opens with "# " and its SQL, rows are tab-separated, and
		// ";" ends the query. The descending order keeps tied k rows sorted by v.
		assertEquals(Arrays.asList("# select k, v from s order by k, v", "1\tc", "1\td", "2\ta", "2\tb", ";",
				"# select k, v from s order by k desc", "2\ta", "2\tb", "1\tc", "1\td", ";"),
				lines("tests/answers/example/order.fwa"));
		// NULL stands for a null value, and a query without rows is written as "# EMPTY".
		assertEquals(Arrays.asList("# select k, v, f from t", "1\ta\t2.2500", "2\tb\t1.5000", "2\td\t0.10000", "3\tc\tNULL", ";",
				"# select count(*), avg(f) from t", "4\t1.2833", ";",
				"# select v from t where k > 100", "# EMPTY", ";"),
				lines("tests/answers/example/select.fwa"));

		TestTool.main(new String[] {"-ts", "example"});
		// 1.0 is the whole suite's score: every case correct.
		assertEquals(Arrays.asList("1.0"), lines("tests/outputs/Fatworm/example/score.txt"));
		List<String> report = lines("tests/outputs/Fatworm/example/results.txt");
		assertTrue(report.get(report.size() - 2).startsWith("Fatworm\tselect\tCorrect\t"));
		assertTrue(report.get(report.size() - 1).startsWith("Fatworm\torder\tCorrect\t"));
	}

	/**
	 * Of the cases worth 3, 1 and 1, the second reads the database's name, which differs between
	 * the reference and the engine, and the third outlasts its time limit: 3 of 5.
	 */
	@Test
	public void wrongAnswerAndTimeLimitScoreNothing() throws Exception {
		// The suite is named after the inner folder, "rules", under the cases directory set below.
		File suite = tmp.newFolder("cases", "rules");
		// "@this testcase worth 3" weights the first case, and the 0.5 limit is shorter than the
		// 2-second sleep of slow.
		write(new File(suite, "testsuit.conf"), "@TEST_CASE\n@this testcase worth 3\ngood;\n"
				+ "@TEST_CASE\nwrong;\n@TEST_CASE\n@time limit 0.5\nslow;\n");
		write(new File(suite, "good.fwt"), "select 1;\n");
		write(new File(suite, "wrong.fwt"), "select database();\n");
		write(new File(suite, "slow.fwt"), "select sleep(2);\n");
		File conf = tmp.newFile("rules.conf");
		// Config.load keeps the last value for a repeated key, so these appended directories win
		// over any in test.conf.
		write(conf, new String(Files.readAllBytes(Paths.get("test.conf")), StandardCharsets.UTF_8)
				+ "directory.testcase = " + tmp.getRoot() + "/cases\n"
				+ "directory.answer = " + tmp.getRoot() + "/answers\n"
				+ "directory.output = " + tmp.getRoot() + "/outputs\n");

		TestTool.main(new String[] {"--conf", conf.getPath(), "-g", "-ts", "rules"});
		TestTool.main(new String[] {"--conf", conf.getPath(), "-ts", "rules"});
		assertEquals(Arrays.asList("0.6"), lines(tmp.getRoot() + "/outputs/Fatworm/rules/score.txt"));
		List<String> report = lines(tmp.getRoot() + "/outputs/Fatworm/rules/results.txt");
		// The timed-out case has no line of its own: the two remaining cases sit at indexes 1 and
		// 2.
		assertEquals(3, report.size());
		assertTrue(report.get(1).startsWith("Fatworm\tgood\tCorrect\t"));
		assertTrue(report.get(2).startsWith("Fatworm\twrong\tWrong Answer\t"));
	}

	private static String child(int exitCode, String... args) throws Exception {
		String[] cmd = {"java", "-cp", "bin" + File.pathSeparator + "*", TestTool.class.getName()};
		cmd = Arrays.copyOf(cmd, cmd.length + args.length);
		System.arraycopy(args, 0, cmd, 4, args.length);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		InputStream in = p.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// The output is drained to end of stream before waitFor, so the child cannot stall on a
		// full pipe; stderr arrives merged in.
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		assertEquals(exitCode, p.waitFor());
		return out.toString();
	}

	static List<String> lines(String file) throws Exception {
		return Files.readAllLines(Paths.get(file));
	}

	static void write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}

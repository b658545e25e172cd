/*
 * Tests one judging round of ProcessQuery against the judge's tables, reached through a pooled
 * connection. Before and after each test, every row of the four tables is deleted. The test then
 * packs suites and an engine with the 7z command and inserts them with a submission and a test. It
 * calls queryTestsuits and then queryTests, and checks suite validity, the result rows and the
 * test's status.
 */
package adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProcessQueryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Connection con;

	@Before
	public void connect() throws Exception {
		con = Pooling.getConnection();
		// Clearing before the test as well means rows left by an earlier run that stopped before
		// @After cannot reach the assertions.
		clear();
	}

	@After
	public void clear() throws Exception {
		for (String table : new String[] {"testsuits", "test", "submissions", "results"})
			con.createStatement().executeUpdate("DELETE FROM " + table);
	}

	/**
	 * Fills fatworm_judger as the web front end does, then runs one round of the judge. The suite
	 * of many cases makes the children print more than a pipe holds.
	 */
	@Test(timeout = 120000)
	public void answersNewSuitesAndScoresTheLatestSubmissions() throws Exception {
		// The conf names case "missing", but no missing.fwt is written, so the broken suite is
		// expected to come back with valid 2 and "can't open file".
		File broken = tmp.newFolder("broken");
		Files.write(new File(broken, "testsuit.conf").toPath(), "@TEST_CASE\nmissing;\n".getBytes());
		File many = tmp.newFolder("many");
		Files.write(new File(many, "empty.fwt").toPath(), new byte[0]);
		StringBuilder cases = new StringBuilder();
		// Each block adds one case on the same empty file: 1000 cases in all.
		for (int i = 0; i < 1000; i++)
			cases.append("@TEST_CASE\nempty;\n\n");
		Files.write(new File(many, "testsuit.conf").toPath(), cases.toString().getBytes());
		File engine = tmp.newFolder("engine", "lib");
		Files.copy(Paths.get("mysql-connector-java-5.1.49.jar"), new File(engine, "mysql-connector-java-5.1.49.jar").toPath());
		// The example suite is archived from testsuit/example under the working directory, with
		// its conf and both .fwt files.
		update("INSERT INTO testsuits(name, tag, testcase) VALUES (?, ?, ?)",
				"example", "basic", archive(new File("testsuit/example"), "good.7z", "testsuit.conf", "select.fwt", "order.fwt"));
		update("INSERT INTO testsuits(name, tag, testcase) VALUES (?, ?, ?)",
				"broken", "basic", archive(broken, "broken.7z", "testsuit.conf"));
		update("INSERT INTO testsuits(name, tag, testcase) VALUES (?, ?, ?)",
				"many", "basic", archive(many, "many.7z", "testsuit.conf", "empty.fwt"));
		// An earlier submission with an empty jar; the results must all carry the larger subid of
		// the second insert.
		update("INSERT INTO submissions(uploader, jar) VALUES (?, ?)", "alice", new byte[0]);
		update("INSERT INTO submissions(uploader, jar) VALUES (?, ?)",
				"alice", archive(engine.getParentFile(), "engine.jar", "-tzip", "lib"));
		// The test started a minute ago, and its tag "basic" matches all three suites.
		update("INSERT INTO test(start_time, testsuit_tags) VALUES (?, ?)",
				new Timestamp(System.currentTimeMillis() - 60000), "basic");

		ProcessQuery pq = new ProcessQuery(con);
		pq.queryTestsuits();
		pq.queryTests();

		// ORDER BY sid gives insertion order: example, broken, many.
		ResultSet rs = con.createStatement().executeQuery("SELECT valid, description FROM testsuits ORDER BY sid");
		assertTrue(rs.next());
		assertEquals(1, rs.getInt(1));
		assertTrue(rs.next());
		assertEquals(2, rs.getInt(1));
		assertTrue(rs.getString(2).contains("can't open file"));
		assertTrue(rs.next());
		assertEquals(1, rs.getInt(1));
		// one row a valid suite, for alice's latest submission only
		rs = con.createStatement().executeQuery(
				"SELECT subid = (SELECT max(subid) FROM submissions), score, detail FROM results ORDER BY sid");
		// There are two rows, for example and many, and none for broken; the first column is the
		// database's own comparison of subid with the latest one.
		for (int i = 0; i < 2; i++) {
			assertTrue(rs.next());
			assertTrue(rs.getBoolean(1));
			assertEquals(1.0, rs.getDouble(2), 0);
			assertTrue(rs.getString(3).contains("[Result] Correct"));
		}
		assertFalse(rs.next());
		// the test is done, so the next round does not run it again
		rs = con.createStatement().executeQuery("SELECT status FROM test");
		assertTrue(rs.next());
		assertEquals(1, rs.getInt(1));
	}

	private byte[] archive(File dir, String name, String... args) throws Exception {
		File file = new File(tmp.getRoot(), name);
		String[] cmd = new String[args.length + 3];
		cmd[0] = "7z";
		cmd[1] = "a";
		cmd[2] = file.getPath();
		System.arraycopy(args, 0, cmd, 3, args.length);
		assertEquals(0, new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(tmp.getRoot(), name + ".out")).start().waitFor());
		return Files.readAllBytes(file.toPath());
	}

	private void update(String sql, Object... values) throws Exception {
		PreparedStatement prepare = con.prepareStatement(sql);
		// Binds values in order to parameters 1 to n; byte arrays and Timestamps are passed as
		// they are.
		for (int i = 0; i < values.length; i++)
			prepare.setObject(i + 1, values[i]);
		prepare.executeUpdate();
	}
}

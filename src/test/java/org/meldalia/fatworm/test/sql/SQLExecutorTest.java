/*
 * Runs one two-row query through SQLExecutor with the Fatworm settings in test.conf, and captures
 * what ResultPrinter writes to System.out.
 */
package org.meldalia.fatworm.test.sql;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.meldalia.fatworm.test.Config;
import org.meldalia.fatworm.test.plaintext.Log;
import org.meldalia.fatworm.test.result.ResultPrinter;

public class SQLExecutorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void printsEachRowThenDone() throws Exception {
		Config.load("test.conf");
		SQLExecutor executor = new SQLExecutor(0, Config.get("Fatworm.Url"), Config.get("Fatworm.User"),
				Config.get("Fatworm.Password"), true);
		executor.setLogger(new Log(tmp.newFile().getPath()));
		executor.setResultConsumer(new ResultPrinter());
		executor.addSQL(new SQLWithOptions("select 1, 'a', null union all select 2, 'b', 2.5"));

		// System.out is restored in finally, so later tests print normally even if run throws.
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			executor.run();
		} finally {
			System.setOut(stdout);
		}
		// The expected output has tab-separated columns, NULL for the null, 2.5 as 2.5000 and DONE
		// after the last row; %n gives the platform's line separator.
		assertEquals(String.format("1\ta\tNULL%n2\tb\t2.5000%nDONE%n"), out.toString());
	}
}

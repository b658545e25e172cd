/*
 * Feeds AnswerGenerator the rows of one "order by k desc" query with partial order "0", and
 * compares the answer file it writes.
 */
package org.meldalia.fatworm.test.result;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.meldalia.fatworm.test.sql.SQLWithOptions;

public class AnswerGeneratorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Rows with equal key columns are sorted among themselves, and the groups keep their order,
	 * whatever order the ties came in.
	 */
	@Test
	public void sortsPartiallyOrderedRowsWithinTheirGroups() throws Exception {
		List<String> expected = Arrays.asList("# select k, v from t order by k desc", "2\ta", "2\tb", "1\tc", "1\td", ";");
		// The same rows in a different order, with the ties inside each k swapped, must give the
		// same file.
		assertEquals(expected, answer("2\tb", "2\ta", "1\td", "1\tc"));
		assertEquals(expected, answer("2\ta", "2\tb", "1\tc", "1\td"));
	}

	private List<String> answer(String... rows) throws Exception {
		File file = tmp.newFile();
		SQLWithOptions sql = new SQLWithOptions("select k, v from t order by k desc");
		// Column 0 is the ordered key, so only rows that share k get sorted among themselves.
		sql.setPartialOrder("0");
		AnswerGenerator generator = new AnswerGenerator(file.getPath());
		// Query index 0 must match in setSQL, processLineString and processQueryFinal.
		generator.setSQL(0, sql);
		for (String row : rows)
			generator.processLineString(0, row);
		// The query is finished and the generator closed before the file is read back.
		generator.processQueryFinal(0);
		generator.close();
		return Files.readAllLines(file.toPath());
	}
}

/*
 * Checks ExternalSort against Collections.sort on an input of 2 × RUN_LINES + 5 lines, which gives
 * three runs, the last of 5 lines, and then on an empty input.
 */
package org.meldalia.fatworm.externalsort;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExternalSortTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mergesSortedRunsKeepingDuplicatesAndEmptyLines() throws Exception {
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < ExternalSort.RUN_LINES * 2 + 5; i++)
			lines.add(i % 7 == 0 ? "" : String.valueOf((i * 7919) % 1000));
		File in = tmp.newFile();
		File out = new File(tmp.getRoot(), "sorted");
		Files.write(in.toPath(), lines);
		ExternalSort.sort(in.getPath(), out.getPath());
		Collections.sort(lines);
		assertEquals(lines, Files.readAllLines(out.toPath()));

		// Reusing out shows that sorting an empty input truncates a file that already holds a
		// result to zero bytes.
		File empty = tmp.newFile();
		ExternalSort.sort(empty.getPath(), out.getPath());
		assertEquals(0, out.length());
	}
}

package org.meldalia.fatworm.externalsort;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Sorts the lines of a file in String order, keeping duplicates and empty lines: runs of at most
 * RUN_LINES lines are sorted in memory and written to temporary files, which are then merged. The
 * output file is always created, empty for an empty input.
 */
public class ExternalSort {

	static final int RUN_LINES = 10000;

	public static void sort(String inputFile, String outputFile) throws IOException {
		List<File> runs = new ArrayList<File>();
		BufferedReader in = new BufferedReader(new FileReader(inputFile));
		try {
			List<String> lines = new ArrayList<String>();
			String line;
			while ((line = in.readLine()) != null) {
				lines.add(line);
				// A run is written at exactly RUN_LINES, so memory never holds more than that many
				// lines; 20005 lines give runs of 10000, 10000 and 5.
				if (lines.size() == RUN_LINES) {
					runs.add(writeRun(lines));
					lines.clear();
				}
			}
			// An empty remainder writes no run file; an empty input gives no runs, and merge still
			// creates the output.
			if (!lines.isEmpty())
				runs.add(writeRun(lines));
		} finally {
			in.close();
		}
		merge(runs, outputFile);
	}

	private static File writeRun(List<String> lines) throws IOException {
		Collections.sort(lines);
		File run = File.createTempFile("run", ".sort");
		BufferedWriter out = new BufferedWriter(new FileWriter(run));
		for (String line : lines) {
			out.write(line);
			// Every line ends in '\n', so readLine gives it back unchanged, empty lines included.
			out.write('\n');
		}
		out.close();
		return run;
	}

	/**
	 * Writes the smallest head line of the runs until all are read, then deletes the runs.
	 */
	private static void merge(List<File> runs, String outputFile) throws IOException {
		BufferedReader[] readers = new BufferedReader[runs.size()];
		String[] heads = new String[runs.size()];
		for (int i = 0; i < readers.length; i++) {
			readers[i] = new BufferedReader(new FileReader(runs.get(i)));
			heads[i] = readers[i].readLine();
		}
		BufferedWriter out = new BufferedWriter(new FileWriter(outputFile));
		while (true) {
			int min = -1;
			for (int i = 0; i < heads.length; i++)
				if (heads[i] != null && (min < 0 || heads[i].compareTo(heads[min]) < 0))
					min = i;
			// No run has a line left, which also ends at once when there are no runs.
			if (min < 0)
				break;
			out.write(heads[min]);
			out.write('\n');
			heads[min] = readers[min].readLine();
		}
		out.close();
		for (int i = 0; i < readers.length; i++) {
			readers[i].close();
			runs.get(i).delete();
		}
	}
}

package org.meldalia.fatworm.test;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

/**
 * Settings read from a configuration file: one "key = value" a line, split at the first '=',
 * both sides trimmed; keys may hold spaces, and lines starting with '#' are comments.
 */
public class Config {

	private static HashMap<String, String> values = new HashMap<String, String>();

	public static void load(String file) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(file));
		// The reader opens before the clear, so a file that cannot be opened leaves the earlier
		// settings in place.
		values.clear();
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				int eq = line.indexOf('=');
				// Trimming first makes indented '#' lines comments too; lines without '=' are
				// skipped.
				if (line.trim().startsWith("#") || eq < 0)
					continue;
				// A repeated key keeps its last value.
				values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		} finally {
			reader.close();
		}
	}

	/**
	 * Null for a key the file does not hold.
	 */
	public static String get(String key) {
		return values.get(key);
	}
}

/*
 * Builds absolute file paths for a test suite from a directory and a test case name: .fwt for test
 * input, .fwa for answers, .fwr for outputs and .log for logs, plus the fixed names results.txt,
 * score.txt and testsuit.conf. A relative dir is resolved against the working directory; for
 * example, getAnswerFile("ans", "t1") gives <cwd>/ans/t1.fwa.
 */
package org.meldalia.fatworm.test;

import java.io.File;

/**
 * Tool for file name generation
 * 
 *
 */
public class FileUtil {

	public static String getLogFile(String dir, String testcase) {
		return new File(dir, testcase + ".log").getAbsolutePath();
	}
	
	public static String getAnswerFile(String dir, String testcase) {
		return new File(dir, testcase + ".fwa").getAbsolutePath();
	}
	
	public static String getOutputFile(String dir, String testcase) {
		return new File(dir, testcase + ".fwr").getAbsolutePath();
	}
	
	public static String getTestFile(String dir, String testcase) {
		return new File(dir, testcase + ".fwt").getAbsolutePath();
	}
	
	public static String getReportFile(String dir) {
		return new File(dir, "results.txt").getAbsolutePath();
	}
	
	public static String getScoreFile(String dir) {
		return new File(dir, "score.txt").getAbsolutePath();
	}
	
	public static String getTestsuitFile(String dir) {
		return new File(dir, "testsuit.conf").getAbsolutePath();
	}
}

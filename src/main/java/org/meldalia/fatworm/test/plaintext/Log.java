/*
 * Appends timestamped lines to a log file that flushes per line, also echoing selected lines to
 * standard output.
 */
package org.meldalia.fatworm.test.plaintext;

import java.util.Date;

import org.meldalia.fatworm.test.FatTestException;

public class Log {
    
    private FatFileWriter fileWriter;

    public Log(String filename) throws FatTestException {
        fileWriter = new FatFileWriter(filename, true);
    }

    private void writeLog(String message) {
        String msg = "[".concat(new Date().toString()).concat("] ").concat(message);
        fileWriter.writeLine(msg);
        // The test runs on the prefix plus line, so the prefix passed to log decides which lines
        // are echoed.
        if (message.startsWith("[Result]"))
            System.out.println(msg);
        if (message.startsWith("[To")) {
            System.out.println(msg);
        }
    }

    /**
     * Splits multi-line messages so each line gets its own timestamp; synchronized keeps the lines
     * of one call together.
     */
    public synchronized void log(String prefix, String message) {
        for (String line : message.split("\n"))
            writeLog(prefix.concat(line));
    }

    public void close() {
        if (fileWriter != null)
            fileWriter.close();
    }

}

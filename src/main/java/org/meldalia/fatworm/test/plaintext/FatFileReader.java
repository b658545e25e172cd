/*
 * Reads a test file block by block: each call to next builds a fresh Block from the following
 * lines up to a semicolon terminator, and getBlock returns that block until next runs again. Lines
 * are trimmed first; lines starting with '#' are skipped and lines starting with '@' become tags.
 * The caller closes the reader when done.
 */
package org.meldalia.fatworm.test.plaintext;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.meldalia.fatworm.test.FatTestException;

public class FatFileReader {

    private String filename;
    private BufferedReader reader = null;
    private Block current = null;

    public FatFileReader(String filename) throws FatTestException {
        try {
            this.filename = filename;
            reader = new BufferedReader(new FileReader(filename));
        } catch (IOException e) {
            throw new FatTestException("can't open file " + filename, e);
        }
    }

    /**
     * Returns true when a terminator ends the block, false at end of file, where lines read since
     * the last terminator are left in an unterminated block. Example: "select *" then "from t;"
     * gives content "select *\nfrom t" and true.
     */
    public boolean next() throws FatTestException {
        current = new Block();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("#")) {
                    // comment
                } else if (line.startsWith("@")) {
                    // getTag returns null for an unknown tag name, and that null is added to the
                    // tag set.
                    current.addTag(Tag.getTag(line));
                } else if (line.startsWith(";")) {
                    // terminator on its own line ends the block
                    return true;
                } else if (line.endsWith(";")) {
                    // last line of the block, without the terminator
                    current.addLine(line.substring(0, line.length() - 1));
                    return true;
                } else {
                    // ordinary content line
                    current.addLine(line);
                }
            }
        } catch (IOException e) {
            throw new FatTestException("can't read file " + filename, e);
        }
        return false;
    }

    public Block getBlock() {
        return current;
    }

    public void close() {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}

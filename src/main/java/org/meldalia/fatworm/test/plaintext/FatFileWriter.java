/*
 * Writes test files in the format FatFileReader reads: tags as '@' lines, comments as '#' lines
 * and a ';' line ending each block. The constructor creates missing parent directories, then
 * creates or truncates the file.
 */
package org.meldalia.fatworm.test.plaintext;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import org.meldalia.fatworm.test.FatTestException;

public class FatFileWriter {

    private PrintWriter out = null;

    public FatFileWriter(String filename) throws FatTestException {
        this(filename, false);
    }

    public FatFileWriter(String filename, boolean autoFlush) throws FatTestException {
        try {
            File file = new File(filename);
            File parent = file.getParentFile();
            if (parent != null && !parent.exists())
                parent.mkdirs();
            out = new PrintWriter(filename);
            // The wrapping writer flushes on every println, so tags and terminators also reach the
            // file at once.
            if (autoFlush)
                out = new PrintWriter(out, true);
        } catch (IOException e) {
            throw new FatTestException("can't write file " + filename, e);
        }
    }

    public void write(String str) {
        out.print(str);
    }

    public void writeLine(String line) {
        // Flushes after every line, unlike write, writeTag and writeEnd without auto-flush.
        out.println(line);
        out.flush();
    }

    public void writeTag(Tag tag) {
        out.println(tag.toString());
    }

    public void writeComment(String comments) {
        // Each line of a multi-line comment gets its own '#', so the reader skips all of them.
        for (String comment : comments.split("\n")) {
            writeLine("#" + comment);
        }
    }

    public void writeEnd() {
        out.println(";");
    }

    public void close() {
        if (out != null) {
            out.close();
        }
    }
}

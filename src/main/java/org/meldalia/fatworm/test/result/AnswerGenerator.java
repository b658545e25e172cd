/*
 * Writes a plain-text answer file. Each query's SQL is echoed as "# " lines and its formatted rows
 * are buffered in filename + ".tmp". When the query ends, the rows are copied into the answer
 * unchanged, fully sorted, or sorted within groups that share the partial-order columns, and a ";"
 * line follows. setSQL must come before the rows and processQueryFinal after them, because
 * processQueryFinal reads the stored options and reopens the buffer. The buffer and the emptiness
 * flag are single fields shared by all thread IDs.
 */
package org.meldalia.fatworm.test.result;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;

import org.meldalia.fatworm.externalsort.ExternalSort;
import org.meldalia.fatworm.test.FatTestException;
import org.meldalia.fatworm.test.plaintext.FatFileWriter;
import org.meldalia.fatworm.test.sql.SQLWithOptions;

/**
 * 用于生成明文结果的ResultConsumer
 */
public class AnswerGenerator extends ResultConsumer {

    public static final String EMPTY_RESULT = "# EMPTY";

    private FatFileWriter writer;

    FileWriter fw;
    String filename;

    public AnswerGenerator(String filename) throws FatTestException {
        writer = new FatFileWriter(filename);
        this.filename = filename;
        try {
            fw = new FileWriter(filename + ".tmp");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setSQL(int threadID, SQLWithOptions sql) {
        super.setSQL(threadID, sql);
        for (String line: sql.getSql().split("\n")) {
            writer.writeLine("# " + line);
        }
    }

    /**
     * Stays true until a row with non-empty text arrives, so a single-column row holding an empty
     * string leaves it set.
     */
    boolean isEmpty = true;

    @Override
    protected void processLineString(int threadID, String resultLine) {
        try {
            fw.write(resultLine);
            if (resultLine.length() > 0)
                isEmpty = false;
            fw.write("\n");
        } catch (IOException e) {
            System.out.println(filename);
            e.printStackTrace();
        }
    }

    @Override
    public void processQueryFinal(int threadID) throws SQLException {
        try {
            fw.close();
            // The field is reset here so the next query starts out empty.
            boolean isEmpty = this.isEmpty;
            this.isEmpty = true;
            if (isEmpty) {
                writer.writeLine(EMPTY_RESULT);
            }
            // sort the results.
            if (sqls.get(threadID).isOrdered() || sqls.get(threadID).partialIndex!=null) {
                // Partial order takes precedence over the ordered flag. An ordered query without
                // partial indexes keeps the order its rows were fetched in, and any other query is
                // fully sorted.
                if (sqls.get(threadID).partialIndex!=null) {
                    // sort each group of rows whose partial-order columns are equal
                    int pIndex[] = sqls.get(threadID).partialIndex;
                    BufferedReader br = new BufferedReader(new FileReader(filename + ".tmp"));
                    // the row whose key differs starts the next group
                    String line = br.readLine();
                    // Each pass collects one group into ".tosort", sorts it and appends it, so
                    // groups keep their order and only rows within a group move. For example, with
                    // partialIndex {0}, the rows "a\t3", "a\t1", "b\t2" form group a of two rows
                    // and then group b.
                    do {
                        if (line == null)
                            break;
                        // This local writer shadows the field and truncates ".tosort", so each
                        // sort sees only its own group.
                        FileWriter fw = new FileWriter(filename + ".tosort");
                        fw.write(line + "\n");
                        String pkeys[] = line.split("\t");
                        while (true) {
                            line = br.readLine();
                            if (line == null)
                                break;
                            String s[] = line.split("\t");
                            boolean eq = true;
                            for (int i = 0; i < pIndex.length; ++i) {
                                // An index past a row's field count throws, and the catch below
                                // only prints it.
                                if (!(pkeys[pIndex[i]].equals(s[pIndex[i]]))) {
                                    eq = false;
                                    break;
                                }
                            }
                            if (eq == false)
                                break;
                            fw.write(line + "\n");
                        }
                        fw.close();
                        ExternalSort.sort(filename + ".tosort", filename + ".sort");
                        updateWriter(filename + ".sort"); 
                    } while (true);
                    br.close();
                } else
                {
                    // copy to the answer file as it is.
                    updateWriter(filename + ".tmp");
                } 
            } else {
                // sort and relocate to the answer file.
                ExternalSort.sort(filename + ".tmp", filename + ".sort");
                updateWriter(filename + ".sort"); 
            }
            // File.delete returns false for a file that the chosen branch never created.
            deleteFile(filename+".tosort");
            deleteFile(filename+".sort");
            // Reopening truncates ".tmp" so the next query's rows start fresh.
            fw = new FileWriter(this.filename + ".tmp");
            // Ends this query's block, which follows the header, any "# EMPTY" marker and the
            // rows.
            writer.writeLine(";");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends every line of the given file to the answer in order, whether it holds the raw
     * buffer, a fully sorted result or one sorted group.
     */
    private void updateWriter(String fileName) throws Exception  {
        BufferedReader br = new BufferedReader(new FileReader(fileName));
        do {
            String s;
            if ((s = br.readLine()) == null)
                break;
            writer.writeLine(s);
        } while (true);
        br.close();
    }

    @Override
    public void close() throws FatTestException {
        writer.close();
        try {
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        deleteFile(filename+".tmp");
    }

    private void deleteFile(String fileName) {
        File f = new File(fileName);
        f.delete();
    }

    @Override
    public String getResult() {
        return null;
    }



}

/*
 * Prints each formatted row to standard output and a "DONE" line after each query; it keeps no
 * result, so getResult returns null.
 */
package org.meldalia.fatworm.test.result;

public class ResultPrinter extends ResultConsumer {
    public ResultPrinter() {}

    @Override
    public void processLineString(int threadID, String resultLine) {
        System.out.println(resultLine);
    }

    @Override
    public void processQueryFinal(int threadID) {
        System.out.println("DONE");
    }

    @Override
    public void close() {}

    @Override
    public String getResult() {
        return null;
    }
}

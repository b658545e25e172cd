/*
 * Pairs one SQL string with options that steer result handling and transactions; the flags default
 * to false and partialIndex to null.
 */
package org.meldalia.fatworm.test.sql;

public class SQLWithOptions {
    private String sql;
    private boolean ordered;
    private boolean commitAfter;
    private boolean rollbackAfter;

    public SQLWithOptions(String sql) {
        this.ordered = false;
        this.commitAfter = false;
        this.rollbackAfter = false;
        this.sql = sql;
    }

    public void setOrdered(boolean ordered) {
        this.ordered = ordered;
    }

    public boolean isOrdered() {
        return ordered;
    }

    public void setCommitAfter(boolean commitAfter) {
        this.commitAfter = commitAfter;
    }

    public boolean isCommitAfter() {
        return commitAfter;
    }

    public void setRollbackAfter(boolean rollbackAfter) {
        this.rollbackAfter = rollbackAfter;
    }

    public boolean isRollbackAfter() {
        return rollbackAfter;
    }

    public String getSql() {
        return sql;
    }

    /**
     * Zero-based positions of tab-separated result fields. When set, AnswerGenerator sorts only
     * within groups of rows that are equal on these fields.
     */
    public int []partialIndex = null;

    /**
     * Parses space-separated column positions, so "0 2" gives {0, 2}. A doubled space yields an
     * empty token, and Integer.parseInt then throws NumberFormatException.
     */
    public void setPartialOrder(String substring) {
        String []st = substring.split(" ");
        partialIndex = new int[st.length];
        for (int i = 0; i < st.length; ++i)
            partialIndex[i] = Integer.parseInt(st[i]);
    }
}

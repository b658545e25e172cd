/*
 * Turns each fetched row into one tab-separated line and hands it to a subclass, keeping
 * per-thread SQL and column metadata in synchronized maps keyed by thread ID. For each query, a
 * caller sets the SQL and the metadata, calls process once per row and then calls
 * processQueryFinal. After all queries it calls close and then getResult.
 */
package org.meldalia.fatworm.test.result;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.meldalia.fatworm.test.FatTestException;
import org.meldalia.fatworm.test.sql.SQLWithOptions;

/**
 * 用于对查询结果进行输出、处理的接口类
 */
public abstract class ResultConsumer {
    /**
     * 存储当前的ResultSetMetaData，用于获取列类型等信息；
     * 对于每一个线程，在开始fetch结果前由process()方法的调用者调用setResultSetMetaData()方法进行设置
     */
    protected Map<Integer, ResultSetMetaData> metadatas = Collections.synchronizedMap(new HashMap<Integer, ResultSetMetaData>());

    /**
     * Holds the latest statement for each thread, and subclasses read its ordering options when a
     * query finishes.
     */
    protected Map<Integer, SQLWithOptions> sqls = Collections.synchronizedMap(new HashMap<Integer, SQLWithOptions>());

    public void setResultSetMetaData(int threadID, ResultSetMetaData metadata) {
        metadatas.put(threadID, metadata);
    }

    public void setSQL(int threadID, SQLWithOptions sql) {
        sqls.put(threadID, sql);
    }

    /**
     * Columns are numbered from 1 as in JDBC, and a missing key in row yields null and so "NULL".
     * For example, INTEGER 5, VARCHAR "x" and a null give "5\tx\tNULL".
     */
    public void process(int threadID, Map<Integer, Object> row) throws SQLException {
        int columnCount = metadatas.get(threadID).getColumnCount();
        StringBuilder resultLine = new StringBuilder();
        for (int i = 1; i <= columnCount; ++i) {
            resultLine.append(format(metadatas.get(threadID).getColumnType(i), row.get(i)));
            if (i < columnCount)
                resultLine.append("\t");
        }
        processLineString(threadID, resultLine.toString());
    }

    /**
     * 本函数在每获取到一行数据后被调用
     * @param threadID 当前线程的ID
     * @param resultLine 格式化后的一行数据，各列之间以制表符分隔
     */
    protected abstract void processLineString(int threadID, String resultLine);

    /**
     * 本函数在执行完一个SQL后被调用
     * @param threadID 当前线程的ID
     */
    public abstract void processQueryFinal(int threadID)
            throws SQLException;

    /**
     * 本函数在所有SQL都执行完毕后被调用
     * @throws FatTestException
     */
    public abstract void close() throws FatTestException;

    /**
     * 本函数在close()函数后被调用，用以获取最终的结果字符串
     * @return 最终的结果字符串
     */
    public abstract String getResult();

    // 结果在输出到结果文件前，通过此函数转为字符串；
    // 浮点类型统一用"%.5g"格式化
    protected String format(int type, Object value) throws SQLException {
        if (value == null)
            return "NULL";

        switch (type) {
        case Types.NCHAR:
        case Types.BIT:
        case Types.BIGINT:
        case Types.CHAR:
        case Types.INTEGER:
        case Types.VARCHAR:
        case Types.BOOLEAN:
        case Types.DATE:
        case Types.TIMESTAMP:
            return value.toString();

        case Types.DECIMAL:
        case Types.FLOAT:
        case Types.REAL:
        case Types.DOUBLE:
            // Gives five significant digits, so 3.14159265 becomes "3.1416" and 1.0 becomes
            // "1.0000".
            return String.format("%.5g", value);

        default:
            // Any column type outside the cases above, such as SMALLINT, makes the whole row fail
            // with this exception.
            throw new SQLException("unknown column type "+type);
        }
    }

}

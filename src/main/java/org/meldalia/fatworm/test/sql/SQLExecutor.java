/*
 * Runs a list of SQL statements in order on one JDBC connection for one thread ID. Query rows go
 * to a ResultConsumer, and the connection commits or rolls back after a statement when its options
 * ask for it. run is meant to execute on its own thread after addSQL, setResultConsumer and
 * setLogger have been called. waitFor blocks until run has finished, and getTime then reports the
 * measured time. The timer is paused around the consumer calls and the statement log.
 */
package org.meldalia.fatworm.test.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.meldalia.fatworm.test.Timer;
import org.meldalia.fatworm.test.plaintext.Log;
import org.meldalia.fatworm.test.result.ResultConsumer;

public class SQLExecutor implements Runnable {

    private int threadID;
    private String threadName;
    private String url;
    private String user;
    private String password;
    private boolean autoCommit;
    private List<SQLWithOptions> sqlList;
    private ResultConsumer consumer;
    private Log logger;
    private Timer timer = new Timer();


    /**
     * Starts with no permits, so waitFor blocks until run releases one in its finally block,
     * whether run succeeded or failed.
     */
    private Semaphore semaphore = new Semaphore(0);

    public SQLExecutor(int threadNum, String url, String user, String password, boolean autoCommit) {
        this.threadID = threadNum;
        this.threadName = "[Thread"+threadNum+"] ";
        this.url = url;
        this.user = user;
        this.password = password;
        this.autoCommit = autoCommit;
        this.sqlList = new LinkedList<SQLWithOptions>();
    }

    public void addSQL(SQLWithOptions sql) {
        sqlList.add(sql);
    }

    public void setResultConsumer(ResultConsumer consumer) {
        this.consumer = consumer;
    }

    public void setLogger(Log logger) {
        this.logger = logger;
    }

    public void waitFor() {
        // 等待线程直到run()函数返回
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public long getTime() {
        return timer.getTime();
    }

    private void log(String msg) {
        logger.log(threadName, msg);
    }

    @Override
    public void run() {
        Connection connection = null;
        try {
            // start connecting
            log("Connecting " + url + "?user="+user+"&password=***");
            connection = DriverManager.getConnection(url, user, password);
            log("Connection established.");

            log("Setting AUTO_COMMIT mode as "+autoCommit);
            connection.setAutoCommit(autoCommit);

            // The timer starts only after connecting, so connection setup is not timed.
            timer.start();

            // run queries
            for (SQLWithOptions sql : sqlList) {
                try {
                    // Empty statements are skipped, but their commit or rollback flag is still
                    // honoured below.
                    if (sql.getSql().length() > 0) {
                        Statement statement = connection.createStatement();

                        timer.pause();
                        log("Executing: " + sql.getSql());
                        timer.resume();
                        boolean isQuery = statement.execute(sql.getSql());

                        // A statement counts as a query only if it produced a result set with at
                        // least one column; otherwise its results are not fetched.
                        if (statement.getResultSet() == null || 
                            statement.getResultSet().getMetaData() == null || 
                            statement.getResultSet().getMetaData().getColumnCount() == 0)
                            isQuery = false;
                        log("isQuery? " + isQuery);

                        if (isQuery) {
                            log("Query executed, begin to fetch and check result");
                            ResultSet resultSet = statement.getResultSet();
                            timer.pause();
                            // The SQL must be registered before rows arrive, since AnswerGenerator
                            // writes its header here and reads its options in processQueryFinal.
                            consumer.setSQL(threadID, sql);
                            consumer.setResultSetMetaData(threadID, resultSet.getMetaData());
                            timer.resume();

                            int columnCount = resultSet.getMetaData().getColumnCount();
                            // One map is reused for every row and cleared each time, so a consumer
                            // must not keep a reference to it across calls.
                            Map<Integer, Object> row = new HashMap<Integer, Object>();
    
                            while (resultSet.next()) {
                                row.clear();
    
                                for (int i = 1; i <= columnCount; ++i) {
                                    row.put(i, resultSet.getObject(i));
                                    log("Type " + i + " is " + resultSet.getMetaData().getColumnType(i));
                                }
        
                                timer.pause();
                                consumer.process(threadID, row);
                                timer.resume();
                            }

                            resultSet.close();
                            timer.pause();
                            consumer.processQueryFinal(threadID);
                            timer.resume();
                        }
                        statement.close();
                    }
                    // commitAfter wins when both flags are set.
                    if (sql.isCommitAfter()) {
                        log("Executing: transaction.commit()");
                        connection.commit();
                    }
                    else if (sql.isRollbackAfter()) {
                        log("Executing: transaction.rollBack()");
                        connection.rollback();
                    }
                } catch (SQLException e) {
                    // A failing statement is printed and the loop goes on to the next one, so one
                    // error does not stop the thread.
                    System.err.println(sql.getSql());
                    e.printStackTrace();
                }
            }
        } catch (SQLException e) {
            // Reached when connecting or setting the commit mode fails, in which case no statement
            // runs.
            e.printStackTrace();
        } finally {
            timer.pause();

            if (connection != null)
                try {
                    // With auto-commit off, any work not yet committed is committed before
                    // closing.
                    if (!autoCommit)
                        connection.commit();
                    connection.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            semaphore.release();
        }

    }

}

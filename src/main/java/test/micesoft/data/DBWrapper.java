/*
 * Wraps a pooled MySQL data source for a load test on the test_msg table. It bulk-inserts
 * generated messages for two device groups, reads back rows whose is_sent or is_track flag is
 * still 'N', and writes send and tracking results back by msg_id. The constructor builds the pool
 * from settings loaded by DbPropertyCache and release closes it, so every query method must run
 * between those two calls. Each method borrows its own connection and returns it to the pool in
 * finally. The write methods turn off auto-commit, commit every 5000 rows and add committed counts
 * to counters on the AppData instance. SQL errors are printed rather than thrown, so callers see
 * -1, an empty or partial list, or nothing.
 */
package test.micesoft.data;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.miledor.minerva.appserver.util.Logger;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import test.micesoft.MiceTestDialog.SampleMsg;

class DBWrapper {
    private final static String TAG = "DBWrapper";

    private final static String JDBC_DRIVER_MYSQL = "com.mysql.jdbc.Driver";
    private final static String DRIVER_TYPE_MYSQL = "jdbc:mysql";

    /**
     * Connection pool created by initialize and closed by release; it is null after release, so
     * the query methods need it to be open.
     */
    private HikariDataSource mTestDs;

    /**
     * Shared across instances for serializing the message body map to JSON in insertSampleMsg.
     */
    static ObjectMapper mapper = new ObjectMapper();

    DbPropertyCache mDbProp;

    DBWrapper() {
        Logger.debug(TAG, "Constructor enter");

        initialize();
    }

    /**
     * Closing the pool shuts its connections; the null check makes a second call a no-op.
     */
    void release() {
        Logger.debug(TAG, "release enter");

        if(mTestDs != null) {
            mTestDs.close();
            mTestDs = null;
        }
    }

    /**
     * Inserts anSize rows for devices an1, an2, ... with device_os 1, then iosSize rows for ios1,
     * ios2, ... with device_os 2. Each row gets a fresh UUID msg_id and the current time in
     * milliseconds. Returns 1 when every batch committed, otherwise -1. Batches committed before a
     * failure stay in the table and in appData.mInsertCnt; only the rows since the last commit are
     * rolled back.
     */
    public int insertSampleMsg(int anSize, int iosSize) {
        Connection conn = null;
        PreparedStatement cStmt = null;
        int ret = -1;
        int i, index, count = 0;
        AppData appData = AppData.getInstance();
        // Rows added since the last commit; they are added to mInsertCnt only after a commit
        // succeeds.
        int commitCnt = 0;

        // Rows per executeBatch/commit. Because count spans both loops, anSize 3000 and iosSize
        // 4000 give a first flush on the 2000th ios row, and the final flush after the loops
        // writes the other 2000.
        final int BUFFER = 5000;
        try {
            conn = mTestDs.getConnection();

            if (conn != null) {
                // Manual commits let each 5000-row batch land as one transaction.
                conn.setAutoCommit(false);

                String query = "insert into micesoft_test.test_msg (msg_id, msg_data, inst_t, ro_device_id, device_os) values (?, ?, ?, ?, ?)";
                cStmt = conn.prepareStatement(query);

                String msgId;
                String deviceId;
                String msgData;
                long curTime;
                // One map is reused for every row; only targetDevice changes, and it is serialized
                // right after being set, so each row still gets its own JSON.
                Map<String, Object> dataJson = new HashMap<String, Object>();
                dataJson.put("myNotiBody", "1234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890");

                for(i=0; i<anSize; ++i) {
                    // Device ids wrap every 100000 rows: i = 100000 gives an1 again, so large runs
                    // reuse device ids.
                    index = i % 100000;
                    msgId = UUID.randomUUID().toString();
                    deviceId = "an" + (index+1);
                    dataJson.put("targetDevice", deviceId);
                    curTime = System.currentTimeMillis();

                    cStmt.setString(1, msgId);
                    msgData = mapper.writeValueAsString(dataJson);
                    cStmt.setString(2, msgData);
                    cStmt.setLong(3, curTime);
                    cStmt.setString(4, deviceId);
                    cStmt.setInt(5, 1);
                    cStmt.addBatch();
                    ++commitCnt;
                    ++count;

                    if(count % BUFFER == 0) {
                        cStmt.executeBatch();
                        conn.commit();
                        appData.mInsertCnt += commitCnt;
                        commitCnt = 0;
                    }
                }

                for(i=0; i<iosSize; ++i) {
                    index = i % 100000;
                    msgId = UUID.randomUUID().toString();
                    deviceId = "ios" + (index+1);
                    dataJson.put("targetDevice", deviceId);
                    curTime = System.currentTimeMillis();

                    cStmt.setString(1, msgId);
                    msgData = mapper.writeValueAsString(dataJson);
                    cStmt.setString(2, msgData);
                    cStmt.setLong(3, curTime);
                    cStmt.setString(4, deviceId);
                    cStmt.setInt(5, 2);
                    cStmt.addBatch();
                    ++commitCnt;
                    ++count;

                    if(count % BUFFER == 0) {
                        cStmt.executeBatch();
                        conn.commit();
                        appData.mInsertCnt += commitCnt;
                        commitCnt = 0;
                    }
                }

                // Flushes the remainder below a full buffer; when the total is an exact multiple
                // of 5000, this batch is empty.
                cStmt.executeBatch();
                conn.commit();
                appData.mInsertCnt += commitCnt;

                ret = 1;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                try {
                    if (cStmt != null)
                        cStmt.close();

                    // Undoes only the rows added after the last commit, before the connection goes
                    // back to the pool.
                    if (ret != 1)
                        conn.rollback();

                    // With Hikari this returns the connection to the pool rather than dropping the
                    // physical link.
                    conn.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }

    /**
     * Returns unsent rows whose millisecond inst_t is strictly greater than
     * lastInsertTimeIdxPivot, so passing the largest inst_t already seen fetches only newer rows.
     * The pivot is concatenated into the SQL text as a number. On an SQL error, the list holds the
     * rows read so far, possibly none.
     */
    public ArrayList<SampleMsg> getUnsentMsg(long lastInsertTimeIdxPivot) {
        Logger.debug(TAG, "getAllDevice enter");

        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        ArrayList<SampleMsg> msgs = new ArrayList<SampleMsg>();

        try {
            conn = mTestDs.getConnection();

            if (conn != null) {
                SampleMsg msg = null;
                String query1 = "select msg_id, msg_data, inst_t, ro_device_id, device_os" +
                                " from test_msg where is_sent = 'N' and inst_t > " + lastInsertTimeIdxPivot;

                stmt = conn.createStatement();
                rs = stmt.executeQuery(query1);

                // Maps each row to a new SampleMsg with the five selected columns; device_os is
                // read as an int.
                while(rs.next()) {
                    msg = new SampleMsg();
                    msg.mMsgId = rs.getString("msg_id");
                    msg.mMsgData = rs.getString("msg_data");
                    msg.mInsertTime = rs.getLong("inst_t");
                    msg.mRoDeviceId = rs.getString("ro_device_id");
                    msg.mOs = rs.getInt("device_os");
                    msgs.add(msg);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                try {
                    if (rs != null)
                        rs.close();
                    if (stmt != null)
                        stmt.close();
                    if (conn != null)
                        conn.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }

        return msgs;
    }

    /**
     * Same mapping as getUnsentMsg but with no time bound, so it returns every row still flagged
     * is_sent = 'N'.
     */
    public ArrayList<SampleMsg> getAllUnsentMsg() {
        Logger.test(TAG, "getAllUnsentMsg enter");

        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        ArrayList<SampleMsg> msgs = new ArrayList<SampleMsg>();

        try {
            conn = mTestDs.getConnection();

            if (conn != null) {
                SampleMsg msg = null;
                String query1 = "select msg_id, msg_data, inst_t, ro_device_id, device_os" +
                        " from test_msg where is_sent = 'N'";

                stmt = conn.createStatement();
                rs = stmt.executeQuery(query1);

                while(rs.next()) {
                    msg = new SampleMsg();
                    msg.mMsgId = rs.getString("msg_id");
                    msg.mMsgData = rs.getString("msg_data");
                    msg.mInsertTime = rs.getLong("inst_t");
                    msg.mRoDeviceId = rs.getString("ro_device_id");
                    msg.mOs = rs.getInt("device_os");
                    msgs.add(msg);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                try {
                    if (rs != null)
                        rs.close();
                    if (stmt != null)
                        stmt.close();
                    if (conn != null)
                        conn.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }

        return msgs;
    }

    /**
     * Returns rows whose is_track flag is still 'N', which are the rows updateTrackedMsg has not
     * yet marked.
     */
    public ArrayList<SampleMsg> getUnTrackMsg() {
        Logger.test(TAG, "getUnTrackMsg enter");

        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        ArrayList<SampleMsg> msgs = new ArrayList<SampleMsg>();

        try {
            conn = mTestDs.getConnection();

            if (conn != null) {
                SampleMsg msg = null;
                String query1 = "select msg_id, msg_data, inst_t, ro_device_id, device_os" +
                        " from test_msg where is_track = 'N'";

                stmt = conn.createStatement();
                rs = stmt.executeQuery(query1);

                while(rs.next()) {
                    msg = new SampleMsg();
                    msg.mMsgId = rs.getString("msg_id");
                    msg.mMsgData = rs.getString("msg_data");
                    msg.mInsertTime = rs.getLong("inst_t");
                    msg.mRoDeviceId = rs.getString("ro_device_id");
                    msg.mOs = rs.getInt("device_os");
                    msgs.add(msg);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                try {
                    if (rs != null)
                        rs.close();
                    if (stmt != null)
                        stmt.close();
                    if (conn != null)
                        conn.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }

        return msgs;
    }

    /**
     * Marks each message as sent by msg_id, storing mSendTime and mRoMsgId. It commits every 5000
     * updates and the remainder at the end. A msg_id that matches no row updates nothing and
     * raises no error. An empty collection runs one empty batch and commit.
     */
    public void updateSentMsg(final Collection<SampleMsg> sentMsgs) {
        Connection conn = null;
        PreparedStatement cStmt = null;
        int ret = -1;
        final int BUFFER = 5000;

        try {
            conn = mTestDs.getConnection();

            if (conn != null) {
                conn.setAutoCommit(false);
                SampleMsg msg = null;
                int cnt = 0;

                String query = "update test_msg set is_sent = 'Y', send_t = ?, ro_msg_id = ? where msg_id = ?";
                cStmt = conn.prepareStatement(query);

                for(Iterator<SampleMsg> it = sentMsgs.iterator(); it.hasNext(); ){
                    msg = it.next();

                    cStmt.setLong(1, msg.mSendTime);
                    cStmt.setString(2, msg.mRoMsgId);
                    cStmt.setString(3, msg.mMsgId);
                    cStmt.addBatch();
                    ++cnt;

                    if(cnt % BUFFER == 0) {
                        cStmt.executeBatch();
                        conn.commit();
                    }
                }

                cStmt.executeBatch();
                conn.commit();
                ret = 1;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                try {
                    // Rolls back only the updates not yet committed; earlier 5000-row commits
                    // stay.
                    if (ret != 1)
                        conn.rollback();

                    if (cStmt != null)
                        cStmt.close();

                    conn.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes tracking state plus notification and read times for each message and sets is_track to
     * 'Y'. It adds each committed batch's size to appData.mCommitCnt, so the counter grows only by
     * updates already committed.
     */
    public void updateTrackedMsg(final Collection<SampleMsg> testMsgs) {
        Connection conn = null;
        PreparedStatement cStmt = null;
        int ret = -1;
        final int BUFFER = 5000;
        AppData appData = AppData.getInstance();
        int commitCnt = 0;

        try {
            conn = mTestDs.getConnection();

            if (conn != null) {
                conn.setAutoCommit(false);
                SampleMsg msg = null;
                int cnt = 0;

                String query = "update test_msg set is_track = 'Y', ro_state = ?, mice_state = ?, noti_t = ?, read_t = ? where msg_id = ?";
                cStmt = conn.prepareStatement(query);

                for(Iterator<SampleMsg> it = testMsgs.iterator(); it.hasNext(); ){
                    msg = it.next();

                    cStmt.setInt(1, msg.mRoState);
                    cStmt.setInt(2, msg.mMiceState);
                    cStmt.setLong(3, msg.mRoNotiTime);
                    cStmt.setLong(4, msg.mRoReadTime);
                    cStmt.setString(5, msg.mMsgId);
                    cStmt.addBatch();
                    ++cnt;
                    ++commitCnt;

                    if(cnt % BUFFER == 0) {
                        cStmt.executeBatch();
                        conn.commit();
                        appData.mCommitCnt += commitCnt;
                        commitCnt = 0;
                    }
                }

                cStmt.executeBatch();
                conn.commit();
                appData.mCommitCnt += commitCnt;
                ret = 1;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                try {
                    if (ret != 1)
                        conn.rollback();

                    if (cStmt != null)
                        cStmt.close();

                    conn.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds the pool from DbPropertyCache values. Constructing DbPropertyCache ends the process
     * if its settings file is unusable, so this method returns only with a configured pool.
     */
    private void initialize(){
        Logger.debug(TAG, "initialize enter");
        mDbProp = new DbPropertyCache();

        String testHost = mDbProp.getTestDbHost();
        int testPort = mDbProp.getTestDbPort();
        String testDbName = mDbProp.getTestDbName();
        String testDbUser = mDbProp.getTestDbUserId();
        String testDbUserPass = mDbProp.getTestDbUserPass();

        String testDbUrl = DRIVER_TYPE_MYSQL + "://" + testHost + ":" + testPort + "/" + testDbName;

        HikariConfig testConfig = new HikariConfig();

        // At most 10 pooled connections at once, shared by every method of this wrapper.
        testConfig.setMaximumPoolSize(10);
        testConfig.setDriverClassName(JDBC_DRIVER_MYSQL);
        testConfig.setJdbcUrl(testDbUrl);
        testConfig.setUsername(testDbUser);
        testConfig.setPassword(testDbUserPass);
        // Connector/J driver-side prepared statement cache: enabled, holding up to 250 statements,
        // each with SQL text up to 2048 characters.
        testConfig.addDataSourceProperty("cachePrepStmts", "true");
        testConfig.addDataSourceProperty("prepStmtCacheSize", "250");
        testConfig.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
        mTestDs = new HikariDataSource(testConfig);
    }
}

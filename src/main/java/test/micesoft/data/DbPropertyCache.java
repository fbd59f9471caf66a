/*
 * Reads a JSON object from data/db_properties.dat into a map and copies five entries into typed
 * fields that the getters return. Loading runs inside the constructor, so any returned instance
 * was built from a file holding all five keys. release writes the map back to the same file.
 */
package test.micesoft.data;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.miledor.minerva.appserver.util.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Loads the test database connection settings from data/db_properties.dat when it is constructed.
 * The process exits if the file is missing, too short, not JSON, unreadable, or lacks any of the
 * required keys.
 */
public class DbPropertyCache {
    private final static String TAG = "DbPropertyCache";

    private static final String JSON_test_db_host = "test_db_host";
    private static final String JSON_test_db_port = "test_db_port";
    private static final String JSON_test_db_name = "test_db_name";
    private static final String JSON_test_db_user_id = "test_db_user_id";
    private static final String JSON_test_db_user_pass = "test_db_user_pass";

    public static final String PROPERTY_FILE = "db_properties.dat";

    private ObjectMapper mMapper;
    /**
     * Replaced wholesale by the map Jackson returns in load, and serialized back to the file in
     * save.
     */
    private Map<String, Object> mJsonPrp;

    private String mTestDbHost;
    private int mTestDbPort;
    private String mTestDbName;
    private String mTestDbUserId;
    private String mTestDbUserPass;

    public DbPropertyCache(){
        mMapper = new ObjectMapper();
        mJsonPrp = new LinkedHashMap<String, Object>();
        load();
    }

    /**
     * save runs before the map is cleared so the rewritten file keeps the loaded entries.
     */
    public void release(){
        save();
        mJsonPrp.clear();
        mJsonPrp = null;
    }

    public String getTestDbHost() {
        return mTestDbHost;
    }

    public int getTestDbPort() {
        return mTestDbPort;
    }

    public String getTestDbName() {
        return mTestDbName;
    }

    public String getTestDbUserId() {
        return mTestDbUserId;
    }

    public String getTestDbUserPass() {
        return mTestDbUserPass;
    }

    private void load(){
        File propertyFile = null;
        FileReader fr = null;
        long fileSize = 0;
        int read = 0;
        int accumSize = 0;
        Logger.debug(TAG, "load enter");

        try {
            File dir = new File("data");

            // Creates the data directory and an empty file on first run, so the size check below
            // reports the missing settings and exits.
            if (!dir.exists()) {
                dir.mkdir();
            }

            propertyFile = new File(dir, PROPERTY_FILE);

            if (!propertyFile.exists()) {
                propertyFile.createNewFile();
            }

            fileSize = propertyFile.length();

            // A file of two bytes or fewer cannot hold the required keys, so an empty file or one
            // holding only {} falls to the exit branch.
            if(fileSize > 2) {
                fr = new FileReader(propertyFile);
                BufferedReader br = new BufferedReader(fr);
                // buf is sized from the file length in bytes, and each chunk of up to 1 MiB read
                // is appended at accumSize.
                char [] buf = new char[(int)fileSize];
                char [] tmpBuf = new char[1024*1024];

                while((read = br.read(tmpBuf)) != -1) {
                    System.arraycopy(tmpBuf, 0, buf, accumSize, read);
                    accumSize += read;

                    if(accumSize > fileSize) {
                        Logger.debug(TAG, "loadData error");
                    }
                }

                // A length mismatch is only logged; parsing still goes ahead with buf.
                if(accumSize != fileSize) {
                    Logger.debug(TAG, "loadData error 2");
                }

                br.close();
                fr.close();

                String propertyStr = new String(buf);
                propertyStr.trim();

                // Any JSON value types are accepted here. The casts below require strings for
                // host, name, user and password, and a JSON integer for the port.
                mJsonPrp = mMapper.readValue(propertyStr, new TypeReference<Map<String, Object>>(){});

                if(mJsonPrp.containsKey(JSON_test_db_host)) {
                    mTestDbHost = (String)mJsonPrp.get(JSON_test_db_host);
                } else {
                    Logger.error(TAG, "db property JSON_test_db_host exist!!!");
                    System.exit(1);
                }

                if(mJsonPrp.containsKey(JSON_test_db_port)) {
                    // Jackson yields an Integer for an integral number within int range, so a
                    // quoted port or a larger number fails the cast, and the exception leaves the
                    // constructor.
                    mTestDbPort = (Integer)mJsonPrp.get(JSON_test_db_port);
                }  else {
                    Logger.error(TAG, "db property JSON_test_db_port exist!!!");
                    System.exit(1);
                }

                if(mJsonPrp.containsKey(JSON_test_db_name)) {
                    mTestDbName = (String)mJsonPrp.get(JSON_test_db_name);
                }  else {
                    Logger.error(TAG, "db property JSON_test_db_name exist!!!");
                    System.exit(1);
                }

                if(mJsonPrp.containsKey(JSON_test_db_user_id)) {
                    mTestDbUserId = (String)mJsonPrp.get(JSON_test_db_user_id);
                }  else {
                    Logger.error(TAG, "db property JSON_test_db_user_id exist!!!");
                    System.exit(1);
                }

                if(mJsonPrp.containsKey(JSON_test_db_user_pass)) {
                    mTestDbUserPass = (String)mJsonPrp.get(JSON_test_db_user_pass);
                }  else {
                    System.exit(1);
                }
            } else {
                Logger.error(TAG, "db property file not exist!!!");
                System.exit(1);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Logger.error(TAG, "db property file not read!!!");
            System.exit(1);
        }
    }

    /**
     * Overwrites the file (append is false) with the current map as one JSON line; write errors
     * are only printed.
     */
    private void save(){
        File propertyFile = null;
        FileWriter fw = null;
        Logger.debug(TAG, "save enter");

        try {
            String privateDir = "data";
            propertyFile = new File(privateDir, PROPERTY_FILE);
            fw = new FileWriter(propertyFile, false);
            BufferedWriter bw = new BufferedWriter(fw);
            String jsonStr = mMapper.writeValueAsString(mJsonPrp);
            bw.write(jsonStr);
            bw.flush();
            bw.close();
            fw.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

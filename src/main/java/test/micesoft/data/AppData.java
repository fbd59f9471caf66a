/*
 * Keeps one process-wide holder that loads a JSON property file from data/dicesoft_test.dat when
 * it is built and passes message inserts, queries and updates on to a DBDataCache. The one
 * property read back is the last insert time pivot. It is kept both in a long field and in the
 * JSON map. setLastInsertTimePivot updates both and then rewrites the whole file. The process
 * exits at load time if the file is unreadable, is two bytes or shorter, or lacks the pivot key.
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import test.micesoft.MiceTestDialog;

public class AppData {

  private static final String TAG = "DbPropertyCache";

  private static final String JSON_LAST_INSERT_TIME_PIVOT = "last_inset_time_pivot";
  public static final String PROPERTY_FILE = "dicesoft_test.dat";

  /**
   * Created on the first getInstance call and reused after that.
   */
  private static AppData instance;
  public int mTime;

  public int mInsertCnt;
  public int mReadCnt;
  public int mSentCnt;
  public int mTrackCnt;
  public int mCommitCnt;
  /**
   * Mirrors the map entry so that getLastInsertTimePivot needs no map lookup or cast.
   */
  private long mLastInsertTimePivot;


  DBDataCache mDbCache;

  private ObjectMapper mMapper = new ObjectMapper();

  /**
   * Insertion-ordered map that save writes out whole; load replaces it with the map Jackson
   * parses.
   */
  private Map<String, Object> mJsonPrp = new LinkedHashMap<String, Object>();

  /**
   * The first call runs the constructor, which reads the file and may end the process.
   */
  public static AppData getInstance() {
    if (instance == null) {
      instance = new AppData();
    }
    return instance;
  }

  /**
   * The database cache is created before load runs, so it is already open even when load then
   * exits.
   */
  private AppData() {
    mDbCache = new DBDataCache();
    load();
  }

  /**
   * Saves before clearing, closes the database cache, and leaves mJsonPrp null, so any later
   * setLastInsertTimePivot, save or database call after release fails.
   */
  public void release() {
    save();
    mDbCache.release();
    mJsonPrp.clear();
    mJsonPrp = null;
  }

  public long getLastInsertTimePivot() {
    return mLastInsertTimePivot;
  }

  public void setLastInsertTimePivot(long lastInsertTimePivot) {
    mLastInsertTimePivot = lastInsertTimePivot;

    // Stored as a boxed long; after a reload Jackson may hand back an Integer for small values,
    // hence the Number cast in load.
    mJsonPrp.put(AppData.JSON_LAST_INSERT_TIME_PIVOT, lastInsertTimePivot);
    save();
  }

  public int insertSampleMsg(int anSize, int iosSize) {
    return mDbCache.insertSampleMsg(anSize, iosSize);
  }
  
  public ArrayList<MiceTestDialog.SampleMsg> getUnsentMsg(long lastInsertTimeIdxPivot) {
    return mDbCache.getUnsentMsg(lastInsertTimeIdxPivot);
  }

  public ArrayList<MiceTestDialog.SampleMsg> getAllUnsentMsg() {
	  
    return mDbCache.getAllUnsentMsg();
  }
  
  public ArrayList<MiceTestDialog.SampleMsg> getUnTrackMsg() {
    return mDbCache.getUnTrackMsg();
  }

  public void updateSentMsg(Collection<MiceTestDialog.SampleMsg> updatedMsgs) {
    mDbCache.updateSentMsg(updatedMsgs);
  }

  public void updateTrackedMsg(Collection<MiceTestDialog.SampleMsg> trackedMsgs) {
    mDbCache.updateTrackedMsg(trackedMsgs);
  }

  private void load() {

    FileReader fileReader = null;

    File propertyFile = null;
    long fileSize = 0L;

    Logger.debug(TAG, "load enter");

    try {
      // Check directory
      File dir = new File("data");
      // The path is relative to the working directory.
      if (!dir.exists()) {
        dir.mkdir();
      }

      propertyFile = new File(dir, PROPERTY_FILE);

      // File does not exist?
      if (!propertyFile.exists()) {
        // A newly created file has length 0, so a first run with no file falls through to the exit
        // branch below.
        propertyFile.createNewFile();
      }

      fileSize = propertyFile.length();

      // A file of two bytes or fewer, such as "{}", is treated the same as a missing file.
      if (fileSize > 2) {
        fileReader = new FileReader(propertyFile);
        BufferedReader reader = new BufferedReader(fileReader);

        // buf is sized from the byte length, and each chunk of up to 1M chars read into tmpBuf is
        // appended at offset accumSize.
        char[] buf = new char[(int) fileSize];
        char[] tmpBuf = new char[1024 * 1024];

        int read;
        int accumSize = 0;
        while ((read = reader.read(tmpBuf)) != -1) {
          System.arraycopy(tmpBuf, 0, buf, accumSize, read);
          accumSize += read;

          if (accumSize > fileSize) {
            Logger.debug(TAG, "loadData error");
          }
        }

        // A count mismatch is only logged; parsing still goes ahead.
        if (accumSize != fileSize) {
          Logger.debug(TAG, "loadData error 2");
        }

        reader.close();
        fileReader.close();

        String propertyStr = new String(buf);
        propertyStr.trim();

        // Malformed JSON throws a Jackson exception that is a subclass of IOException, so it ends
        // in the catch below and the process exits.
        mJsonPrp = mMapper.readValue(
            propertyStr, new TypeReference<Map<String, Object>>() {
            });

        if (mJsonPrp.containsKey(JSON_LAST_INSERT_TIME_PIVOT)) {
          // For example, {"last_inset_time_pivot": 1500} parses to an Integer 1500, and longValue
          // gives 1500L.
          Number pivotValue
              = (Number) mJsonPrp.get(JSON_LAST_INSERT_TIME_PIVOT);

          mLastInsertTimePivot = pivotValue.longValue();
        } else {
          Logger.error(TAG, "mandatory field not exist!!!");
          System.exit(1);
        }
      } else{
          Logger.error(TAG, "data file not exist!!!");
          System.exit(1);
      }

    } catch (IOException e) {
      e.printStackTrace();
      Logger.error(TAG, "data file not read!!!");
      System.exit(1);
    }
  }

  /**
   * Truncates the file and writes the current map; on failure the stack trace is only printed, so
   * memory and the file can then differ.
   */
  private void save() {

    Logger.debug(TAG, "save enter");

    try {
      String dirName = "data";
      File propertyFile = new File(dirName, PROPERTY_FILE);

      // Filewriter is going to set append as false
      FileWriter fileWriter = new FileWriter(propertyFile, false);
      BufferedWriter writer = new BufferedWriter(fileWriter);

      // Every key loaded from the file is written back, not only the pivot.
      String jsonStr = mMapper.writeValueAsString(mJsonPrp);

      writer.write(jsonStr);
      writer.flush();
      writer.close();
      fileWriter.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}

/*
 * Thin layer that creates one DBWrapper when it is constructed and hands each message insert,
 * query and update call to it unchanged. release is forwarded the same way. The constructor is
 * package-private, so only classes in this package, such as AppData, can create it.
 */
package test.micesoft.data;

import com.miledor.minerva.appserver.util.Logger;

import java.util.ArrayList;
import java.util.Collection;

import test.micesoft.MiceTestDialog;

public class DBDataCache {

  private static final String TAG = "DBDataFetcher";

  private DBWrapper mDBWrapper;

  DBDataCache() {
    Logger.debug(TAG, "Constructor enter");
    initialize();
  }

  public void release() {
    Logger.debug(TAG, "release enter");
    mDBWrapper.release();
  }

  public int insertSampleMsg(int anSize, int iosSize) {
    return mDBWrapper.insertSampleMsg(anSize, iosSize);
  }

  public ArrayList<MiceTestDialog.SampleMsg> getUnsentMsg(long lastInsertTimeIdxPivot) {
    return mDBWrapper.getUnsentMsg(lastInsertTimeIdxPivot);
  }

  public ArrayList<MiceTestDialog.SampleMsg> getAllUnsentMsg() {
    return mDBWrapper.getAllUnsentMsg();
  }

  public ArrayList<MiceTestDialog.SampleMsg> getUnTrackMsg() {
    return mDBWrapper.getUnTrackMsg();
  }

  public void updateSentMsg(Collection<MiceTestDialog.SampleMsg> updatedMsgs) {
    mDBWrapper.updateSentMsg(updatedMsgs);
  }

  public void updateTrackedMsg(Collection<MiceTestDialog.SampleMsg> trackedMsgs) {
    mDBWrapper.updateTrackedMsg(trackedMsgs);
  }

  /**
   * This is the only place mDBWrapper is assigned, so each forwarding method depends on the
   * constructor having run first.
   */
  private void initialize() {
    Logger.debug(TAG, "initialize enter");
    mDBWrapper = new DBWrapper();
  }
}

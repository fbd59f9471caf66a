/*
 * Buffers sent-message records and tracking results in memory and writes them to AppData once a
 * second. It also asks the app server for batch device-detail tracking of messages sent more than
 * 30 seconds earlier. Queue entries of type 1 land in the sent buffer and in the
 * tracking-candidate table. MsgTracker moves aged candidates into batch requests, keyed by the
 * request id the server returns. The batch callback matches results to those batches and enqueues
 * type 2 entries, which handleMsg puts into the tracked buffer for TrackedMsgDbUpdater to write.
 */
package test.micesoft.handler;

import com.miledor.minerva.appserver.AppServerManager;
import com.miledor.minerva.appserver.MsgTrackingListener;
import com.miledor.minerva.appserver.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import test.micesoft.MiceTestDialog.SampleMsg;
import test.micesoft.data.AppData;
import test.micesoft.handler.MsgStateQue.MsgSentMsg;

public class MsgStateHandler extends Thread implements
		MsgTrackingListener {
	private static final String TAG = "DbHandler";

	private static MsgStateHandler instance = null;

	private MsgStateQue mMsgQueue = null;

	/**
	 * Sent records waiting for the next write, keyed by message id. SentMsgDbUpdater replaces the
	 * whole table, so every write to it goes through mSentMsgDbLock.
	 */
	Hashtable<String, SampleMsg> mSentMsgDbHash = null;
	Object mSentMsgDbLock = null;
	
	
	/**
	 * Tracking candidates keyed by message id. An entry leaves only when MsgTracker moves it into
	 * a batch.
	 */
	Hashtable<String, SampleMsg> mSentMsgHashForTrack;
	
	Hashtable<String, SampleMsg> mTrackedMsgDbHash = null;
	Object mTrackedMsgDbLock = null;
	
	/**
	 * Links each request id from batchMsgDeviceDetailTracking to the messages in that batch, so
	 * the result callback can find its SampleMsg objects.
	 */
	Hashtable<String, Hashtable<String, SampleMsg>> mRequestTrackMsgHash = null;
	Object mRequestTrackLock = null;
	
	class SentMsgDbUpdater extends TimerTask {

		@Override
		public void run() {
			// An empty buffer skips both the swap and the database call. The size is read outside
			// the lock, so a record added just after this check is written on the next tick.
			if ( mSentMsgDbHash.size() == 0 ) return;
			
			Hashtable<String, SampleMsg> sentMsgHash = null;
			
			// Swapping in a fresh table under the lock lets handleMsg keep adding records while
			// the old table is written outside the lock. The database write therefore never holds
			// mSentMsgDbLock.
			synchronized ( mSentMsgDbLock ) {
				sentMsgHash = mSentMsgDbHash;
				
				mSentMsgDbHash = new Hashtable<String, SampleMsg>();
			}
			
			Collection<SampleMsg> sentMsgs = sentMsgHash.values();
			
			AppData appData = AppData.getInstance();
			
			appData.updateSentMsg(sentMsgs);
			
		}
	};
	
	/**
	 * Uses the same swap-then-write pattern as SentMsgDbUpdater, for tracking results through
	 * updateTrackedMsg.
	 */
	class TrackedMsgDbUpdater extends TimerTask {

		@Override
		public void run() {
			if ( mTrackedMsgDbHash.size() == 0 ) return;
			
			Hashtable<String, SampleMsg> trackedMsgHash = null;
			
			synchronized ( mTrackedMsgDbLock ) {
				trackedMsgHash = mTrackedMsgDbHash;
				
				mTrackedMsgDbHash = new Hashtable<String, SampleMsg>();
			}
			
			Collection<SampleMsg> trackedMsgs = trackedMsgHash.values();
			
			AppData appData = AppData.getInstance();
			
			appData.updateTrackedMsg(trackedMsgs);
			
		}
	};
	
	class MsgTracker extends TimerTask {

		@Override
		public void run() {
			if ( mSentMsgHashForTrack.size() == 0 ) return;
			
			// cnt counts every message moved out this run, while msgIdHash holds only the batch
			// still being built.
			int cnt = 0;
			AppServerManager serverMgr = AppServerManager.getInstance();

			Hashtable<String, SampleMsg> msgIdHash = new Hashtable<String, SampleMsg>();
			Enumeration<String> msgIdEnum = mSentMsgHashForTrack.keys();
			String roMsgId = null;
			SampleMsg msg = null;
			
			long curTime = System.currentTimeMillis();
			
			while (msgIdEnum.hasMoreElements()) {
				roMsgId = msgIdEnum.nextElement();
				msg = mSentMsgHashForTrack.get(roMsgId);
				
				// only track messages sent more than 30 seconds ago
				if ( curTime - msg.mSendTime > 30000 ) {
					msgIdHash.put(roMsgId, msg);
					
					mSentMsgHashForTrack.remove(roMsgId);
					
					++cnt;
				}
				
				// request tracking in batches of 1000 messages
				if ( cnt > 0 && cnt % 1000 == 0 && msgIdHash.size() > 0 ) {
					// The clone is what gets stored against the request id, so clearing msgIdHash
					// for the next batch leaves the stored batch intact.
					Hashtable<String, SampleMsg> cloneMsgIdHash = (Hashtable<String, SampleMsg>) msgIdHash.clone();
					
					msgIdHash.clear();
					
					ArrayList<String> msgArr = null;

					msgArr = new ArrayList<String>(cloneMsgIdHash.keySet());

					String reqId = serverMgr.batchMsgDeviceDetailTracking(
							msgArr, 0);

					synchronized ( mRequestTrackLock ) {
						mRequestTrackMsgHash.put(reqId, cloneMsgIdHash);
					}
				}
			}
			
			// Sends the leftover batch of fewer than 1000 messages. For example, with 2500 aged
			// messages, batches go out at cnt 1000 and 2000, and the last 500 are sent here.
			// msgIdHash is stored directly because it is not reused after this point.
			if ( msgIdHash.size() > 0 ) {
				ArrayList<String> msgArr = null;

				msgArr = new ArrayList<String>(msgIdHash.keySet());

				String reqId = serverMgr.batchMsgDeviceDetailTracking(
						msgArr, 0);

				synchronized ( mRequestTrackLock ) {
					mRequestTrackMsgHash.put(reqId, msgIdHash);
				}
			}
			
		}
	};
	
	SentMsgDbUpdater mSentMsgDbUpdater;
	TrackedMsgDbUpdater mTrackedMsgDbUpdater;
	MsgTracker mMsgTracker;
	Timer mSentMsgDbTimer;
	Timer mTrackedMsgDbTimer;
	Timer mMsgTrackerTimer;
	
	/**
	 * Builds a new handler when none exists or the earlier thread has ended. That handler
	 * registers itself as the tracking listener and starts three new Timers. The constructor does
	 * not call start, so callers start the thread.
	 */
	public static MsgStateHandler getInstance() {
		if (instance == null || !instance.isAlive()) {
			instance = new MsgStateHandler();
		}

		return instance;
	}

	private MsgStateHandler() {
		super("ConsoleMonitorCsSender");

		AppServerManager serverMgr = AppServerManager.getInstance();
		serverMgr.setMsgTrackingListener(this);
		
		mMsgQueue = new MsgStateQue();
		
		mSentMsgDbHash = new Hashtable<String, SampleMsg>();
		mSentMsgHashForTrack = new Hashtable<String, SampleMsg>();
		
		mTrackedMsgDbHash = new Hashtable<String, SampleMsg>();
		
		mSentMsgDbLock = new Object();
		mTrackedMsgDbLock = new Object();
		
		mRequestTrackMsgHash = new Hashtable<String, Hashtable<String,SampleMsg>>();
		mRequestTrackLock = new Object();
		
		if ( mSentMsgDbUpdater != null ) mSentMsgDbUpdater.cancel();
		mSentMsgDbUpdater = new SentMsgDbUpdater();
		// Each task gets its own Timer thread; stopHandler cancels the Timers with their tasks.
		mSentMsgDbTimer = new Timer();
		// Each task first runs after one second and then once every second.
		mSentMsgDbTimer.schedule(mSentMsgDbUpdater, 1000, 1000);
		
		if ( mTrackedMsgDbUpdater != null ) mTrackedMsgDbUpdater.cancel();
		mTrackedMsgDbUpdater = new TrackedMsgDbUpdater();
		mTrackedMsgDbTimer = new Timer();
		mTrackedMsgDbTimer.schedule(mTrackedMsgDbUpdater, 1000, 1000);
		
		if ( mMsgTracker != null ) mMsgTracker.cancel();
		mMsgTracker = new MsgTracker();
		mMsgTrackerTimer = new Timer();
		mMsgTrackerTimer.schedule(mMsgTracker, 1000, 1000);
	}

	public MsgStateQue getMessageQueue() {
		return mMsgQueue;
	}

	@Override
	public void run() {
		MsgSentMsg msg = null;
		// The loop exits only when deQue returns null. An exception from one entry is printed, and
		// the loop moves on to the next entry.
		while (true) {
			try {
				msg = mMsgQueue.deQue();

				if (msg == null)
					break;

				handleMsg(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A later record with the same message id replaces the earlier one in its table, so only the
	 * latest state per id reaches the database.
	 */
	void handleMsg(MsgSentMsg msg) {
		Logger.debug(TAG, "handleMsg enter");
		switch (msg.mType) {
		case 1: {
			// message sent
			SampleMsg dbData = (SampleMsg) msg.mArgv;
			
			synchronized ( mSentMsgDbLock ) {
				mSentMsgDbHash.put(dbData.mRoMsgId, dbData);
			}
			
			// This put happens outside any lock object, matching MsgTracker, which reads and
			// removes entries without one.
			mSentMsgHashForTrack.put(dbData.mRoMsgId, dbData);
		}
			break;
		case 2:
			// tracking result received
			SampleMsg dbData = (SampleMsg) msg.mArgv;
			
			synchronized ( mTrackedMsgDbLock ) {
				mTrackedMsgDbHash.put(dbData.mRoMsgId, dbData);
			}
			break;
		default:
			break;
		}
	}

	public void stopHandler() {
		mMsgQueue.notifyDestroy();
		
		// The two updaters run once more after their cancel, so nothing buffered is left unwritten.
		if ( mSentMsgDbUpdater != null ) {
			mSentMsgDbUpdater.cancel();
			mSentMsgDbTimer.cancel();
			mSentMsgDbUpdater.run();
			mSentMsgDbUpdater = null;
		}
		
		if ( mTrackedMsgDbUpdater != null ) {
			mTrackedMsgDbUpdater.cancel();
			mTrackedMsgDbTimer.cancel();
			mTrackedMsgDbUpdater.run();
			mTrackedMsgDbUpdater = null;
		}
		
		// The tracker gets no final run, so messages still in mSentMsgHashForTrack are never
		// requested.
		if ( mMsgTracker != null ) {
			mMsgTracker.cancel();
			mMsgTrackerTimer.cancel();
			mMsgTracker = null;
		}
	}

	/**
	 * This callback and the three below have empty bodies. Only batch device-detail results update
	 * any state.
	 */
	@Override
	public void onMsgStatsTrackingResult(int resultCode, String resultMsg,
			ArrayList<Map<String, Object>> msgStats, String requestId) {

	}

	@Override
	public void onMsgDevicesTrackingResult(int resultCode, String resultMsg,
			String msgId, int startIndex, int totalDeviceSize,
			int fetchDeviceSize, ArrayList<String> deviceList, String requestId) {

	}

	@Override
	public void onMsgDeviceDetailTrackingResult(int resultCode,
			String resultMsg, String msgId, int startIndex,
			int totalDeviceSize, int fetchDeviceSize,
			ArrayList<Map<String, Object>> msgDetail, String requestId) {

	}

	@Override
	public void onBatchMsgDevicesTrackingResult(int resultCode,
			String resultMsg, ArrayList<Map<String, Object>> msgs,
			String requestId) {

	}

	@SuppressWarnings("unchecked")
	@Override
	public void onBatchMsgDeviceDetailTrackingResult(int resultCode,
			String resultMsg, ArrayList<Map<String, Object>> msgs,
			String requestId) {
		Hashtable<String, SampleMsg> reqMsgIdHash = null;
		
		synchronized ( mRequestTrackLock ) {
			// Removing the entry under the lock claims the batch. A second callback with the same
			// request id then finds null and takes the error path.
			reqMsgIdHash = mRequestTrackMsgHash.remove(requestId);
		}
		
		
		if ( reqMsgIdHash == null ) {
			Logger.error(TAG, "error case requestId = "+requestId+", mRequestTrackMsgHash size="+mRequestTrackMsgHash.keySet().toString());
			return;
		}
		
		ArrayList<Map<String, Object>> deviceList = null;
		Map<String, Object> device = null;
		int roMsgState, miceMsgState;
		String roMsgId = null;
		long notiTime, readTime;
		
		SampleMsg testMsg = null;
		
		AppData appData = AppData.getInstance();
		// mTrackCnt counts every result in the response, including ones skipped later because
		// their id is unknown.
		appData.mTrackCnt+=msgs.size();
		
		for ( Map<String, Object> msg: msgs ) {
			roMsgId = (String) msg.get("mId");
			
			testMsg = reqMsgIdHash.get(roMsgId);
			if ( testMsg == null ) {
				Logger.error(TAG, "msg error!! msgId:"+roMsgId);
				continue;
			}
			
			// "dl" must be present, or size() throws. An empty list sets both states to 1.
			// Otherwise only the first device's states and times are used, and a missing "nt" or
			// "dt" leaves that time at 0.
			deviceList = (ArrayList<Map<String, Object>>) msg.get("dl");
			int deviceSize = deviceList.size();
			if ( deviceSize == 0 ) {
				testMsg.mRoState = 1;
				testMsg.mMiceState = 1;
			} else {
				device = deviceList.get(0);
				// The casts unbox Integer and Long values. A value of another boxed type throws
				// ClassCastException and ends this callback.
				roMsgState = ((int) device.get("ms"));
				miceMsgState = ((int) device.get("ems"));
				notiTime = 0;
				readTime = 0;
				if ( device.containsKey("nt") ) {
					notiTime = ((long) device.get("nt"));
				}
				if ( device.containsKey("dt") ) {
					readTime = ((long) device.get("dt"));
				}
				
				testMsg.mRoState = roMsgState;
				testMsg.mMiceState = miceMsgState;
				testMsg.mRoNotiTime = notiTime;
				testMsg.mRoReadTime = readTime;
			}
			
			MsgSentMsg sentMsg = new MsgSentMsg();
			
			sentMsg.mType = 2;
			sentMsg.mArgv = testMsg;
			
			// Results are handed back through the queue so the tracked table is filled on the
			// handler thread that requested them.
			MsgStateQue q = getMessageQueue();
			
			q.enque(sentMsg);
			
			// Removing each handled id leaves only ids the response left out, and the size check
			// below logs how many there were.
			reqMsgIdHash.remove(roMsgId);
		}
		
		int size = reqMsgIdHash.size();
		if ( size > 0 ) {
			Logger.error(TAG, "tracking api skip elements!! "+size);
		}
	}

}

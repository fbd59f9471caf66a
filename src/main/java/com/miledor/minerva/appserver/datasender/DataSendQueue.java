/*
 * Holds outgoing DataSendMsg items in a first-in, first-out list shared between producer and
 * consumer threads, and every access goes through the queue's own monitor. enqueueMsg appends an
 * item and wakes waiting threads. deQueueMsg blocks until a message arrives or notifyDestroy has
 * been called, and from then on it returns null instead of a message.
 */
package com.miledor.minerva.appserver.datasender;

import com.miledor.minerva.appserver.util.Logger;

import java.util.LinkedList;

public class DataSendQueue {
	private static final String TAG = "DataSendQueue";
	public static final int MSG_TYPE_DEVICE_GRP_CREATE_REQ								= 11;
	public static final int MSG_TYPE_DEVICE_GRP_ADD_REQ								    = 12;
	public static final int MSG_TYPE_DEVICE_GRP_SUBTRACT_REQ							= 13;
	public static final int MSG_TYPE_DEVICE_GRP_DELETE_REQ								= 14;

	public static final int MSG_TYPE_SEND_MULTICAST_MSG_REQ								= 22;
	public static final int MSG_TYPE_SEND_BROADCAST_MSG_REQ								= 23;
	public static final int MSG_TYPE_SEND_GROUP_MSG_REQ									= 24;

	public static final int MSG_TYPE_SEND_MULTICAST_CUSTOM_PUSH_REQ					    = 32;
	public static final int MSG_TYPE_SEND_BROADCAST_CUSTOM_PUSH_REQ					    = 33;
	public static final int MSG_TYPE_SEND_GROUP_CUSTOM_PUSH_REQ							= 34;
	public static final int MSG_TYPE_RETRY_CUSTOM_PUSH_REQ								= 36;

	public static final int MSG_TYPE_TRACK_MSG_STATS_REQ								= 41;
	public static final int MSG_TYPE_TRACK_MSG_DEVICES_REQ								= 42;
	public static final int MSG_TYPE_TRACK_MSG_DEVICE_DETAIL_REQ						= 43;
	public static final int MSG_TYPE_TRACK_BATCH_MSG_DEVICES_REQ						= 46;
	public static final int MSG_TYPE_TRACK_BATCH_MSG_DEVICE_DETAIL_REQ					= 47;

	public static final int MSG_TYPE_DELIVER_UPSTREAM_RES								= 101;

	/**
	 * Queued item pairing an integer type code with payload text; the queue stores it as given and
	 * checks neither field.
	 */
	public static class DataSendMsg {
		public int mMsgType;
		public String mData;
	}

	private LinkedList<DataSendMsg> mQueue = new LinkedList<>();
	private boolean isNotifyDestroyed;
	DataSendQueue() {
	}
	public void enqueueMsg(DataSendMsg msg) {
		synchronized (this) {
			mQueue.addLast(msg);
			notifyAll();
		}
	}
	synchronized void notifyDestroy() {
		isNotifyDestroyed = true;
		notifyAll();
	}
	public synchronized DataSendMsg deQueueMsg() {
		// Calling the synchronized size() here is allowed because Java monitors are reentrant.
		Logger.debug(TAG, "getMessage enter queue size = " + size());
		// This is a loop rather than a single wait so that a thread woken by notifyAll re-checks
		// both conditions before taking an item.
		while (mQueue.size() <= 0 && !isNotifyDestroyed) {
			try {
				wait();
			} catch (InterruptedException ex) {
				Logger.debug(TAG, "hi");
			}
		}

		// Destruction is checked before the list, so items still queued when notifyDestroy ran are
		// never handed out.
		if (isNotifyDestroyed) {
			return null;
		}
		return mQueue.removeFirst();
	}
	public synchronized int size() {
		return mQueue.size();
	}
}

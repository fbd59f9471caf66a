/*
 * A single background thread drains DataSendQueue and passes each frame's bytes to
 * ChannelManager.sendData. getInstance builds and starts it on the first call under a class lock,
 * so at most one sender exists.
 */
package com.miledor.minerva.appserver.datasender;

import com.miledor.minerva.appserver.channel.ChannelManager;
import com.miledor.minerva.appserver.util.Logger;

/**
 * DataSendQueue의 프레임을 꺼내 PushAct 채널로 송신하는 스레드. 처음 getInstance()가 불릴 때
 * 시작된다.
 */
public class DataSender extends Thread {
	private static final String TAG = "DataSender";

	private static DataSender instance = null;

	private DataSendQueue mMsgQueue = new DataSendQueue();

	public static synchronized DataSender getInstance() {
		if (instance == null) {
			instance = new DataSender();
			instance.start();
		}
		return instance;
	}

	private DataSender() {
		super(TAG);
	}

	public DataSendQueue getMessageQueue() {
		return mMsgQueue;
	}

	@Override
	public void run() {
		DataSendQueue.DataSendMsg msg;
		// Stops only when deQueueMsg returns null; a failed send is logged and the loop moves on
		// to the next frame.
		while ((msg = mMsgQueue.deQueueMsg()) != null) {
			try {
				ChannelManager.getInstance().sendData(msg.mData);
			} catch (Exception e) {
				Logger.error(TAG, "msg type " + msg.mMsgType + " not sent: " + e);
			}
		}
	}
}

package com.miledor.minerva.appserver.reqhandler;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * AppServerManager가 만든 요청을 ReqHandler 스레드로 넘기는 큐.
 */
public class ReqMsgQueue {

	/**
	 * mObj is the request of the message type, or the channel URL for type 1.
	 */
	public static class ReqMessage {
		/**
		 * The type number decides how ReqHandler reads mObj.
		 */
		public int mMsgType;
		public Object mObj;
	}

	private LinkedBlockingQueue<ReqMessage> mQueue = new LinkedBlockingQueue<ReqMessage>();

	/**
	 * This only builds the message. Nothing is queued until sendMessage.
	 */
	public ReqMessage createMessage(int msgType, Object obj) {
		ReqMessage msg = new ReqMessage();
		msg.mMsgType = msgType;
		msg.mObj = obj;
		return msg;
	}

	public void sendMessage(ReqMessage msg) {
		// The queue is unbounded, so this never blocks the caller.
		mQueue.add(msg);
	}

	/**
	 * This is package-private so only ReqHandler consumes. It blocks until a message arrives.
	 */
	ReqMessage getMessage() throws InterruptedException {
		return mQueue.take();
	}
}

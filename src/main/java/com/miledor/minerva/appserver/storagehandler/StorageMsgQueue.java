package com.miledor.minerva.appserver.storagehandler;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * uploadFile/downloadFile 요청을 StorageHandler 스레드로 넘기는 큐.
 */
public class StorageMsgQueue {

	/**
	 * Type 1 (upload) carries {filePath}, type 2 (download) carries {fileId, filePath}.
	 */
	public static class StorageMessage {
		public int mMsgType;
		/**
		 * For type 1 this is {filePath}, and for type 2 it is {fileId, filePath}.
		 */
		public Object[] mArgv;
	}

	private LinkedBlockingQueue<StorageMessage> mQueue = new LinkedBlockingQueue<StorageMessage>();

	/**
	 * argv is stored as given, not copied, so build a new array for each message.
	 */
	public StorageMessage createMessage(int msgType, Object[] argv) {
		StorageMessage msg = new StorageMessage();
		msg.mMsgType = msgType;
		msg.mArgv = argv;
		return msg;
	}

	public void sendMessage(StorageMessage msg) {
		// The queue is unbounded, so this never blocks the caller.
		mQueue.add(msg);
	}

	/**
	 * This is package-private so only StorageHandler consumes. It blocks until a message arrives.
	 */
	StorageMessage getMessage() throws InterruptedException {
		return mQueue.take();
	}
}

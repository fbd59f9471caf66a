package test.micesoft.handler;

import java.util.LinkedList;

/**
 * Blocking FIFO between the message listener callbacks and MsgStateHandler's thread. After
 * notifyDestroy every deQue returns null.
 */
public class MsgStateQue {

	public static class MsgSentMsg {
		public int mType;
		public Object mArgv;
	}

	private LinkedList<MsgSentMsg> mQueue = new LinkedList<MsgSentMsg>();
	private boolean isNotifyDestroyed;

	public synchronized void enque(MsgSentMsg msg) {
		mQueue.addLast(msg);
		notifyAll();
	}

	public synchronized void notifyDestroy() {
		isNotifyDestroyed = true;
		notifyAll();
	}

	public synchronized MsgSentMsg deQue() {
		while (mQueue.isEmpty() && !isNotifyDestroyed) {
			try {
				wait();
			} catch (InterruptedException ex) {
				// An interrupt ends the wait with null, the same as destroy. The interrupt flag is
				// not restored.
				return null;
			}
		}

		// Destroy wins over pending items: anything still queued is dropped, not drained.
		if (isNotifyDestroyed) {
			return null;
		}
		return mQueue.removeFirst();
	}
}

/*
 * Passes packets from producer threads to the ReceiveHandler thread, first in first out, through
 * an unbounded queue.
 */
package com.miledor.minerva.appserver.receivehandler;

import com.miledor.minerva.appserver.protocol.Packet;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * 채널 클라이언트들이 받은 패킷을 ReceiveHandler 스레드로 넘기는 큐.
 */
public class ReceiveQueue {

	private LinkedBlockingQueue<Packet> mQueue = new LinkedBlockingQueue<Packet>();

	public void enqueueMsg(Packet pack) {
		mQueue.add(pack);
	}

	/**
	 * Blocks until a packet arrives.
	 */
	Packet dequeueMsg() throws InterruptedException {
		return mQueue.take();
	}
}

package com.miledor.minerva.appserver.channel;

import com.miledor.minerva.appserver.DeviceGroupListener;
import com.miledor.minerva.appserver.MessageListener;
import com.miledor.minerva.appserver.MsgTrackingListener;
import com.miledor.minerva.appserver.data.DataManager;
import com.miledor.minerva.appserver.util.Logger;

/** 
 * PushAct 채널 관리자.
 *
 */
public class ChannelManager {	
	private static final String TAG = "ChannelManager";

	/**
	 * Number of parallel channel clients. Each one is a thread with its own socket and its own
	 * 512000-byte input buffer.
	 */
	private static final int CH_SIZE = 500;

	/**
	 * Frame terminator between JSON packets. The three byte constants are its characters in
	 * reverse order, matching the backward scan in ChannelClient.
	 */
	public static final String JSON_DELIM_STR = "&#|";
	public static final byte JSON_DELIM_BYTE_1 = (byte)'|';
	public static final byte JSON_DELIM_BYTE_2 = (byte)'#';
	public static final byte JSON_DELIM_BYTE_3 = (byte)'&';
	
	private static ChannelManager instance = new ChannelManager();
	private ChannelClient[] mChannelClients;
	private int mChWriteIdx;
	
	private MessageListener mMsgListener = null;
	private DeviceGroupListener mDeviceGrpListener = null;
	private MsgTrackingListener mMsgTrackingListener = null;

	public static ChannelManager getInstance() {
		return instance;
	}
	
	private ChannelManager() {}
	
	/**
	 * PushAct 채널을 시작한다. 채널이 이미 생성되어 있으면 URL만 갱신한다.
	 * @param channelUrl 채널 서버가 리스닝하는 URL
	 */
	public void setupChannel(String channelUrl) {
		Logger.debug(TAG, "setupChannel enter");
		
		DataManager dataMgr = DataManager.getInstance();
		String prevChannelUrl = dataMgr.getChannelUrl();
		
		// 기존 url과 다르다면 새롭게 저장한다.
		if(!prevChannelUrl.equals(channelUrl)) {
			dataMgr.setChannelUrl(channelUrl);
		}		

		// Clients are created only once. A later call with a new URL only stores the URL, which
		// takes effect when each client next reconnects.
		if( mChannelClients == null ) {
			Logger.debug(TAG, "setupChannel 1");
			
			mChannelClients = new ChannelClient[CH_SIZE];
			ChannelClient ch = null;
			for(int i = 0; i < CH_SIZE; i++) {				
				ch = new ChannelClient(i, CH_SIZE);				
				ch.setupChannel();
				mChannelClients[i] = ch;
				
				try {
					// A 20 ms gap between starts spreads out the 500 connects, so full startup
					// takes about 10 s.
					Thread.sleep(20);
				} catch (Exception e) {
					e.printStackTrace();
				}				
			}
		}
	}
	
	/**
	 * PushAct 채널을 종료한다.
	 */
	public void releaseChannel() {
		// Closing only signals each thread. Sockets are released asynchronously by each client's
		// run loop.
		if( mChannelClients != null ) {
			ChannelClient ch = null;
			for(int i = 0; i < CH_SIZE; i++) {
				ch = mChannelClients[i];
				
				if(ch != null) {
					ch.closeChannel();
					ch = null;
				}
			}
						
			mChannelClients = null;
		}
	}

	/**
	 * PushAct 채널에 메시지를 송신한다.
	 * @param data 메시지
	 */
	public void sendData(String data) {
		Logger.debug(TAG, "sendData enter");
		
		// Round-robin over the clients, starting at the last position. While no client is
		// connected it waits 100 ms after each full round. It throws NullPointerException if
		// called before setupChannel or after releaseChannel.
		ChannelClient ch = mChannelClients[mChWriteIdx];
		while(true) {
			if(ch != null && ch.isConnected() ) {
				break;
			} else {
				mChWriteIdx = (mChWriteIdx + 1) % CH_SIZE;
				ch = mChannelClients[mChWriteIdx];
				if(mChWriteIdx == 0) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		ch.sendData(data);
		
		// The index advances past the client used, so consecutive sends rotate across connected
		// channels. The index is not synchronized between callers.
		mChWriteIdx = (mChWriteIdx + 1) % CH_SIZE;	
	}
	
	/**
	 * MessageListener를 얻는다.
	 * @return MessageListener
	 */
	public MessageListener getMsgListener() {
		return mMsgListener;
	}

	/**
	 * MessageListener를 등록한다.
	 * @param listener MessageListener
	 */
	public void setMsgListener(MessageListener listener) {
		mMsgListener = listener;
	}

	/**
	 * MessageListener를 삭제한다.
	 */
	public void clearMsgListener() {
		mMsgListener = null;
	}

	/**
	 * DeviceGroupListener를 얻는다.
	 * @return DeviceGroupListener
	 */
	public DeviceGroupListener getDeviceGroupListener() {
		return mDeviceGrpListener;
	}

	/**
	 * DeviceGroupListener를 등록한다.
	 * @param listener DeviceGroupListener
	 */
	public void setDeviceGroupListener(DeviceGroupListener listener) {
		mDeviceGrpListener = listener;
	}	

	/**
	 * DeviceGroupListener를 삭제한다.
	 */
	public void clearDeviceGroupListener() {
		mDeviceGrpListener = null;
	}

	/**
	 * MessageTrackingListener를 얻는다.
	 * @return MessageTrackingListener
	 */
	public MsgTrackingListener getMsgTrackingListener() {
		return mMsgTrackingListener;
	}

	/**
	 * MessageTrackingListener를 등록한다.
	 * @param listener MessageTrackingListener
	 */
	public void setMsgTrackingListener(MsgTrackingListener listener) {
		mMsgTrackingListener = listener;
	}

	/**
	 * MessageTrackingListener 삭제한다.
	 */
	public void clearMsgTrackingListener() {
		mMsgTrackingListener = null;
	}	
}

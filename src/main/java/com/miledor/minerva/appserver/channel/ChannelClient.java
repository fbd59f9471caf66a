/*
 * Keeps one non-blocking socket connection to the channel server on its own thread, reconnecting
 * until it is finalized. Each pass of the run loop parses the channel URL as host:port, connects
 * and sends a setup request with this client's index and the client count. It then reads bytes and
 * cuts them at the last delimiter, and handleData turns each JSON object with a known command id
 * into a packet on the receive queue. A successful setup response marks the client ready and
 * starts a timer that sends keep-alive events through sendData, which shares an output lock with
 * callers on other threads. setupChannel starts the thread, resetChannel interrupts it to force a
 * reconnect, and closeChannel also sets the finalized flag so the loop exits and release frees the
 * buffer, timer and socket.
 */
package com.miledor.minerva.appserver.channel;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.miledor.minerva.appserver.data.DataManager;
import com.miledor.minerva.appserver.protocol.Packet;
import com.miledor.minerva.appserver.protocol.Request;
import com.miledor.minerva.appserver.protocol.Response;
import com.miledor.minerva.appserver.protocol.channel.SetupServerChannelReq;
import com.miledor.minerva.appserver.protocol.channel.SetupServerChannelRes;
import com.miledor.minerva.appserver.protocol.cs.server.tracking.AsyncResBatchMsgDeviceDetail;
import com.miledor.minerva.appserver.protocol.cs.server.tracking.AsyncResBatchMsgDevices;
import com.miledor.minerva.appserver.protocol.cs.server.tracking.AsyncResMsgDetail;
import com.miledor.minerva.appserver.protocol.cs.server.tracking.AsyncResMsgDevices;
import com.miledor.minerva.appserver.protocol.cs.server.tracking.AsyncResMsgStats;
import com.miledor.minerva.appserver.protocol.devicegroup.stable.add.AsyncResDeviceGrpAdded;
import com.miledor.minerva.appserver.protocol.devicegroup.stable.create.AsyncResDeviceGrpCreated;
import com.miledor.minerva.appserver.protocol.devicegroup.stable.delete.AsyncResDeviceGrpDeleted;
import com.miledor.minerva.appserver.protocol.devicegroup.stable.subtract.AsyncResDeviceGrpSubtracted;
import com.miledor.minerva.appserver.protocol.event.KeepAliveServerEvent;
import com.miledor.minerva.appserver.protocol.msg.custompush.broadcast.SendBroadcastCustomPushRes;
import com.miledor.minerva.appserver.protocol.msg.custompush.group.SendGroupCustomPushRes;
import com.miledor.minerva.appserver.protocol.msg.custompush.multicast.SendMulticastCustomPushRes;
import com.miledor.minerva.appserver.protocol.msg.downstream.broadcast.SendBroadcastMsgRes;
import com.miledor.minerva.appserver.protocol.msg.downstream.multicast.SendMulticastMsgRes;
import com.miledor.minerva.appserver.protocol.msg.group.downstream.SendGroupMsgRes;
import com.miledor.minerva.appserver.protocol.msg.upstream.DeliverUpstreamMsgReq;
import com.miledor.minerva.appserver.receivehandler.ReceiveHandler;
import com.miledor.minerva.appserver.receivehandler.ReceiveQueue;
import com.miledor.minerva.appserver.util.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.AlreadyConnectedException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/** 
 * PushAct 채널 클라이언트.
 *
 */
class ChannelClient extends Thread {
	private static final String TAG = "ChannelClient";
	
	/**
	 * Receive buffer capacity in bytes; bytes after the last delimiter stay in it across reads
	 * until their frame completes.
	 */
	private static final int INPUT_BUFFER_SIZE = 512000;

	private ObjectMapper mMapper = new ObjectMapper();	
	private Charset mCharset = Charset.forName("UTF-8");
	private CharsetEncoder mEncoder = mCharset.newEncoder();
	private SocketChannel mChannel;
	/**
	 * Set by closeChannel and cleared by setupChannel; the run loop checks it before each
	 * connection attempt.
	 */
	private boolean mFinalized = false;
	private int mChIdx;
	private int mChSize;
	private Object mOutChannelLock;
    private ByteBuffer mInputBuffer;
    /**
     * True only after a setup or keep-alive response on the current connection; cleared at the
     * start of each attempt and by shutdownChannel, and read by isConnected from other threads.
     */
    private volatile boolean mIsSetup;	
	private KeepAliveServerEvent mKeepAliveEvt;	
	private KeepAliveSender mKeepAliveSender;
	private Timer mKeepAliveTimer;
	
	/**
	 * Runs on the Timer's thread, stamping the shared keep-alive event with the current time and
	 * writing it through sendData.
	 */
	class KeepAliveSender extends TimerTask {		
		@Override
		public void run() {
			mKeepAliveEvt.setSrcTime(System.currentTimeMillis());			
			String data = mKeepAliveEvt.toJsonString() + ChannelManager.JSON_DELIM_STR;			
			sendData(data);			
		}
	}
	
	/**
	 * A failure to open the socket leaves mChannel null, which run treats as a channel to reopen
	 * after a one-second wait.
	 */
	ChannelClient(int chIdx, int chSize) {
		super(TAG);
		
		mChIdx = chIdx;
		mChSize = chSize;
		mOutChannelLock = new Object();
		
		DataManager dataMgr = DataManager.getInstance();
		String serviceId = dataMgr.getServiceId();
		String regId = dataMgr.getAppServerRegId();
		mKeepAliveEvt = new KeepAliveServerEvent(regId, serviceId, 1);
		
		try {
			mChannel = SocketChannel.open();
			mChannel.configureBlocking(false);
		} catch (IOException e) {
			e.printStackTrace();
			mChannel = null;
		}
	}

	/**
	 * PushAct 채널을 시작한다. 스레드가 이미 실행중이면 init 단계를 다시 실행한다.
	 */
	void setupChannel() {
		mFinalized = false;
		
		// A thread can be started only once, so a live thread is interrupted instead, which ends
		// its current connection and makes the loop connect again.
		if( !isAlive() ) {
			start();
		} else {	
			resetChannel();
		}
	}
	
	/**
	 * PushAct 채널을 종료한다.
	 */
	void closeChannel() {
		mFinalized = true;
		// The interrupt makes a sleep or channel call in run throw, ending the current connection;
		// with mFinalized set the loop then exits.
		interrupt();
	}
	
	/**
	 * PushAct 채널을 처음 init 상태부터 재시작한다.
	 */
	void resetChannel() {
		interrupt();
	}
	
	/**
	 * 채널이 접속되었는지 여부를 리턴한다.
	 * @return 채널이 접속되었으면 true. 아니면 false
	 */
	boolean isConnected() {
		// Needs both a running thread and a setup or keep-alive response on the current
		// connection; ChannelManager skips clients for which this is false.
		return isAlive() && mIsSetup;
	}
	
	/**
	 * App Server가 해당 message data를 송신한다.
	 * @param data 송신할 데이터
	 */
	void sendData(String data) {
		Logger.debug(TAG, "sendData enter");
		if(mChannel != null) { 					
			try {
				CharBuffer cBuffer = CharBuffer.wrap(data);
				// Writes from the timer thread and from callers are serialized so frames do not
				// interleave on the socket; the lock also covers the shared encoder, which is not
				// thread-safe.
				synchronized (mOutChannelLock) {					
					// The socket is non-blocking, so write may take only part of the encoded bytes;
					// it is called again until all of them are sent.
					ByteBuffer bBuffer = mEncoder.encode(cBuffer);
					while(bBuffer.hasRemaining()) {
						mChannel.write(bBuffer);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
    public void run() {
		Logger.debug(TAG, "run enter");	
		
	    SocketAddress socketAddress;
	    String serverAddr;
	    int port;
	    
	    DataManager dataMgr = DataManager.getInstance();		    
	    String channelUrl = dataMgr.getChannelUrl(); // PushAct 채널에 접속하기 위한 URL
	    // The URL is split at the first colon, so host:7000 gives port 7000; a URL with no colon
	    // makes substring throw before the loop starts.
	    int idx = channelUrl.indexOf(":");	    
	    serverAddr = channelUrl.substring(0, idx);
	    port = Integer.parseInt(channelUrl.substring(idx + 1));	    
	    
		socketAddress = new InetSocketAddress(serverAddr, port);
		String availData = null;
		int bytesRead=0;
		mInputBuffer = ByteBuffer.allocate(INPUT_BUFFER_SIZE);
		
		// Each pass makes one connection and reads until the server closes it or an exception ends
		// it, then shuts the channel down before the next pass.
		while (!mFinalized) {
			try {
				mIsSetup = false;
				
				if(mChannel == null) {
					// A reconnect waits a second, so a server that is down is not retried in a
					// tight loop.
					Thread.sleep(1000);
					mChannel = SocketChannel.open();
					mChannel.configureBlocking(false);	
					mChannel.socket().setReuseAddress(true);
				}
				mChannel.connect(socketAddress);
				
				// Polls until the non-blocking connect completes; a refused connection throws here
				// and goes to the IOException handler and a new pass.
				while (!mChannel.finishConnect()) {}				
				Thread.sleep(100);
				
				// Client 소켓이 완전히 초기화된 후에 setup 메시지를 전송함.
				String serviceId = dataMgr.getServiceId();
				String regId = dataMgr.getAppServerRegId();
				// Its response, command 403, is what sets mIsSetup and starts the keep-alive
				// timer.
				Request req = new SetupServerChannelReq(serviceId, regId, 1, mChIdx, mChSize);
				if(mChannel != null) {
					String data = req.toJsonString() + ChannelManager.JSON_DELIM_STR;
					sendData(data);
				}
				
				while (true){
					// On this non-blocking channel 0 means no data yet and -1 means the server
					// closed the connection.
					bytesRead = mChannel.read(mInputBuffer);							
					
					if (bytesRead > 0) {							
						mInputBuffer.flip();
						
						int dataSize = mInputBuffer.remaining();
						if (dataSize > 0) {
							byte[] data = new byte[dataSize];
							mInputBuffer.get(data);
							mInputBuffer.rewind();

							int index = -1;
							// Scans backward for the last delimiter, matching its final byte
							// first; e.g. with 20 bytes whose last delimiter ends at byte 12,
							// index is 12 and bytes 13 to 19 are a partial frame kept for the next
							// read.
							for (int i = dataSize - 1; i >= 0; i--)	{
								byte b = data[i];
								if ((b == ChannelManager.JSON_DELIM_BYTE_1) && (i >= 2)) {
									if ((data[i - 1] == ChannelManager.JSON_DELIM_BYTE_2)
											&& (data[i - 2] == ChannelManager.JSON_DELIM_BYTE_3)) {
										index = i;
										break;
									}
								}
							}

							// After the rewind the position is 0, so this takes exactly the
							// complete frames and leaves the partial tail as the remaining bytes.
							if (index >= 0) {
								data = new byte[index + 1];
								mInputBuffer.get(data, 0, index + 1);
								availData = new String(data, mCharset);
								Logger.debug(TAG, availData);
							}

							// Moves the unconsumed tail to the start and readies the buffer for
							// the next read; with no delimiter found all bytes are kept.
							mInputBuffer.compact();
						}
						
						// 이제 availData에 JSON data만 워싸여 있는 상태
						if(availData != null) {
							handleData(availData);
							availData = null;
						}						
					} else if(bytesRead == 0) {
						// A short sleep avoids spinning on an idle socket; an interrupt here ends
						// the connection through the InterruptedException handler.
						Thread.sleep(100);
					// -1일때이므로 서버에서 disconnect됨.
					} else {
						Logger.error(TAG, "channel disconnected!!! byteRead=" + bytesRead);						
						break;						
					}
				}
			} catch (InterruptedException e1) {
				//It should be for receiving some interruption.
				//Therefore If you want to terminate the connection, you make 'mFinalized' true. 
				//else you make new connection for fail to connect.
				Thread.interrupted();
				e1.printStackTrace();
			} catch (ClosedByInterruptException e) {
				// The interrupt closed the channel; a new one is opened on the next pass.
				Thread.interrupted();
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (AlreadyConnectedException e) {
				// This case leaves the loop without the per-pass shutdown; release then closes the
				// channel.
				e.printStackTrace();
				Logger.error(TAG, "what the ... bye~~");
				break;				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// The connection that ended is closed and its unread bytes dropped, so the next pass
			// connects on a new channel and reads only that channel's frames.
			shutdownChannel();
			mInputBuffer.clear();
		}
		
		release();		
		Logger.debug(TAG, "run end");
	}
	
	/**
	 * Splits the text at each delimiter and parses every piece as a JSON map; objects with a
	 * result code are responses and objects with only a command id are events or asynchronous
	 * responses, both dispatched by id, and unknown ids are dropped.
	 */
	private void handleData(String data) throws IOException {		
		if(data == null) {
			return;
		}
		
		data.trim();		
		int idx = -1;		
		HashMap<String, Object> jObj = null;			
		
		// The loop needs idx > 0, so text beginning with a delimiter stops it; e.g. "A&#|B&#|"
		// parses A, keeps "B&#|", parses B, and then length 4 is not above 4, so the loop breaks.
		while( (idx = data.indexOf(ChannelManager.JSON_DELIM_STR)) > 0 ) {
			int length = data.length();			
			String value = data.substring(0, idx);			
			
			try {
				jObj = (HashMap<String, Object>) mMapper.readValue(value, new TypeReference<Map<String, Object>>(){});
				
				Packet pack = null;
				// Response 패킷인 경우				
				if( jObj.containsKey(Response.JSON_KEY_RESULT_CODE) ) {					
					// The id is cast to Integer, so a missing or non-integer value throws out of
					// handleData and run's general handler ends the connection.
					int cId = (Integer) jObj.get(Response.JSON_KEY_CMD);
										
					switch(cId) {
						case 2: // 감지 서버와 채널이 열려 있는지 유지하기 위한 용도
							onResKeepAlive(jObj);
							break;			
						case 403: // PushAct 채널에 접속한 후 채널을 이용하기 위해 처음에 AppServer가 전송한 데이터 (감지 서버가 응답함)
							onResSetupChannel(jObj);							
							break;
						case 502:
							pack = new SendMulticastMsgRes(jObj, true);							
							break;
						case 503:
							pack = new SendBroadcastMsgRes(jObj, true);
							break;
						case 561:
							pack = new SendGroupMsgRes(jObj, true);
							break;	
						case 554:
							pack = new SendGroupCustomPushRes(jObj, true);
							break;
						case 552:
							pack = new SendMulticastCustomPushRes(jObj, true);
							break;
						case 553:
							pack = new SendBroadcastCustomPushRes(jObj, true);
							break;
					}				
				}		
				// Event 혹은 Async Response 패킷인 경우
				else if( jObj.containsKey(Response.JSON_KEY_CMD) ) {
					int cId = (Integer) jObj.get(Response.JSON_KEY_CMD);
					
					// deliver 처리하고, events 처리는 ReceiveQueue에 인큐함.
					switch(cId) {
						case 512:
							pack = new DeliverUpstreamMsgReq(jObj, true);
							break;	
						case 11331:
							pack = new AsyncResMsgStats(jObj, true);
							break;
						case 11332:
							pack = new AsyncResMsgDevices(jObj, true);
							break;
						case 11333:
							pack = new AsyncResMsgDetail(jObj, true);
							break;
						case 11336:
							pack = new AsyncResBatchMsgDevices(jObj, true);
							break;
						case 11337:
							pack = new AsyncResBatchMsgDeviceDetail(jObj, true);
							break;
						case 11801:
							pack = new AsyncResDeviceGrpCreated(jObj, true);
							break;
						case 11802:
							pack = new AsyncResDeviceGrpAdded(jObj, true);
							break;
						case 11803:
							pack = new AsyncResDeviceGrpSubtracted(jObj, true);
							break;
						case 11804:
							pack = new AsyncResDeviceGrpDeleted(jObj, true);
							break;
					}				
				}
				else {
					Logger.debug(TAG, "handleMsg error3");					
				}
				
				// Keep-alive and setup responses are handled in place and build no packet, so only
				// the other known ids reach the queue.
				if(pack != null) {
					ReceiveHandler handler = ReceiveHandler.getInstance();
					ReceiveQueue q = handler.getMessageQueue();
					q.enqueueMsg(pack);				
				}
				
			} catch (IOException e) {
				e.printStackTrace();
				// A parse error drops the rest of the text passed in.
				break;
			}
						
			if(length > idx + ChannelManager.JSON_DELIM_STR.length()) {
				data = data.substring(idx + ChannelManager.JSON_DELIM_STR.length());				
			} else {
				break;
			}			
		}		
		
	}
	
	private void onResKeepAlive(Map<String, Object> jObj) throws IOException {
		Logger.debug(TAG, "onResKeepAlive enter");
		
		// A keep-alive response confirms the connection, so it sets the ready flag as a successful
		// setup does.
		mIsSetup = true;
	}
	
	private void onResSetupChannel(Map<String, Object> jObj) throws IOException {
		Logger.debug(TAG, "onResSetupChannel enter");	
		
		// The map is serialized back to JSON because SetupServerChannelRes is built from a string
		// here.
		String jsonStr = mMapper.writeValueAsString(jObj);
		SetupServerChannelRes res = new SetupServerChannelRes(jsonStr, true);
		int result = res.getResultCode();
		
		// Only result 1 with a positive interval marks the client ready; otherwise mIsSetup stays
		// false and ChannelManager sends nothing through it.
		if(result == 1) {
			int keepAliveInterval = res.getKeepAlive(); // 분 단위
			if(keepAliveInterval > 0) {
				mIsSetup = true;
				DataManager dataMgr = DataManager.getInstance();
				dataMgr.setKeepAliveInterval(keepAliveInterval);
				
				// The previous timer and its thread end on re-setup.
				stopTimer();
				mKeepAliveSender = new KeepAliveSender();
				mKeepAliveTimer = new Timer();
				// The interval is in minutes, so 3 gives a period of 180000 ms, with the first
				// keep-alive after one second.
				mKeepAliveTimer.schedule(mKeepAliveSender, 1000, keepAliveInterval * 1000 * 60);
			}
		}
	}	
	
    /**
     * 내부 자원들을 해제한다.
     */
    private void release() {
    	// Called once after the run loop ends, freeing the buffer, the timer and its thread, and
    	// the socket.
    	if(mInputBuffer != null) {
    		mInputBuffer.clear();
    		mInputBuffer = null;
    	}
    	
    	stopTimer();

    	shutdownChannel();
    }    
    
	private void shutdownChannel() {
		// release channel
		if(mChannel != null) {
			try {
				mChannel.socket().close();
				mChannel.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				mChannel = null;
			}
		}
		mIsSetup = false;
	}

    private void stopTimer() {        
		// Cancelling the task and the timer ends the timer's thread; nulling both lets a later
		// setup schedule a new pair.
		if (mKeepAliveSender != null) {
			mKeepAliveSender.cancel();
			mKeepAliveSender = null;
		}
		if (mKeepAliveTimer != null) {
			mKeepAliveTimer.cancel();
			mKeepAliveTimer = null;
		}
	}
}

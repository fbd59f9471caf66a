/*
 * Runs one background thread that takes ReqMessage items from its queue in order and handles each
 * by type. Registration and unregistration block on an HTTP POST to the gate server. They update
 * DataManager and the channel only when the reply's result code is 1, then report to the
 * registration listener. Any other type is serialized with the frame delimiter and queued for
 * DataSender under the same type number.
 */
package com.miledor.minerva.appserver.reqhandler;

import com.miledor.minerva.appserver.AppServerRegisterResultListener;
import com.miledor.minerva.appserver.channel.ChannelManager;
import com.miledor.minerva.appserver.data.DataManager;
import com.miledor.minerva.appserver.datasender.DataSendQueue;
import com.miledor.minerva.appserver.datasender.DataSender;
import com.miledor.minerva.appserver.protocol.Request;
import com.miledor.minerva.appserver.protocol.cs.server.register.ServerRegReq;
import com.miledor.minerva.appserver.protocol.cs.server.register.ServerRegRes;
import com.miledor.minerva.appserver.protocol.cs.server.unregister.ServerUnregReq;
import com.miledor.minerva.appserver.protocol.cs.server.unregister.ServerUnregRes;
import com.miledor.minerva.appserver.reqhandler.ReqMsgQueue.ReqMessage;
import com.miledor.minerva.appserver.util.Logger;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * ReqMsgQueue의 요청을 처리하는 스레드. 등록(2)과 해제(3)는 게이트 서버에 HTTP로 보내고, 1은 저장된
 * 채널 URL로 채널을 연결하며, 나머지는 프레임으로 만들어 DataSendQueue에 넘긴다.
 */
public class ReqHandler extends Thread {
	private static final String TAG = "ReqHandler";

	/**
	 * Result code given to the listener when the gate server could not be reached or did not
	 * answer with JSON.
	 */
	public static final int RESULT_GATE_ERROR = -1;

	private static ReqHandler instance = null;

	private ReqMsgQueue mMsgQueue = new ReqMsgQueue();
	private HttpClient mHttpClient = HttpClient.newHttpClient();
	private AppServerRegisterResultListener mRegisterResultListener = null;

	public static synchronized ReqHandler getInstance() {
		if (instance == null) {
			instance = new ReqHandler();
			instance.start();
		}
		return instance;
	}

	private ReqHandler() {
		super(TAG);
	}

	public ReqMsgQueue getMessageQueue() {
		return mMsgQueue;
	}

	public void setRegisterResultListener(AppServerRegisterResultListener listener) {
		mRegisterResultListener = listener;
	}

	public void clearRegisterResultListener() {
		mRegisterResultListener = null;
	}

	@Override
	public void run() {
		while (true) {
			try {
				handleMsg(mMsgQueue.getMessage());
			} catch (InterruptedException e) {
				break;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void handleMsg(ReqMessage msg) throws InterruptedException {
		Logger.debug(TAG, "handleMsg type=" + msg.mMsgType);

		switch (msg.mMsgType) {
			case 1:
				// Type 1 carries a channel URL string, not a Request, and sets up the channel
				// without contacting the gate.
				ChannelManager.getInstance().setupChannel((String) msg.mObj);
				break;
			case 2:
				register((ServerRegReq) msg.mObj);
				break;
			case 3:
				unregister((ServerUnregReq) msg.mObj);
				break;
			default:
				DataSendQueue.DataSendMsg data = new DataSendQueue.DataSendMsg();
				data.mMsgType = msg.mMsgType;
				// The queue type number is copied unchanged, and the JSON is followed by
				// ChannelManager.JSON_DELIM_STR.
				data.mData = ((Request) msg.mObj).toJsonString() + ChannelManager.JSON_DELIM_STR;
				DataSender.getInstance().getMessageQueue().enqueueMsg(data);
				break;
		}
	}

	/**
	 * An interrupt during the HTTP call propagates out of handleMsg and ends the thread without
	 * notifying the listener.
	 */
	private void register(ServerRegReq req) throws InterruptedException {
		String reqId = String.valueOf(req.getReqIdx());
		ServerRegRes res;
		try {
			res = new ServerRegRes(postToGate(req), true);
		} catch (IOException | UncheckedIOException e) {
			notifyRegisterResult(RESULT_GATE_ERROR, e.toString(), null, reqId);
			return;
		}

		// Only result code 1 changes state: the ids and channel URL are stored before the channel
		// is set up from that same URL.
		if (res.getResultCode() == 1) {
			DataManager dataMgr = DataManager.getInstance();
			dataMgr.setServiceId(req.getServiceId());
			dataMgr.setAppServerRegId(res.getServerRegId());
			dataMgr.setChannelUrl(res.getChannelUrl());
			ChannelManager.getInstance().setupChannel(res.getChannelUrl());
		}
		// The listener hears after any channel setup, and gets the reply's server id even when the
		// code is not 1.
		notifyRegisterResult(res.getResultCode(), res.describe(), res.getServerRegId(), reqId);
	}

	private void unregister(ServerUnregReq req) throws InterruptedException {
		String reqId = String.valueOf(req.getReqIdx());
		ServerUnregRes res;
		try {
			res = new ServerUnregRes(postToGate(req), true);
		} catch (IOException | UncheckedIOException e) {
			notifyUnregisterResult(RESULT_GATE_ERROR, e.toString(), reqId);
			return;
		}

		// On success the channel is released first, then the stored URL and registration id are
		// cleared; the service id is kept.
		if (res.getResultCode() == 1) {
			ChannelManager.getInstance().releaseChannel();
			DataManager dataMgr = DataManager.getInstance();
			dataMgr.setChannelUrl(null);
			dataMgr.setAppServerRegId(null);
		}
		notifyUnregisterResult(res.getResultCode(), res.describe(), reqId);
	}

	/**
	 * Posts the request JSON to the gate server kept in DataManager; the reply body is the
	 * response JSON.
	 */
	private String postToGate(Request req) throws IOException, InterruptedException {
		String gateUrl = DataManager.getInstance().getGateServerUrl();
		HttpRequest httpReq = HttpRequest.newBuilder(URI.create("http://" + gateUrl + "/gate"))
				.POST(HttpRequest.BodyPublishers.ofString(req.toJsonString()))
				.build();
		// send blocks until the whole body is read; the HTTP status code is not checked, only the
		// body is returned.
		return mHttpClient.send(httpReq, HttpResponse.BodyHandlers.ofString()).body();
	}

	private void notifyRegisterResult(int resultCode, String resultMsg, String serverRegId, String reqId) {
		// Copied to a local first so a clear from another thread between the null check and the
		// call cannot cause a NullPointerException.
		AppServerRegisterResultListener listener = mRegisterResultListener;
		if (listener != null) {
			listener.onRegisterResult(resultCode, resultMsg, serverRegId, reqId);
		}
	}

	private void notifyUnregisterResult(int resultCode, String resultMsg, String reqId) {
		AppServerRegisterResultListener listener = mRegisterResultListener;
		if (listener != null) {
			listener.onUnregisterResult(resultCode, resultMsg, reqId);
		}
	}
}

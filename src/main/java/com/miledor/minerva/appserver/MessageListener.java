/*
 * Six callbacks report send results, one per target (multicast, broadcast, group) in plain and
 * custom push form, each with result code, message, message id and request id;
 * onUpstreamMsgReceived passes on a message from a device together with its sender and send time.
 */
package com.miledor.minerva.appserver;

/**
 * 메시지 발신 결과와 디바이스가 보낸 upstream 메시지를 받는다.
 */
public interface MessageListener {

	void onSendMulticastMsgResult(int resultCode, String resultMsg, String msgId, String requestId);

	void onSendBroadcastMsgResult(int resultCode, String resultMsg, String msgId, String requestId);

	void onSendGroupMsgResult(int resultCode, String resultMsg, String msgId, String requestId);

	void onSendMulticastCustomPushResult(int resultCode, String resultMsg, String msgId, String requestId);

	void onSendBroadcastCustomPushResult(int resultCode, String resultMsg, String msgId, String requestId);

	void onSendGroupCustomPushResult(int resultCode, String resultMsg, String msgId, String requestId);

	void onUpstreamMsgReceived(String sender, long sendTime, String msg);
}

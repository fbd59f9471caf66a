/*
 * Reads an incoming upstream message. The Request constructor fills mParams from the parsed JSON
 * map, and the sender's device registration id, send time and text are copied into fields once,
 * for ReceiveHandler to pass to the message listener.
 */
package com.miledor.minerva.appserver.protocol.msg.upstream;

import com.miledor.minerva.appserver.protocol.Request;

import java.util.HashMap;

/**
 * 디바이스가 보낸 upstream 메시지. 채널 서버가 전달하며, DeliverUpstreamMsgRes로 응답한다.
 */
public class DeliverUpstreamMsgReq extends Request {

    public static final String JSON_KEY_SENDER = "dRId";
    public static final String JSON_KEY_SEND_TIME = "sT";
    public static final String JSON_KEY_MSG = "msg";

    private String mSender;
    private long mSendTime;
    private String mMsg;

    public DeliverUpstreamMsgReq( HashMap<String, Object> reqJSON, boolean isRead ) {
        super(reqJSON);
        mSender = (String)mParams.get(JSON_KEY_SENDER);
        // Casting to Number accepts any boxed numeric type; a null value under "sT" throws
        // NullPointerException.
        mSendTime = ((Number)mParams.get(JSON_KEY_SEND_TIME)).longValue();
        mMsg = (String)mParams.get(JSON_KEY_MSG);
    }

    @Override
    public String describe() {
        return "[upstream 메시지] sender:" + mSender;
    }

    public String getSender() {
        return mSender;
    }

    public long getSendTime() {
        return mSendTime;
    }

    public String getMsg() {
        return mMsg;
    }
}

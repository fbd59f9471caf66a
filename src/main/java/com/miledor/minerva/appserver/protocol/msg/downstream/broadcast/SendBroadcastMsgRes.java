/*
 * Holds the reply to a broadcast message request: the Response constructor fills mParams from the
 * parsed JSON map, then the "mId" value is kept for getMsgId() and describe(), which also shows
 * the result code.
 */
package com.miledor.minerva.appserver.protocol.msg.downstream.broadcast;

import com.miledor.minerva.appserver.protocol.Response;

import java.util.HashMap;

/**
 * broadcast 발신 결과. 서버가 받아들인 메시지의 id를 준다.
 */
public class SendBroadcastMsgRes extends Response {

    public static final String JSON_KEY_MSG_ID = "mId";

    private String mMsgId;

    public SendBroadcastMsgRes( HashMap<String, Object> resJSON, boolean isRead ) {
        super(resJSON);
        mMsgId = (String)mParams.get(JSON_KEY_MSG_ID);
    }

    @Override
    public String describe() {
        return "[broadcast 발신 결과] msgId:" + mMsgId + ", 결과:" + mResultCode;
    }

    public String getMsgId() {
        return mMsgId;
    }
}

/*
 * Parses the channel setup reply and keeps its keep-alive value for the caller.
 */
package com.miledor.minerva.appserver.protocol.channel;

import com.miledor.minerva.appserver.protocol.Response;

/**
 * 채널 설정 응답. keep-alive 주기(분)를 준다.
 */
public class SetupServerChannelRes extends Response {

    public static final String JSON_KEY_KEEP_ALIVE = "ka";

    private int mKeepAlive;

    public SetupServerChannelRes(String resJSON, boolean isRead) {
        super(resJSON);
        // Read as Number so that either an Integer or a Long from the JSON decoder works; a
        // missing ka becomes 0.
        Number keepAlive = (Number) mParams.get(JSON_KEY_KEEP_ALIVE);
        mKeepAlive = (keepAlive == null) ? 0 : keepAlive.intValue();
    }

    @Override
    public String describe() {
        return "[채널 설정 완료] 결과:" + mResultCode + ", keep alive:" + mKeepAlive;
    }

    public int getKeepAlive() {
        return mKeepAlive;
    }
}

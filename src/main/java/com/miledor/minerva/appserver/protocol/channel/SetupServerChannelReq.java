/*
 * Builds the channel setup frame with request code 403. All five parameters are fixed in the
 * constructor, so there are no setters and the object is complete as soon as it is built.
 */
package com.miledor.minerva.appserver.protocol.channel;

import com.miledor.minerva.appserver.protocol.Request;

/**
 * 채널 접속 후 처음 보내는 채널 설정 요청.
 */
public class SetupServerChannelReq extends Request {

    public static final String JSON_KEY_SERVICE_ID = "sId";
    public static final String JSON_KEY_SERVER_REG_ID = "sRId";
    public static final String JSON_KEY_TYPE = "t";
    public static final String JSON_KEY_CHANNEL_IDX = "chIdx";
    public static final String JSON_KEY_CHANNEL_SIZE = "chSize";

    public SetupServerChannelReq(String serviceId, String serverRegId, int type, int chIdx, int chSize) {
        super(403);
        mParams.put(JSON_KEY_SERVICE_ID, serviceId);
        mParams.put(JSON_KEY_SERVER_REG_ID, serverRegId);
        mParams.put(JSON_KEY_TYPE, type);
        mParams.put(JSON_KEY_CHANNEL_IDX, chIdx);
        mParams.put(JSON_KEY_CHANNEL_SIZE, chSize);
    }

    @Override
    public String describe() {
        // describe reports only chIdx, so log lines from setups that differ only in other fields
        // look alike.
        return "[채널 설정 요청] channel:" + mParams.get(JSON_KEY_CHANNEL_IDX);
    }
}

/*
 * Stats request with code 11331 for the given message ids, built empty and filled through setters;
 * unlike the device requests it has no state, device type or paging field.
 */
package com.miledor.minerva.appserver.protocol.cs.server.tracking;

import com.miledor.minerva.appserver.protocol.Request;

import java.util.ArrayList;

/**
 * 메시지별 발신 통계 요청. 결과는 AsyncResMsgStats로 온다.
 */
public class MsgStatsReq extends Request {

    public static final String JSON_KEY_SERVICE_ID = "sId";
    public static final String JSON_KEY_SERVER_REG_ID = "sRId";
    public static final String JSON_KEY_MSG_IDS = "mIds";

    public MsgStatsReq() {
        super(11331);
    }

    @Override
    public String describe() {
        return "[메시지 통계 요청] serviceId:" + mParams.get(JSON_KEY_SERVICE_ID);
    }

    public void setServiceId(String serviceId) {
        mParams.put(JSON_KEY_SERVICE_ID, serviceId);
    }

    public void setServerRegId(String serverRegId) {
        mParams.put(JSON_KEY_SERVER_REG_ID, serverRegId);
    }

    /**
     * All ids go in one request, and the reply's ml list holds the stats per message.
     */
    public void setMsgIds(ArrayList<String> msgIds) {
        mParams.put(JSON_KEY_MSG_IDS, msgIds);
    }
}

/*
 * Device list request for one message with code 11332, built empty and filled through setters. It
 * shares every field with MsgDetailReq but is answered with plain device ids instead of per-device
 * maps.
 */
package com.miledor.minerva.appserver.protocol.cs.server.tracking;

import com.miledor.minerva.appserver.protocol.Request;

/**
 * 한 메시지의 대상 디바이스 목록 요청. 결과는 AsyncResMsgDevices로 온다.
 */
public class MsgDevicesReq extends Request {

    public static final String JSON_KEY_SERVICE_ID = "sId";
    public static final String JSON_KEY_SERVER_REG_ID = "sRId";
    public static final String JSON_KEY_MSG_ID = "mId";
    public static final String JSON_KEY_MSG_STATE = "ms";
    public static final String JSON_KEY_DEVICE_TYPE = "dTy";
    public static final String JSON_KEY_START_INDEX = "si";
    public static final String JSON_KEY_FETCH_SIZE = "fs";

    public MsgDevicesReq() {
        super(11332);
    }

    @Override
    public String describe() {
        return "[메시지 디바이스 요청] serviceId:" + mParams.get(JSON_KEY_SERVICE_ID);
    }

    public void setServiceId(String serviceId) {
        mParams.put(JSON_KEY_SERVICE_ID, serviceId);
    }

    public void setServerRegId(String serverRegId) {
        mParams.put(JSON_KEY_SERVER_REG_ID, serverRegId);
    }

    public void setMsgId(String msgId) {
        mParams.put(JSON_KEY_MSG_ID, msgId);
    }

    /**
     * ms and dTy go out as plain int codes with no range check here.
     */
    public void setMsgState(int msgState) {
        mParams.put(JSON_KEY_MSG_STATE, msgState);
    }

    public void setDeviceType(int deviceType) {
        mParams.put(JSON_KEY_DEVICE_TYPE, deviceType);
    }

    /**
     * Paging example: si 0 with fs 100 asks for the first page; if the reply reports fds 100, the
     * next request sets si to 100.
     */
    public void setStartIndex(int startIndex) {
        mParams.put(JSON_KEY_START_INDEX, startIndex);
    }

    public void setFetchSize(int fetchSize) {
        mParams.put(JSON_KEY_FETCH_SIZE, fetchSize);
    }
}

/*
 * Turns the group creation event into a result code and the group id, both read from the event's
 * params.
 */
package com.miledor.minerva.appserver.protocol.devicegroup.stable.create;

import com.miledor.minerva.appserver.protocol.ConsoleEvent;

import java.util.Map;

/**
 * 그룹 생성 결과. 결과 코드와 그룹 id는 "pm" 안에 있다.
 */
public class AsyncResDeviceGrpCreated extends ConsoleEvent {

    public static final String JSON_KEY_RESULT_CODE = "rc";
    public static final String JSON_KEY_GROUP_ID = "gId";

    private int mResultCode;
    private String mGrpId;

    public AsyncResDeviceGrpCreated( Map<String, Object> json, boolean isRead ) {
        super(json);
        // rc must be present and decoded as an Integer, or the constructor throws; gId has no such
        // requirement.
        mResultCode = (Integer)mParams.get(JSON_KEY_RESULT_CODE);
        mGrpId = (String)mParams.get(JSON_KEY_GROUP_ID);
    }

    @Override
    public String describe() {
        return "[그룹 생성 결과] groupId:" + mGrpId + ", 결과:" + mResultCode;
    }

    public int getResultCode() {
        return mResultCode;
    }

    public String getGrpId() {
        return mGrpId;
    }
}

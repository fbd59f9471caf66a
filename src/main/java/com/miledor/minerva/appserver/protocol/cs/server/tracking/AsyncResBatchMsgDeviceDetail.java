/*
 * Turns the batch per-device detail event into a result code and the raw message list, leaving
 * each entry as a nested map for the listener to read.
 */
package com.miledor.minerva.appserver.protocol.cs.server.tracking;

import com.miledor.minerva.appserver.protocol.ConsoleEvent;

import java.util.ArrayList;
import java.util.Map;

/**
 * batch 상세 결과. "ml"의 각 항목은 {"mId", "dl":[{"dRId", "ms", "ems", "nt"?, "dt"?}]}이다.
 */
public class AsyncResBatchMsgDeviceDetail extends ConsoleEvent {

    public static final String JSON_KEY_RESULT_CODE = "rc";
    public static final String JSON_KEY_MSG_LIST = "ml";

    private int mResultCode;
    private ArrayList<Map<String, Object>> mMsgs;

    public AsyncResBatchMsgDeviceDetail( Map<String, Object> json, boolean isRead ) {
        super(json);
        // rc is unboxed directly, so it must be present and decoded as an Integer, or the
        // constructor throws.
        mResultCode = (Integer)mParams.get(JSON_KEY_RESULT_CODE);
        // Unchecked cast: the entry shapes are not verified here, and a missing ml leaves the list
        // null.
        mMsgs = (ArrayList<Map<String, Object>>)mParams.get(JSON_KEY_MSG_LIST);
    }

    @Override
    public String describe() {
        return "[batch 메시지 디바이스 상세 결과] 결과:" + mResultCode;
    }

    public int getResultCode() {
        return mResultCode;
    }

    public ArrayList<Map<String, Object>> getMsgs() {
        return mMsgs;
    }
}

/*
 * Turns the message stats event into a result code and the per-message stats list, which is handed
 * on as raw maps.
 */
package com.miledor.minerva.appserver.protocol.cs.server.tracking;

import com.miledor.minerva.appserver.protocol.ConsoleEvent;

import java.util.ArrayList;
import java.util.Map;

/**
 * 메시지 통계 결과. "ml"은 메시지별 통계 목록이다.
 */
public class AsyncResMsgStats extends ConsoleEvent {

    public static final String JSON_KEY_RESULT_CODE = "rc";
    public static final String JSON_KEY_MSG_LIST = "ml";

    private int mResultCode;
    private ArrayList<Map<String, Object>> mMsgStats;

    public AsyncResMsgStats( Map<String, Object> json, boolean isRead ) {
        super(json);
        // rc has no fallback: a missing or non-Integer value makes the constructor throw.
        mResultCode = (Integer)mParams.get(JSON_KEY_RESULT_CODE);
        // Unchecked cast; a missing ml leaves the list null.
        mMsgStats = (ArrayList<Map<String, Object>>)mParams.get(JSON_KEY_MSG_LIST);
    }

    @Override
    public String describe() {
        return "[메시지 통계 결과] 결과:" + mResultCode;
    }

    public int getResultCode() {
        return mResultCode;
    }

    public ArrayList<Map<String, Object>> getMsgStats() {
        return mMsgStats;
    }
}

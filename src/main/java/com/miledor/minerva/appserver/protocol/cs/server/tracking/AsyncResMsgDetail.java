/*
 * Decodes one message's per-device status page from the parsed event into a result code, a message
 * id, three paging counters and a list of per-device maps. The result code and message id are read
 * directly, while the counters fall back to 0.
 */
package com.miledor.minerva.appserver.protocol.cs.server.tracking;

import com.miledor.minerva.appserver.protocol.ConsoleEvent;

import java.util.ArrayList;
import java.util.Map;

/**
 * 한 메시지의 디바이스별 상태 결과. "dl"의 각 항목은 {"dRId", "ms", "ems", "nt"?, "dt"?}이다.
 */
public class AsyncResMsgDetail extends ConsoleEvent {

    public static final String JSON_KEY_RESULT_CODE = "rc";
    public static final String JSON_KEY_MSG_ID = "mId";
    public static final String JSON_KEY_START_INDEX = "si";
    public static final String JSON_KEY_TOTAL_DEVICE_SIZE = "tds";
    public static final String JSON_KEY_FETCH_DEVICE_SIZE = "fds";
    public static final String JSON_KEY_DEVICE_LIST = "dl";

    private int mResultCode;
    private String mMsgId;
    private int mStartIndex;
    private int mTotalDeviceSize;
    private int mFetchDeviceSize;
    private ArrayList<Map<String, Object>> mMsgDetail;

    public AsyncResMsgDetail( Map<String, Object> json, boolean isRead ) {
        super(json);
        // rc must be present as an Integer; unlike the counters it has no fallback, so a reply
        // without it throws here.
        mResultCode = (Integer)mParams.get(JSON_KEY_RESULT_CODE);
        mMsgId = (String)mParams.get(JSON_KEY_MSG_ID);
        mStartIndex = intParam(JSON_KEY_START_INDEX);
        mTotalDeviceSize = intParam(JSON_KEY_TOTAL_DEVICE_SIZE);
        // Example: si 100, fds 50 and tds 230 mean this page holds 50 entries starting at 100, and
        // a next page would start at 150.
        mFetchDeviceSize = intParam(JSON_KEY_FETCH_DEVICE_SIZE);
        // Unchecked cast: entry shapes are not verified here, and a missing dl leaves the list
        // null.
        mMsgDetail = (ArrayList<Map<String, Object>>)mParams.get(JSON_KEY_DEVICE_LIST);
    }

    /**
     * A refused request carries no paging fields; they read as 0.
     */
    private int intParam(String key) {
        // Number covers both Integer and Long from the JSON decoder; intValue keeps only the low
        // 32 bits of a Long.
        Number n = (Number)mParams.get(key);
        return (n == null) ? 0 : n.intValue();
    }

    @Override
    public String describe() {
        return "[메시지 디바이스 상세 결과] msgId:" + mMsgId + ", 결과:" + mResultCode;
    }

    public int getResultCode() {
        return mResultCode;
    }

    public String getMsgId() {
        return mMsgId;
    }

    public int getStartIndex() {
        return mStartIndex;
    }

    public int getTotalDeviceSize() {
        return mTotalDeviceSize;
    }

    public int getFetchDeviceSize() {
        return mFetchDeviceSize;
    }

    public ArrayList<Map<String, Object>> getMsgDetail() {
        return mMsgDetail;
    }
}

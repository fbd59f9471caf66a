/*
 * Decodes one message's device list page. The result code and message id are read directly, the
 * three paging counters go through intParam, and the device ids come as a list of strings.
 */
package com.miledor.minerva.appserver.protocol.cs.server.tracking;

import com.miledor.minerva.appserver.protocol.ConsoleEvent;

import java.util.ArrayList;
import java.util.Map;

/**
 * 한 메시지의 디바이스 목록 결과. startIndex부터 fetchDeviceSize개이며, totalDeviceSize는 조건에 맞는 전체 수다.
 */
public class AsyncResMsgDevices extends ConsoleEvent {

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
    private ArrayList<String> mDeviceList;

    public AsyncResMsgDevices( Map<String, Object> json, boolean isRead ) {
        super(json);
        // No fallback for rc: a missing value fails unboxing and a non-Integer fails the cast, so
        // the constructor throws.
        mResultCode = (Integer)mParams.get(JSON_KEY_RESULT_CODE);
        mMsgId = (String)mParams.get(JSON_KEY_MSG_ID);
        mStartIndex = intParam(JSON_KEY_START_INDEX);
        mTotalDeviceSize = intParam(JSON_KEY_TOTAL_DEVICE_SIZE);
        // Example: si 0, fds 100 and tds 340 mean ids 0 to 99 of 340 matches; three more fetches
        // of 100, 100 and 40 would cover the rest.
        mFetchDeviceSize = intParam(JSON_KEY_FETCH_DEVICE_SIZE);
        // The cast is unchecked, so non-string entries surface only when an element is read; a
        // missing dl leaves null.
        mDeviceList = (ArrayList<String>)mParams.get(JSON_KEY_DEVICE_LIST);
    }

    /**
     * A refused request carries no paging fields; they read as 0.
     */
    private int intParam(String key) {
        // Going through Number accepts either an Integer or a Long; intValue truncates a Long to
        // its low 32 bits.
        Number n = (Number)mParams.get(key);
        return (n == null) ? 0 : n.intValue();
    }

    @Override
    public String describe() {
        return "[메시지 디바이스 결과] msgId:" + mMsgId + ", 결과:" + mResultCode;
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

    public ArrayList<String> getDeviceList() {
        return mDeviceList;
    }
}

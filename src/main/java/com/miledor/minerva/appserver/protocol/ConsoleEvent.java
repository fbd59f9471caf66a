/*
 * Represents one JSON event with a command id under "cId", a source time under "st", an optional
 * index under "rIdx" and a parameter map under "pm". A received event is built from text or from
 * an already parsed map and keeps its original JSON text. An outgoing event is built from a
 * command id and assembled in mJson. toJsonString returns the kept text for received events and
 * serializes mJson otherwise, so setters called on a received event change the getters but not
 * that output.
 */
package com.miledor.minerva.appserver.protocol;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class ConsoleEvent extends Packet {
    protected int mCmdId;
    protected int mReqIdx;
    protected long mSrcTime;
    protected Map<String, Object> mParams;
    protected boolean mIsReceived = false;
    protected Map<String, Object> mJson;
    protected String mRecvJson;


    /**
     * Parses a received event; text that is not JSON throws UncheckedIOException. A missing
     * "cId" or "st" fails with a NullPointerException rather than an IOException.
     */
    public ConsoleEvent(String jsonStr) {
        try {
            mJson = mapper.readValue(jsonStr, new TypeReference<Map<String, Object>>() {});
            // The cast needs a JSON integer within int range; Jackson reads larger numbers as
            // Long, and the cast then throws ClassCastException.
            mCmdId = (Integer)mJson.get(JSON_KEY_CMD);
            Number n = (Number)mJson.get(JSON_KEY_SRC_TIME);
            mSrcTime = n.longValue();
            // Without "rIdx" the index stays 0.
            if(mJson.containsKey(JSON_KEY_REQ_IDX)){
                mReqIdx = (Integer)mJson.get(JSON_KEY_REQ_IDX);
            }
            // mParams is the same map object stored under "pm", so edits through getReqParam also
            // change mJson; an absent "pm" leaves it null.
            mParams = (Map<String, Object>)mJson.get(JSON_KEY_PARAM);
            mIsReceived = true;
            mRecvJson = jsonStr;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public ConsoleEvent(Map<String, Object> json) {
        try {
            // The caller's map itself becomes mJson. If re-serializing it fails, the error is only
            // printed and mRecvJson stays null, so toJsonString then returns null.
            mJson = json;
            mCmdId = (Integer)mJson.get(JSON_KEY_CMD);
            Number n = (Number)mJson.get(JSON_KEY_SRC_TIME);
            mSrcTime = n.longValue();
            if(mJson.containsKey(JSON_KEY_REQ_IDX)){
                mReqIdx = (Integer)mJson.get(JSON_KEY_REQ_IDX);
            }
            mParams = (Map<String, Object>)mJson.get(JSON_KEY_PARAM);
            mIsReceived = true;
            mRecvJson = mapper.writeValueAsString(json);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public ConsoleEvent(int cId) {
        mCmdId = cId;
        mParams = new LinkedHashMap<String, Object>();
        mJson = new LinkedHashMap<>();
        mSrcTime = System.currentTimeMillis();

        mJson.put(JSON_KEY_SRC_TIME, mSrcTime);
        mJson.put(JSON_KEY_CMD, mCmdId);
        // Because the live mParams map is stored here, parameters added later through getReqParam
        // appear when toJsonString serializes mJson.
        mJson.put(JSON_KEY_PARAM, mParams);
    }

    public String toJsonString() {
        String jsonStr = null;
        if (mIsReceived) {
            jsonStr = mRecvJson;
        } else {
            try {
                jsonStr = mapper.writeValueAsString(mJson);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return jsonStr;
    }

    public int getCmdId(){
        return mCmdId;
    }

    public long getSrcTime() {
        return mSrcTime;
    }

    public void setSrcTime(long srcTime){
        mJson.put(JSON_KEY_SRC_TIME, srcTime);
        mSrcTime = srcTime;
    }

    public int getReqIdx() {
        return mReqIdx;
    }

    public void setReqIdx(int reqIdx) {
        mJson.put(JSON_KEY_REQ_IDX, reqIdx);
        mReqIdx = reqIdx;
    }

    public Map<String, Object> getReqParam(){
        return mParams;
    }

    public static final String JSON_KEY_CMD = "cId";
    public static final String JSON_KEY_SRC_TIME = "st";
    public static final String JSON_KEY_REQ_IDX = "rIdx";
    public static final String JSON_KEY_PARAM = "pm";
}

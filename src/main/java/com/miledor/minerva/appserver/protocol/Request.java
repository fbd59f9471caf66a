/*
 * Models a JSON request carrying "cId", "st", an optional "rIdx" and a parameter map under "pm" in
 * three forms: parsed from text, wrapped around a parsed map, or built from a command id for
 * sending. Received requests return their original text from toJsonString. Built requests are
 * serialized from mReqJson, whose "pm" entry is the mParams map that callers fill through
 * getReqParam. The setters write both the field and the map so the two stay consistent.
 */
package com.miledor.minerva.appserver.protocol;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

public abstract class Request extends Packet {
    protected int mCmdId;
    protected int mReqIdx;
    protected long mSrcTime;
    protected HashMap<String, Object> mParams;
    protected boolean mIsReceived = false;
    protected HashMap<String, Object> mReqJson;
    protected String mRecvJson;


    /**
     * Parsing casts the result to HashMap, which holds for Jackson's default map type; text that
     * is not JSON throws UncheckedIOException.
     */
    public Request(String reqJSON) {
        try {
            mReqJson = (HashMap<String, Object>)mapper.readValue(reqJSON, new TypeReference<Map<String, Object>>() {});
            mCmdId = (Integer)mReqJson.get(JSON_KEY_CMD);
            Number n = (Number)mReqJson.get(JSON_KEY_SRC_TIME);
            mSrcTime = n.longValue();
            // Without "rIdx" the index stays 0, and Response(Request) then copies that 0 into its
            // reply.
            if(mReqJson.containsKey(JSON_KEY_REQ_IDX)){
                mReqIdx = (Integer)mReqJson.get(JSON_KEY_REQ_IDX);
            }
            // Jackson returns nested objects as LinkedHashMap, a HashMap subclass, so this cast
            // holds; an absent "pm" leaves mParams null, and getReqParam then returns null.
            mParams = (HashMap<String, Object>)mReqJson.get(JSON_KEY_PARAM);
            mIsReceived = true;
            mRecvJson = reqJSON;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Wraps the given map without copying it. A missing "cId" or "st" throws NullPointerException,
     * and a serialization failure is only printed, leaving mRecvJson null.
     */
    public Request(HashMap<String, Object> reqJSON) {
        try {
            mReqJson = reqJSON;
            mCmdId = (Integer)mReqJson.get(JSON_KEY_CMD);
            Number n = (Number)mReqJson.get(JSON_KEY_SRC_TIME);
            mSrcTime = n.longValue();
            if(mReqJson.containsKey(JSON_KEY_REQ_IDX)){
                mReqIdx = (Integer)mReqJson.get(JSON_KEY_REQ_IDX);
            }
            mParams = (HashMap<String, Object>)mReqJson.get(JSON_KEY_PARAM);
            mIsReceived = true;
            mRecvJson = mapper.writeValueAsString(reqJSON);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Request(int cId) {
        mCmdId = cId;
        mSrcTime = System.currentTimeMillis();
        mParams = new HashMap<String, Object>();
        mReqJson = new HashMap<>();

        mReqJson.put(JSON_KEY_CMD, mCmdId);
        mReqJson.put(JSON_KEY_SRC_TIME, mSrcTime);
        mReqJson.put(JSON_KEY_PARAM, mParams);
    }

    public String toJsonString() {
        String jsonStr = null;
        if (mIsReceived) {
            jsonStr = mRecvJson;
        } else {
            try {
                // HashMap.clone makes a shallow copy: the top-level entries are copied, but the
                // "pm" value is still the same mParams object.
                HashMap<String, Object> cloned = (HashMap<String, Object>)mReqJson.clone();
                jsonStr = mapper.writeValueAsString(cloned);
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
        mReqJson.put(JSON_KEY_SRC_TIME, srcTime);
        mSrcTime = srcTime;
    }

    public int getReqIdx() {
        return mReqIdx;
    }

    public void setReqIdx(int reqIdx) {
        mReqJson.put(JSON_KEY_REQ_IDX, reqIdx);
        mReqIdx = reqIdx;
    }

    public Map<String, Object> getReqParam(){
        return mParams; //param
    }

    public static final String JSON_KEY_CMD = "cId";
    public static final String JSON_KEY_SRC_TIME = "st";
    public static final String JSON_KEY_REQ_IDX = "rIdx";
    public static final String JSON_KEY_PARAM = "pm";
}

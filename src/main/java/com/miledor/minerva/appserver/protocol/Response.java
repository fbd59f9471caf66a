/*
 * Models a JSON reply holding "rc" for the result code, "syncT" for the time the reply was made,
 * and "st" and "rIdx" echoed from a request, along with "cId" and a parameter map under "pm".
 * Replies parsed from text or a map keep their original text for toJsonString. Other replies are
 * built locally, either bare with a result code or from a Request, and are serialized from
 * mResultJson. The setters write both the field and that map so the two agree.
 */
package com.miledor.minerva.appserver.protocol;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;

public abstract class Response extends Packet {
    protected int mCmdId;
    protected int mResultCode;
    protected long mSrcTime;
    protected int mReqIdx;
    protected long mSyncTime;
    protected HashMap<String, Object> mParams;
    protected boolean mIsReceived = false;
    protected HashMap<String, Object> mResultJson;
    protected String mRecvJson;


    /**
     * Uses the given map as is. "cId", "rc", "st" and "syncT" must all be present, since a missing
     * one fails with NullPointerException on unboxing or longValue; a serialization failure is
     * only printed and leaves mRecvJson null.
     */
    public Response(HashMap<String, Object> resJSON) {
        try {
            mResultJson = resJSON;
            mCmdId = (Integer)mResultJson.get(JSON_KEY_CMD);
            mResultCode= (Integer)mResultJson.get(JSON_KEY_RESULT_CODE);
            Number n = (Number)mResultJson.get(JSON_KEY_SRC_TIME);
            mSrcTime = n.longValue();
            // The sync time is read here but converted only after the index is handled, so a
            // missing "syncT" throws at that later longValue call.
            n = (Number)mResultJson.get(JSON_KEY_SYNC_TIME);
            if(mResultJson.containsKey(JSON_KEY_REQ_IDX)){
                mReqIdx = (Integer)mResultJson.get(JSON_KEY_REQ_IDX);
            }
            mSyncTime = n.longValue();
            mParams = (HashMap<String, Object>)mResultJson.get(JSON_KEY_RESULT_PARAM);
            mIsReceived = true;
            mRecvJson = mapper.writeValueAsString(resJSON);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same parsing as the map form, reading the result parameters from "pm". Text that is not
     * JSON throws UncheckedIOException.
     */
    public Response(String resJSON) {
        try {
            mResultJson = mapper.readValue(resJSON, new TypeReference<HashMap<String, Object>>() {});
            mCmdId = (Integer)mResultJson.get(JSON_KEY_CMD);
            mResultCode= (Integer)mResultJson.get(JSON_KEY_RESULT_CODE);
            Number n = (Number)mResultJson.get(JSON_KEY_SRC_TIME);
            mSrcTime = n.longValue();
            if(mResultJson.containsKey(JSON_KEY_REQ_IDX)){
                mReqIdx = (Integer)mResultJson.get(JSON_KEY_REQ_IDX);
            }
            n = (Number)mResultJson.get(JSON_KEY_SYNC_TIME);
            mSyncTime = n.longValue();
            mParams = (HashMap<String, Object>)mResultJson.get(JSON_KEY_RESULT_PARAM);
            mIsReceived = true;
            mRecvJson = resJSON;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Response() {
        this(1);
    }

    /**
     * Builds a bare reply that writes only "rc", "syncT" and "pm". "st" and "rIdx" stay 0 and
     * absent from the JSON unless setSrcTime or setReqIdx is called, and cId has no setter. The
     * no-argument form passes 1 as the result code.
     */
    public Response(int resultCode) {
        mParams = new HashMap<String, Object>();
        mResultJson = new HashMap<String, Object>();
        mResultCode = resultCode;
        mSyncTime = System.currentTimeMillis();
        mResultJson.put(JSON_KEY_RESULT_CODE, mResultCode);
        mResultJson.put(JSON_KEY_SYNC_TIME, mSyncTime);
        mResultJson.put(JSON_KEY_RESULT_PARAM, mParams);
    }

    public Response(Request req) {
        this(req, 1);
    }

    /**
     * Copies cId, st and rIdx from the request so the reply can be matched to it. For example, a
     * request with cId 5, st 1000 and no index yields a reply with "cId":5, "st":1000, "rIdx":0,
     * the given "rc", and "syncT" set to the current time.
     */
    public Response(Request req, int resultCode) {
        mParams = new HashMap<String, Object>();
        mResultJson = new HashMap<String, Object>();
        mResultCode = resultCode;
        mSyncTime = System.currentTimeMillis();
        mSrcTime = req.getSrcTime();
        mReqIdx = req.getReqIdx();
        mCmdId = req.getCmdId();
        mResultJson.put(JSON_KEY_RESULT_CODE, mResultCode);
        mResultJson.put(JSON_KEY_SYNC_TIME, mSyncTime);
        mResultJson.put(JSON_KEY_SRC_TIME, mSrcTime);
        mResultJson.put(JSON_KEY_REQ_IDX, mReqIdx);
        mResultJson.put(JSON_KEY_CMD, mCmdId);
        mResultJson.put(JSON_KEY_RESULT_PARAM, mParams);
    }

    /**
     * A received reply returns its kept text, so later setter calls are not reflected. A built
     * reply is serialized fresh on each call, and a failure yields null.
     */
    public String toJsonString() {
        String jsonStr = null;
        if (mIsReceived) {
            jsonStr = mRecvJson;
        } else {
            try {
                jsonStr = mapper.writeValueAsString(mResultJson);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return jsonStr;
    }

    public int getCmdId(){
        return mCmdId;
    }

    public int getResultCode(){
        return mResultCode;
    }

    public void setResultCode(int resultCode){
        mResultJson.put(JSON_KEY_RESULT_CODE, resultCode);
        mResultCode = resultCode;
    }

    public long getSrcTime() {
        return mSrcTime;
    }

    public void setSrcTime(long srcTime){
        mResultJson.put(JSON_KEY_SRC_TIME, srcTime);
        mSrcTime = srcTime;
    }

    public int getReqIdx() {
        return mReqIdx;
    }

    public void setReqIdx(int reqIdx) {
        mResultJson.put(JSON_KEY_REQ_IDX, reqIdx);
        mReqIdx = reqIdx;
    }

    public long getSyncTime(){
        return mSyncTime;
    }

    public void setSyncTime(long syncTime){
        mResultJson.put(JSON_KEY_SYNC_TIME, syncTime);
        mSyncTime = syncTime;
    }

    public static final String JSON_KEY_CMD = "cId";
    public static final String JSON_KEY_RESULT_CODE = "rc";
    public static final String JSON_KEY_SRC_TIME = "st";
    public static final String JSON_KEY_REQ_IDX = "rIdx";
    public static final String JSON_KEY_SYNC_TIME = "syncT";
    public static final String JSON_KEY_RESULT_PARAM = "pm";
}

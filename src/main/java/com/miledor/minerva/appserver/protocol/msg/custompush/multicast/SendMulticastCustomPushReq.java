/*
 * Request for command 552, which sends one custom push payload to a listed set of device
 * registration ids within a service and registered server. It can be built empty and filled
 * through setters, or parsed from JSON text or a map. When parsed, its fields are copied out of
 * the inherited mParams. Each setter writes mParams and its field together so the serialized
 * message matches what the getters return.
 */
package com.miledor.minerva.appserver.protocol.msg.custompush.multicast;

import com.miledor.minerva.appserver.protocol.Request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Minerva Server Protocol 요청 항목
 */
public class SendMulticastCustomPushReq extends Request {

    // 수신처 지정 관련 항목
    public static final String JSON_KEY_SERVICE_ID = "sId";
    public static final String JSON_KEY_SERVER_REG_ID = "sRId";
    public static final String JSON_KEY_DEVICE_REG_IDS = "dRIds";
    public static final String JSON_KEY_ENCRYPT_SET = "es";
    public static final String JSON_KEY_DATA = "data";

    // 내부 항목
    private String mServiceId;
    private String mServerRegId;
    /**
     * Target device registration ids; describe reads its size, so it must be set before logging.
     */
    private ArrayList<String> mDeviceRegIds;
    private int mEncryptSet;
    private Map<String, Object> mData;

    // 생성자
    public SendMulticastCustomPushReq() {
        // Outgoing request; the target list stays null until setDeviceRegIds is called.
        super(552);
    }

    // InMessage 이 객체의 인스턴스는 이 생성자를 이용해야 함
    public SendMulticastCustomPushReq( HashMap<String, Object> reqJSON, boolean isRead ) {
        // The target list is cast to ArrayList, so it works only if the parent's parsing yields
        // that list type. The encrypt value is unboxed, so a missing "es" throws
        // NullPointerException.
        super(reqJSON);
        mDeviceRegIds = (ArrayList<String>)mParams.get(JSON_KEY_DEVICE_REG_IDS);
        mServiceId = (String)mParams.get(JSON_KEY_SERVICE_ID);
        mServerRegId = (String)mParams.get(JSON_KEY_SERVER_REG_ID);
        mEncryptSet = (Integer)mParams.get(JSON_KEY_ENCRYPT_SET);
        mData = (Map<String, Object>)mParams.get(JSON_KEY_DATA);
    }

    // InMessage 이 객체의 인스턴스는 이 생성자를 이용해야 함
    public SendMulticastCustomPushReq( String reqJSON, boolean isRead ) {
        // Same extraction as the map constructor, from JSON text.
        super(reqJSON);
        mDeviceRegIds = (ArrayList<String>)mParams.get(JSON_KEY_DEVICE_REG_IDS);
        mServiceId = (String)mParams.get(JSON_KEY_SERVICE_ID);
        mServerRegId = (String)mParams.get(JSON_KEY_SERVER_REG_ID);
        mEncryptSet = (Integer)mParams.get(JSON_KEY_ENCRYPT_SET);
        mData = (Map<String, Object>)mParams.get(JSON_KEY_DATA);
    }

    /**
     * Example output: "[multicast 요청] serviceId:s1, server:r1, 1 target device". Calling size()
     * throws NullPointerException when no target list was set or parsed.
     */
    @Override
    public String describe() {
        StringBuffer strBuf = new StringBuffer();
        strBuf.append("[multicast 요청] serviceId:");
        strBuf.append(mServiceId);
        strBuf.append(", server:");
        strBuf.append(mServerRegId);
        strBuf.append(", ");
        strBuf.append(mDeviceRegIds.size());
        strBuf.append(" target device");
        return strBuf.toString();
    }

    public String getServiceId() {
        return mServiceId;
    }

    public void setServiceId(String serviceId) {
        mParams.put(JSON_KEY_SERVICE_ID, serviceId);
        this.mServiceId = serviceId;
    }

    public String getServerRegId() {
        return mServerRegId;
    }

    public void setServerRegId(String serverRegId) {
        mParams.put(JSON_KEY_SERVER_REG_ID, serverRegId);
        this.mServerRegId = serverRegId;
    }

    public ArrayList<String> getDeviceRegIds() {
        return mDeviceRegIds;
    }

    /**
     * The list object itself goes into mParams, so adding ids to it later also changes the
     * outgoing request.
     */
    public void setDeviceRegIds(ArrayList<String> deviceRegIds) {
        mParams.put(JSON_KEY_DEVICE_REG_IDS, deviceRegIds);
        this.mDeviceRegIds = deviceRegIds;
    }

    public int getEncryptSet() {
        return mEncryptSet;
    }

    public void setEncryptSet(int encrypt) {
        mParams.put(JSON_KEY_ENCRYPT_SET, encrypt);
        mEncryptSet = encrypt;
    }

    public Map<String, Object> getData() {
        return mData;
    }

    /**
     * Stores the payload map by reference under "data".
     */
    public void setData(Map<String, Object> data) {
        mParams.put(JSON_KEY_DATA, data);
        mData = data;
    }
}

/*
 * Request for command 554, which sends one custom push payload to a device group named by id
 * within a service and registered server. An outgoing request is built empty and filled through
 * setters; an incoming one is parsed from JSON text or a map, and its fields are copied from the
 * inherited mParams. Each setter writes mParams and its field together, keeping the serialized
 * message and the getters in step. The group id under "gId" is the only key that sets this apart
 * from the broadcast request.
 */
package com.miledor.minerva.appserver.protocol.msg.custompush.group;

import com.miledor.minerva.appserver.protocol.Request;

import java.util.HashMap;
import java.util.Map;

/**
 * Minerva Server Protocol 요청 항목
 */
public class SendGroupCustomPushReq extends Request {

    // 수신처 지정 관련 항목
    public static final String JSON_KEY_SERVICE_ID = "sId";
    public static final String JSON_KEY_SERVER_REG_ID = "sRId";
    public static final String JSON_KEY_DEVICE_GROUP_ID = "gId";
    public static final String JSON_KEY_ENCRYPT_SET = "es";
    public static final String JSON_KEY_DATA = "data";

    // 내부 항목
    private String mServiceId;
    private String mServerRegId;
    private String mDeviceGroupId;
    private int mEncryptSet;
    private Map<String, Object> mData;

    // 생성자
    public SendGroupCustomPushReq() {
        // Outgoing request with empty fields, to be filled through the setters before sending.
        super(554);
    }

    // InMessage 이 객체의 인스턴스는 이 생성자를 이용해야 함
    public SendGroupCustomPushReq( HashMap<String, Object> reqJSON, boolean isRead ) {
        // Fields come from mParams after the parent parses. A missing "es" makes the Integer
        // unboxing throw NullPointerException, and a non-Integer number throws ClassCastException.
        super(reqJSON);
        mServiceId = (String)mParams.get(JSON_KEY_SERVICE_ID);
        mServerRegId = (String)mParams.get(JSON_KEY_SERVER_REG_ID);
        mDeviceGroupId = (String)mParams.get(JSON_KEY_DEVICE_GROUP_ID);
        mEncryptSet = (Integer)mParams.get(JSON_KEY_ENCRYPT_SET);
        mData = (Map<String, Object>)mParams.get(JSON_KEY_DATA);
    }

    // InMessage 이 객체의 인스턴스는 이 생성자를 이용해야 함
    public SendGroupCustomPushReq( String reqJSON, boolean isRead ) {
        // Same extraction as the map constructor, starting from JSON text.
        super(reqJSON);
        mServiceId = (String)mParams.get(JSON_KEY_SERVICE_ID);
        mServerRegId = (String)mParams.get(JSON_KEY_SERVER_REG_ID);
        mDeviceGroupId = (String)mParams.get(JSON_KEY_DEVICE_GROUP_ID);
        mEncryptSet = (Integer)mParams.get(JSON_KEY_ENCRYPT_SET);
        mData = (Map<String, Object>)mParams.get(JSON_KEY_DATA);
    }

    /**
     * Log text carries only the service id; group, server and payload are not shown.
     */
    @Override
    public String describe() {
        StringBuffer strBuf = new StringBuffer();
        strBuf.append("[group message 발신] serviceId:");
        strBuf.append(mServiceId);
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

    public String getDeviceGroupId() {
        return mDeviceGroupId;
    }

    /**
     * Writing mParams keeps the group id in the outgoing message, not just in the field.
     */
    public void setDeviceGroupId(String deviceGroupId) {
        mParams.put(JSON_KEY_DEVICE_GROUP_ID, deviceGroupId);
        this.mDeviceGroupId = deviceGroupId;
    }

    public int getEncryptSet() {
        return mEncryptSet;
    }

    /**
     * The int is boxed into mParams, so a parsed copy of this request reads it back as an Integer.
     */
    public void setEncryptSet(int encrypt) {
        mParams.put(JSON_KEY_ENCRYPT_SET, encrypt);
        mEncryptSet = encrypt;
    }

    public Map<String, Object> getData() {
        return mData;
    }

    public void setData(Map<String, Object> data) {
        mParams.put(JSON_KEY_DATA, data);
        mData = data;
    }
}

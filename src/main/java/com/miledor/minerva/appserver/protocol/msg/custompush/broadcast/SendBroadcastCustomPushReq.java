/*
 * Request for command 553, which sends one custom push payload for a service and registered server
 * without naming target devices. It can be built empty and filled through setters, or parsed from
 * JSON text or a map. After parsing, the constructors copy the service id, server registration id,
 * encrypt setting and data map out of the inherited mParams. Each setter writes mParams and its
 * field together so the outgoing message and the getters agree.
 */
package com.miledor.minerva.appserver.protocol.msg.custompush.broadcast;

import com.miledor.minerva.appserver.protocol.Request;

import java.util.HashMap;
import java.util.Map;

/**
 * Minerva Server Protocol 요청 항목
 */
public class SendBroadcastCustomPushReq extends Request {

    // 수신처 지정 관련 항목
    public static final String JSON_KEY_SERVICE_ID = "sId";
    public static final String JSON_KEY_SERVER_REG_ID = "sRId";
    public static final String JSON_KEY_ENCRYPT_SET = "es";
    public static final String JSON_KEY_DATA = "data";

    // 내부 항목
    private String mServiceId;
    private String mServerRegId;
    private int mEncryptSet;
    private Map<String, Object> mData;

    // 생성자
    public SendBroadcastCustomPushReq() {
        // Outgoing request: all fields start empty and are filled through the setters.
        super(553);
    }

    // InMessage 이 객체의 인스턴스는 이 생성자를 이용해야 함
    public SendBroadcastCustomPushReq( HashMap<String, Object> reqJSON, boolean isRead ) {
        // The encrypt setting is unboxed from Integer, so a missing "es" key throws
        // NullPointerException. A number parsed as another type, such as Long, throws
        // ClassCastException.
        super(reqJSON);
        mServiceId = (String)mParams.get(JSON_KEY_SERVICE_ID);
        mServerRegId = (String)mParams.get(JSON_KEY_SERVER_REG_ID);
        mEncryptSet = (Integer)mParams.get(JSON_KEY_ENCRYPT_SET);
        mData = (Map<String, Object>)mParams.get(JSON_KEY_DATA);
    }

    // InMessage 이 객체의 인스턴스는 이 생성자를 이용해야 함
    public SendBroadcastCustomPushReq( String reqJSON, boolean isRead ) {
        // Same extraction as the map constructor, after the parent has parsed the JSON text into
        // mParams.
        super(reqJSON);
        mServiceId = (String)mParams.get(JSON_KEY_SERVICE_ID);
        mServerRegId = (String)mParams.get(JSON_KEY_SERVER_REG_ID);
        mEncryptSet = (Integer)mParams.get(JSON_KEY_ENCRYPT_SET);
        mData = (Map<String, Object>)mParams.get(JSON_KEY_DATA);
    }

    /**
     * Log text with the service id and server registration id only.
     */
    @Override
    public String describe() {
        StringBuffer strBuf = new StringBuffer();
        strBuf.append("[broadcast 요청] serviceId:");
        strBuf.append(mServiceId);
        strBuf.append(", server:");
        strBuf.append(mServerRegId);
        return strBuf.toString();
    }

    public String getServiceId() {
        return mServiceId;
    }

    public void setServiceId(String serviceId) {
        mParams.put(JSON_KEY_SERVICE_ID, serviceId);
        mServiceId = serviceId;
    }

    public String getServerRegId() {
        return mServerRegId;
    }

    public void setServerRegId(String serverRegId) {
        mParams.put(JSON_KEY_SERVER_REG_ID, serverRegId);
        mServerRegId = serverRegId;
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
     * The map itself is stored under "data", so later changes to it show up in the request.
     */
    public void setData(Map<String, Object> data) {
        mParams.put(JSON_KEY_DATA, data);
        mData = data;
    }
}

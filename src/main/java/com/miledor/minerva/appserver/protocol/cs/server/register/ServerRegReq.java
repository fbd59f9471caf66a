/*
 * Registration request with code 301; the constructor sets no parameters, so each field enters
 * only through its setter.
 */
package com.miledor.minerva.appserver.protocol.cs.server.register;

import com.miledor.minerva.appserver.protocol.Request;

/**
 * 서버 등록 요청. 게이트 서버에 보낸다.
 */
public class ServerRegReq extends Request {

    public static final String JSON_KEY_SERVICE_ID = "sId";
    public static final String JSON_KEY_REGISTER_NAME = "rn";
    public static final String JSON_KEY_TYPE = "t";
    public static final String JSON_KEY_PRIVATE_NETWORK = "pn";

    public ServerRegReq() {
        super(301);
    }

    @Override
    public String describe() {
        // Reads the service id when called, so a log line made before setServiceId shows no
        // service id.
        return "[서버 등록 요청] serviceId:" + mParams.get(JSON_KEY_SERVICE_ID);
    }

    public void setServiceId(String serviceId) {
        mParams.put(JSON_KEY_SERVICE_ID, serviceId);
    }

    public void setRegisterName(String registerName) {
        mParams.put(JSON_KEY_REGISTER_NAME, registerName);
    }

    public void setType(int type) {
        mParams.put(JSON_KEY_TYPE, type);
    }

    public void setPrivateNetwork(int privateNetwork) {
        mParams.put(JSON_KEY_PRIVATE_NETWORK, privateNetwork);
    }

    /**
     * Returns the value stored by setServiceId, read back from the same params that describe
     * reads.
     */
    public String getServiceId() {
        return (String) mParams.get(JSON_KEY_SERVICE_ID);
    }
}

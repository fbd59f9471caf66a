/*
 * Unregistration request with code 302 naming the service and the registration to drop; both ids
 * are set after construction through the setters.
 */
package com.miledor.minerva.appserver.protocol.cs.server.unregister;

import com.miledor.minerva.appserver.protocol.Request;

/**
 * 서버 등록 해제 요청. 게이트 서버에 보낸다.
 */
public class ServerUnregReq extends Request {

    public static final String JSON_KEY_SERVICE_ID = "sId";
    public static final String JSON_KEY_SERVER_REG_ID = "sRId";

    public ServerUnregReq() {
        super(302);
    }

    @Override
    public String describe() {
        // describe shows only the service id, so two unregistrations of one service log alike.
        return "[서버 등록 해제 요청] serviceId:" + mParams.get(JSON_KEY_SERVICE_ID);
    }

    public void setServiceId(String serviceId) {
        mParams.put(JSON_KEY_SERVICE_ID, serviceId);
    }

    public void setServerRegId(String serverRegId) {
        mParams.put(JSON_KEY_SERVER_REG_ID, serverRegId);
    }
}

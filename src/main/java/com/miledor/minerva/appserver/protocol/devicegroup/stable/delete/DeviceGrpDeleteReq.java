/*
 * Group deletion request with code 11804; only the service id, registration id and group id are
 * sent, with no device list.
 */
package com.miledor.minerva.appserver.protocol.devicegroup.stable.delete;

import com.miledor.minerva.appserver.protocol.Request;

/**
 * 디바이스 그룹 삭제 요청. 결과는 AsyncResDeviceGrpDeleted로 온다.
 */
public class DeviceGrpDeleteReq extends Request {

    public static final String JSON_KEY_SERVICE_ID = "sId";
    public static final String JSON_KEY_SERVER_REG_ID = "sRId";
    public static final String JSON_KEY_GROUP_ID = "gId";

    public DeviceGrpDeleteReq() {
        super(11804);
    }

    @Override
    public String describe() {
        // describe shows the service id instead of the group id, so deletions of different groups
        // log alike.
        return "[그룹 삭제 요청] serviceId:" + mParams.get(JSON_KEY_SERVICE_ID);
    }

    public void setServiceId(String serviceId) {
        mParams.put(JSON_KEY_SERVICE_ID, serviceId);
    }

    public void setServerRegId(String serverRegId) {
        mParams.put(JSON_KEY_SERVER_REG_ID, serverRegId);
    }

    public void setGrpId(String grpId) {
        mParams.put(JSON_KEY_GROUP_ID, grpId);
    }
}

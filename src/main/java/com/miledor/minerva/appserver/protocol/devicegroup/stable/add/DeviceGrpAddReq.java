/*
 * Request with code 11802 that adds devices to a group, built empty and filled through setters
 * with the service id, registration id, group id and device list.
 */
package com.miledor.minerva.appserver.protocol.devicegroup.stable.add;

import com.miledor.minerva.appserver.protocol.Request;

import java.util.ArrayList;

/**
 * 그룹에 디바이스를 추가하는 요청. 결과는 AsyncResDeviceGrpAdded로 온다.
 */
public class DeviceGrpAddReq extends Request {

    public static final String JSON_KEY_SERVICE_ID = "sId";
    public static final String JSON_KEY_SERVER_REG_ID = "sRId";
    public static final String JSON_KEY_GROUP_ID = "gId";
    public static final String JSON_KEY_DEVICE_LIST = "dl";

    public DeviceGrpAddReq() {
        super(11802);
    }

    @Override
    public String describe() {
        return "[그룹 디바이스 추가 요청] serviceId:" + mParams.get(JSON_KEY_SERVICE_ID);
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

    /**
     * The whole list goes in one request under dl, the same key the create request uses for its
     * initial members.
     */
    public void setDeviceList(ArrayList<String> deviceList) {
        mParams.put(JSON_KEY_DEVICE_LIST, deviceList);
    }
}

/*
 * Group creation request with code 11801, built empty and filled through setters. It carries a
 * name and description instead of a group id, because the id comes back in
 * AsyncResDeviceGrpCreated.
 */
package com.miledor.minerva.appserver.protocol.devicegroup.stable.create;

import com.miledor.minerva.appserver.protocol.Request;

import java.util.ArrayList;

/**
 * 디바이스 그룹 생성 요청. 결과는 AsyncResDeviceGrpCreated로 온다.
 */
public class DeviceGrpCreateReq extends Request {

    public static final String JSON_KEY_SERVICE_ID = "sId";
    public static final String JSON_KEY_SERVER_REG_ID = "sRId";
    public static final String JSON_KEY_GROUP_NAME = "gn";
    public static final String JSON_KEY_GROUP_DESC = "gd";
    public static final String JSON_KEY_DEVICE_LIST = "dl";

    public DeviceGrpCreateReq() {
        super(11801);
    }

    @Override
    public String describe() {
        return "[그룹 생성 요청] serviceId:" + mParams.get(JSON_KEY_SERVICE_ID);
    }

    public void setServiceId(String serviceId) {
        mParams.put(JSON_KEY_SERVICE_ID, serviceId);
    }

    public void setServerRegId(String serverRegId) {
        mParams.put(JSON_KEY_SERVER_REG_ID, serverRegId);
    }

    public void setGroupName(String groupName) {
        mParams.put(JSON_KEY_GROUP_NAME, groupName);
    }

    public void setGroupDesc(String groupDesc) {
        mParams.put(JSON_KEY_GROUP_DESC, groupDesc);
    }

    /**
     * dl takes the initial members as device id strings; the add request uses the same key to
     * append more later.
     */
    public void setDeviceList(ArrayList<String> deviceList) {
        mParams.put(JSON_KEY_DEVICE_LIST, deviceList);
    }
}

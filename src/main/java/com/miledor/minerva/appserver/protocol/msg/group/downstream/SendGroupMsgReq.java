/*
 * Builds the request, with type code 561, that sends one payload to a device group named by its id
 * under "gId". Each setter writes one value into mParams under a short JSON key, so keys whose
 * setter is never called are not added; describe() reports the service id.
 */
package com.miledor.minerva.appserver.protocol.msg.group.downstream;

import com.miledor.minerva.appserver.protocol.Request;

/**
 * 디바이스 그룹에 보내는 메시지 요청.
 */
public class SendGroupMsgReq extends Request {

    public static final String JSON_KEY_SERVICE_ID = "sId";
    public static final String JSON_KEY_SERVER_REG_ID = "sRId";
    public static final String JSON_KEY_DATA = "data";
    public static final String JSON_KEY_DEVICE_GROUP_ID = "gId";
    public static final String JSON_KEY_SUPPORT_MSG_Q = "smq";
    public static final String JSON_KEY_NOTI_TITLE = "nti";
    public static final String JSON_KEY_NOTI_BODY = "nb";
    public static final String JSON_KEY_NOTI_SOUND = "ns";

    public SendGroupMsgReq() {
        super(561);
    }

    @Override
    public String describe() {
        return "[group message 발신] serviceId:" + mParams.get(JSON_KEY_SERVICE_ID);
    }

    public void setServiceId(String serviceId) {
        mParams.put(JSON_KEY_SERVICE_ID, serviceId);
    }

    public void setServerRegId(String serverRegId) {
        mParams.put(JSON_KEY_SERVER_REG_ID, serverRegId);
    }

    public void setData(String data) {
        mParams.put(JSON_KEY_DATA, data);
    }

    /**
     * The group id uses key "gId", the same key the group-subtract request uses for its group.
     */
    public void setDeviceGroupId(String deviceGroupId) {
        mParams.put(JSON_KEY_DEVICE_GROUP_ID, deviceGroupId);
    }

    /**
     * Sent as a JSON number under "smq"; its values are not interpreted here.
     */
    public void setSupportMsgQ(int supportMsgQ) {
        mParams.put(JSON_KEY_SUPPORT_MSG_Q, supportMsgQ);
    }

    public void setNotiTitle(String notiTitle) {
        mParams.put(JSON_KEY_NOTI_TITLE, notiTitle);
    }

    public void setNotiBody(String notiBody) {
        mParams.put(JSON_KEY_NOTI_BODY, notiBody);
    }

    public void setNotiSound(String notiSound) {
        mParams.put(JSON_KEY_NOTI_SOUND, notiSound);
    }
}

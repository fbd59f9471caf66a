/*
 * Builds the request, with type code 502, that sends one payload to the devices whose registration
 * ids are listed under "dRIds". Each setter writes one value into mParams under a short JSON key,
 * so keys whose setter is never called are not added; the data, queue flag and notification keys
 * match those of the broadcast and group requests.
 */
package com.miledor.minerva.appserver.protocol.msg.downstream.multicast;

import com.miledor.minerva.appserver.protocol.Request;

import java.util.ArrayList;

/**
 * 지정한 디바이스들에게 보내는 메시지 요청.
 */
public class SendMulticastMsgReq extends Request {

    public static final String JSON_KEY_SERVICE_ID = "sId";
    public static final String JSON_KEY_SERVER_REG_ID = "sRId";
    public static final String JSON_KEY_DATA = "data";
    public static final String JSON_KEY_DEVICE_REG_IDS = "dRIds";
    public static final String JSON_KEY_SUPPORT_MSG_Q = "smq";
    public static final String JSON_KEY_NOTI_TITLE = "nti";
    public static final String JSON_KEY_NOTI_BODY = "nb";
    public static final String JSON_KEY_NOTI_SOUND = "ns";

    public SendMulticastMsgReq() {
        super(502);
    }

    @Override
    public String describe() {
        return "[multicast 요청] serviceId:" + mParams.get(JSON_KEY_SERVICE_ID);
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
     * The list of device registration ids is the only targeting field; this request has no group
     * id or service-wide option.
     */
    public void setDeviceRegIds(ArrayList<String> deviceRegIds) {
        mParams.put(JSON_KEY_DEVICE_REG_IDS, deviceRegIds);
    }

    /**
     * Sent as a JSON number; its values are not interpreted here.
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

/*
 * Builds the request, with type code 556, that asks for an earlier custom push to be sent again by
 * its message id. Each setter writes one value into mParams under its JSON key, and describe()
 * reports the service id.
 */
package com.miledor.minerva.appserver.protocol.msg.custompush.retry;

import com.miledor.minerva.appserver.protocol.Request;

/**
 * 이미 보낸 custom push를 메시지 id로 다시 보내는 요청.
 */
public class RetryCustomPushReq extends Request {

    public static final String JSON_KEY_SERVICE_ID = "sId";
    public static final String JSON_KEY_SERVER_REG_ID = "sRId";
    public static final String JSON_KEY_MSG_ID = "mId";
    public static final String JSON_KEY_OPTION = "opt";

    public RetryCustomPushReq() {
        super(556);
    }

    @Override
    public String describe() {
        return "[custom push 재발신 요청] serviceId:" + mParams.get(JSON_KEY_SERVICE_ID);
    }

    public void setServiceId(String serviceId) {
        mParams.put(JSON_KEY_SERVICE_ID, serviceId);
    }

    public void setServerRegId(String serverRegId) {
        mParams.put(JSON_KEY_SERVER_REG_ID, serverRegId);
    }

    public void setMsgId(String msgId) {
        mParams.put(JSON_KEY_MSG_ID, msgId);
    }

    /**
     * The option is sent as a JSON number under "opt"; its values are not interpreted here.
     */
    public void setOption(int option) {
        mParams.put(JSON_KEY_OPTION, option);
    }
}

/*
 * Builds the keep-alive console event, code 2, and sets its server registration id, service id and
 * type all in the constructor rather than through setters; describe() shows only the server id.
 */
package com.miledor.minerva.appserver.protocol.event;

import com.miledor.minerva.appserver.protocol.ConsoleEvent;

/**
 * 채널이 열려 있음을 알리는 keep-alive 이벤트.
 */
public class KeepAliveServerEvent extends ConsoleEvent {

    public static final String JSON_KEY_SERVER_REG_ID = "sRId";
    public static final String JSON_KEY_SERVICE_ID = "sId";
    public static final String JSON_KEY_TYPE = "t";

    public KeepAliveServerEvent(String serverRegId, String serviceId, int type) {
        super(2);
        mParams.put(JSON_KEY_SERVER_REG_ID, serverRegId);
        mParams.put(JSON_KEY_SERVICE_ID, serviceId);
        mParams.put(JSON_KEY_TYPE, type);
    }

    @Override
    public String describe() {
        return "[keep alive] server:" + mParams.get(JSON_KEY_SERVER_REG_ID);
    }
}

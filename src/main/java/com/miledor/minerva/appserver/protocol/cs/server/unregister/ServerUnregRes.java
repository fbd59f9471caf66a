/*
 * Wraps the unregistration reply; it adds no fields and only reports the inherited result code in
 * describe.
 */
package com.miledor.minerva.appserver.protocol.cs.server.unregister;

import com.miledor.minerva.appserver.protocol.Response;

/**
 * 게이트 서버의 등록 해제 응답.
 */
public class ServerUnregRes extends Response {

    public ServerUnregRes( String resJSON, boolean isRead ) {
        super(resJSON);
    }

    @Override
    public String describe() {
        return "[서버 등록 해제 완료] 결과:" + mResultCode;
    }
}

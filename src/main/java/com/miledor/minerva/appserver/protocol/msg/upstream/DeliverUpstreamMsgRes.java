package com.miledor.minerva.appserver.protocol.msg.upstream;

import com.miledor.minerva.appserver.protocol.Request;
import com.miledor.minerva.appserver.protocol.Response;

/**
 * upstream 메시지를 받았다는 응답. 요청의 cId, st, rIdx를 그대로 돌려준다.
 */
public class DeliverUpstreamMsgRes extends Response {

    /**
     * This class adds no fields. Everything it sends comes from the request passed in.
     */
    public DeliverUpstreamMsgRes( Request req ) {
        super(req);
    }

    @Override
    public String describe() {
        return "[upstream 메시지 수신 응답] 결과:" + mResultCode;
    }
}

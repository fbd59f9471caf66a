package com.miledor.minerva.appserver.protocol;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * 모든 프로토콜 패킷의 기반. JSON 변환에 쓰는 ObjectMapper를 공유한다.
 */
public abstract class Packet {

    /**
     * Jackson allows concurrent use of a configured ObjectMapper, so every packet shares this one.
     * Changing its configuration affects all packets.
     */
    protected static final ObjectMapper mapper = new ObjectMapper();

    /**
     * @return 로그와 결과 메시지에 쓰는 한 줄 설명
     */
    public abstract String describe();
}

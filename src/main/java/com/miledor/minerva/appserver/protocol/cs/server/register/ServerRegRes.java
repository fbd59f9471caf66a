/*
 * Carries the result of a server registration: a result code plus a registration id, name and
 * channel URL. The three values are kept both in fields and in the inherited mParams map.
 * Constructors either build an outgoing result or parse incoming JSON text or a map through the
 * parent and copy the three values out of mParams. Setters write the map and the field together,
 * so what the getters return matches what goes out in the message.
 */
package com.miledor.minerva.appserver.protocol.cs.server.register;

import com.miledor.minerva.appserver.protocol.Request;
import com.miledor.minerva.appserver.protocol.Response;

import java.util.HashMap;

public class ServerRegRes extends Response {

    // 결과 메시지 관련 항목
    public static final String JSON_KEY_RESULT_SERVER_REG_ID = "sRId";
    public static final String JSON_KEY_RESULT_SERVER_REG_NAME = "rn";
    public static final String JSON_KEY_RESULT_CHANNEL_URL = "cu"; // 애플리케이션 서버 접속을 위한 URL

    // 결과 메시지 항목
    private String mServerRegId;
    private String mServerRegName;
    private String mChannelUrl;


    /**
     * Builds a new result for command 301 and writes that id into the result JSON under
     * JSON_KEY_CMD, so the serialized result names its command.
     */
    public ServerRegRes( int resultCode ) {
        super(resultCode);
        mCmdId = 301;
        mResultJson.put( JSON_KEY_CMD, mCmdId );
    }

    /**
     * Builds a result tied to a request; unlike the other constructor, it sets no command id of
     * its own.
     */
    public ServerRegRes( Request req, int resultCode ) {
        super(req, resultCode);
    }

    /**
     * Reads the three values from the parsed params; a missing key leaves its field null, and a
     * non-string value throws ClassCastException.
     */
    public ServerRegRes( String resJSON, boolean isRead ) {
        super(resJSON);
        mServerRegId = (String)mParams.get(JSON_KEY_RESULT_SERVER_REG_ID);
        mServerRegName = (String)mParams.get(JSON_KEY_RESULT_SERVER_REG_NAME);
        mChannelUrl = (String)mParams.get(JSON_KEY_RESULT_CHANNEL_URL);
    }

    public ServerRegRes( HashMap<String, Object> resJSON, boolean isRead ) {
        super(resJSON);
        mServerRegId = (String)mParams.get(JSON_KEY_RESULT_SERVER_REG_ID);
        mServerRegName = (String)mParams.get(JSON_KEY_RESULT_SERVER_REG_NAME);
        mChannelUrl = (String)mParams.get(JSON_KEY_RESULT_CHANNEL_URL);
    }

    /**
     * Shows only the registration id and the result code; name and channel URL are left out.
     */
    @Override
    public String describe() {
        StringBuffer strBuf = new StringBuffer();
        strBuf.append("[서버 등록 요청 완료] 서버:");
        strBuf.append(mServerRegId);
        strBuf.append(", 결과:");
        strBuf.append(mResultCode);
        return strBuf.toString();
    }

    public String getServerRegId() {
        return mServerRegId;
    }

    /**
     * The map is written as well as the field, so the value is carried in the serialized message.
     */
    public void setServerRegId(String serverRegId) {
        mParams.put( JSON_KEY_RESULT_SERVER_REG_ID, serverRegId );
        this.mServerRegId = serverRegId;
    }

    public String getServerRegName() {
        return mServerRegName;
    }

    public void setServerRegName(String serverRegName) {
        mParams.put(JSON_KEY_RESULT_SERVER_REG_NAME, serverRegName);
        this.mServerRegName = serverRegName;
    }

    public String getChannelUrl() {
        return mChannelUrl;
    }

    public void setChannelUrl(String channelUrl) {
        mParams.put(JSON_KEY_RESULT_CHANNEL_URL, channelUrl);
        this.mChannelUrl = channelUrl;
    }
}

/*
 * Holds the gate server registration in one process-wide map and mirrors it as JSON to
 * data/app_server.dat. The single instance reads the file once when the class initializes, and
 * each setter goes through put, which changes the map and rewrites the whole file. Public
 * accessors are synchronized on the instance, so a set and its file write finish before another
 * accessor runs.
 */
package com.miledor.minerva.appserver.data;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.miledor.minerva.appserver.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 게이트 서버 등록 정보를 보관한다. 값이 바뀔 때마다 data/app_server.dat에 저장하고, 생성될 때
 * 다시 읽으므로 재시작 후 initAppServer()가 저장된 등록으로 채널을 연결할 수 있다.
 */
public class DataManager {
	private static final String TAG = "DataManager";

	public static final String PROPERTY_FILE = "app_server.dat";

	/**
	 * These short keys are the field names inside the saved file; changing one leaves values saved
	 * under the old key unread.
	 */
	public static final String JSON_KEY_GATE_SERVER_URL = "gu";
	public static final String JSON_KEY_SERVICE_ID = "sId";
	public static final String JSON_KEY_SERVER_REG_ID = "sRId";
	public static final String JSON_KEY_CHANNEL_URL = "cu";
	public static final String JSON_KEY_KEEP_ALIVE = "ka";

	/**
	 * Created eagerly, so the file is read when the class is first used.
	 */
	private static DataManager instance = new DataManager();

	private ObjectMapper mMapper = new ObjectMapper();
	private Map<String, Object> mJsonPrp = new LinkedHashMap<String, Object>();

	public static DataManager getInstance() {
		return instance;
	}

	private DataManager() {
		load();
	}

	public synchronized String getGateServerUrl() {
		return (String) mJsonPrp.get(JSON_KEY_GATE_SERVER_URL);
	}

	public synchronized void setGateServerUrl(String gateServerUrl) {
		put(JSON_KEY_GATE_SERVER_URL, gateServerUrl);
	}

	public synchronized String getServiceId() {
		return (String) mJsonPrp.get(JSON_KEY_SERVICE_ID);
	}

	public synchronized void setServiceId(String serviceId) {
		put(JSON_KEY_SERVICE_ID, serviceId);
	}

	public synchronized String getAppServerRegId() {
		return (String) mJsonPrp.get(JSON_KEY_SERVER_REG_ID);
	}

	public synchronized void setAppServerRegId(String appServerRegId) {
		put(JSON_KEY_SERVER_REG_ID, appServerRegId);
	}

	/**
	 * @return 등록 후 받은 채널 URL. 등록되지 않았으면 null
	 */
	public synchronized String getChannelUrl() {
		return (String) mJsonPrp.get(JSON_KEY_CHANNEL_URL);
	}

	public synchronized void setChannelUrl(String channelUrl) {
		put(JSON_KEY_CHANNEL_URL, channelUrl);
	}

	public synchronized void setKeepAliveInterval(int keepAliveInterval) {
		put(JSON_KEY_KEEP_ALIVE, keepAliveInterval);
	}

	/**
	 * The file is rewritten on every change, so three setter calls mean three full writes; the map
	 * keeps the new value even if the write fails.
	 */
	private void put(String key, Object value) {
		mJsonPrp.put(key, value);
		save();
	}

	/**
	 * With no file, or if reading fails, the map stays empty and every getter returns null.
	 */
	private void load() {
		File propertyFile = new File("data", PROPERTY_FILE);
		if (propertyFile.exists()) {
			try {
				mJsonPrp = mMapper.readValue(propertyFile, new TypeReference<Map<String, Object>>() {});
			} catch (IOException e) {
				Logger.error(TAG, "load failed: " + e);
			}
		}
	}

	private void save() {
		File dir = new File("data");
		dir.mkdir();
		try {
			mMapper.writeValue(new File(dir, PROPERTY_FILE), mJsonPrp);
		} catch (IOException e) {
			Logger.error(TAG, "save failed: " + e);
		}
	}
}

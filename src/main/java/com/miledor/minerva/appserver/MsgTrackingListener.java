/*
 * Callback set for tracking results: stats per message, one message's device list or per-device
 * detail with paging counters, and batch forms that carry several messages in one list of maps.
 */
package com.miledor.minerva.appserver;

import java.util.ArrayList;
import java.util.Map;

/**
 * 메시지 tracking 요청의 비동기 결과를 받는다.
 */
public interface MsgTrackingListener {

	void onMsgStatsTrackingResult(int resultCode, String resultMsg,
			ArrayList<Map<String, Object>> msgStats, String requestId);

	/**
	 * startIndex, totalDeviceSize and fetchDeviceSize share their names and meaning with the
	 * getters of AsyncResMsgDevices and AsyncResMsgDetail.
	 */
	void onMsgDevicesTrackingResult(int resultCode, String resultMsg,
			String msgId, int startIndex, int totalDeviceSize,
			int fetchDeviceSize, ArrayList<String> deviceList, String requestId);

	void onMsgDeviceDetailTrackingResult(int resultCode, String resultMsg,
			String msgId, int startIndex, int totalDeviceSize,
			int fetchDeviceSize, ArrayList<Map<String, Object>> msgDetail, String requestId);

	void onBatchMsgDevicesTrackingResult(int resultCode, String resultMsg,
			ArrayList<Map<String, Object>> msgs, String requestId);

	void onBatchMsgDeviceDetailTrackingResult(int resultCode, String resultMsg,
			ArrayList<Map<String, Object>> msgs, String requestId);
}

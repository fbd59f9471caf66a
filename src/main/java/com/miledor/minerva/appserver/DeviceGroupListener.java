/*
 * Callback set for device group operations: create, add, subtract and delete each report a result
 * code, message, group id and request id.
 */
package com.miledor.minerva.appserver;

/**
 * 디바이스 그룹 요청의 비동기 결과를 받는다.
 */
public interface DeviceGroupListener {

	void onCreateDeviceGroupResult(int resultCode, String resultMsg, String groupId, String requestId);

	void onAddDeviceGroupResult(int resultCode, String resultMsg, String groupId, String requestId);

	void onSubtractDeviceGroupResult(int resultCode, String resultMsg, String groupId, String requestId);

	void onDeleteDeviceGroupResult(int resultCode, String resultMsg, String groupId, String requestId);
}

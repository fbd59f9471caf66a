package com.miledor.minerva.appserver;

/**
 * 게이트 서버 등록/해제 결과를 받는다. requestId는 registerAppServer/unregisterAppServer가
 * 리턴한 값이다.
 */
public interface AppServerRegisterResultListener {

	/**
	 * serverRegId is given only here; later requests that send sRId need it.
	 */
	void onRegisterResult(int resultCode, String resultMsg, String serverRegId, String requestId);

	/**
	 * Unlike onRegisterResult, this callback carries no server registration id.
	 */
	void onUnregisterResult(int resultCode, String resultMsg, String requestId);
}

package com.miledor.minerva.appserver;

import java.nio.file.Path;

/**
 * 파일 업로드/다운로드 결과를 받는다. uploadFile/downloadFile은 요청 id를 메시지에 싣지 않으므로
 * 파일 id와 경로로 요청을 구분한다.
 */
public interface FileStorageListener {

	/**
	 * Two uploads of the same file id and path cannot be told apart by these arguments.
	 */
	void onUploadFileResult(int resultCode, String resultMsg, String fileId, Path filePath);

	void onDownloadFileResult(int resultCode, String resultMsg, String fileId, Path filePath);
}

/*
 * Runs one background thread that takes storage messages from its queue one at a time and performs
 * each as a blocking HTTP call, so a transfer waits for the previous one. Both paths turn status
 * 200 into result code 1, keep any other status as is, and report to the file storage listener
 * when one is set.
 */
package com.miledor.minerva.appserver.storagehandler;

import com.miledor.minerva.appserver.FileStorageListener;
import com.miledor.minerva.appserver.data.DataManager;
import com.miledor.minerva.appserver.storagehandler.StorageMsgQueue.StorageMessage;
import com.miledor.minerva.appserver.util.Logger;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * 파일 저장소 스레드. 업로드(1)와 다운로드(2)를 게이트 서버와 같은 서버의 /storage로 보내고 결과를
 * FileStorageListener에 알린다. 서버가 거절하면 그 HTTP 상태 코드가, 파일이나 연결 오류이면
 * RESULT_IO_ERROR가 결과 코드가 된다.
 */
public class StorageHandler extends Thread {
	private static final String TAG = "StorageHandler";

	public static final int RESULT_IO_ERROR = -1;

	private static StorageHandler instance = null;

	private StorageMsgQueue mMsgQueue = new StorageMsgQueue();
	private HttpClient mHttpClient = HttpClient.newHttpClient();
	private FileStorageListener mFileStorageListener = null;

	public static synchronized StorageHandler getInstance() {
		if (instance == null) {
			instance = new StorageHandler();
			instance.start();
		}
		return instance;
	}

	private StorageHandler() {
		super(TAG);
	}

	public StorageMsgQueue getMessageQueue() {
		return mMsgQueue;
	}

	public void setFileStorageListener(FileStorageListener listener) {
		mFileStorageListener = listener;
	}

	public void clearFileStorageListener() {
		mFileStorageListener = null;
	}

	@Override
	public void run() {
		while (true) {
			try {
				handleMsg(mMsgQueue.getMessage());
			} catch (InterruptedException e) {
				break;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void handleMsg(StorageMessage msg) throws InterruptedException {
		Logger.debug(TAG, "handleMsg type=" + msg.mMsgType);

		if (msg.mMsgType == 1) {
			upload((Path) msg.mArgv[0]);
		} else if (msg.mMsgType == 2) {
			// Any other type is ignored; mArgv must hold the types cast here.
			download((String) msg.mArgv[0], (Path) msg.mArgv[1]);
		}
	}

	private void upload(Path filePath) throws InterruptedException {
		int resultCode;
		String resultMsg;
		String fileId = null;
		try {
			// An empty id gives the base URL ending in /storage/, which the file is POSTed to.
			HttpRequest httpReq = HttpRequest.newBuilder(storageUri(""))
					.POST(HttpRequest.BodyPublishers.ofFile(filePath))
					.build();
			// BodyPublishers.ofFile throws FileNotFoundException, an IOException, for a missing
			// file, so that case reports RESULT_IO_ERROR.
			HttpResponse<String> res = mHttpClient.send(httpReq, HttpResponse.BodyHandlers.ofString());
			resultCode = resultCode(res.statusCode());
			resultMsg = "upload " + res.statusCode();
			if (resultCode == 1) {
				// The body becomes the file id only on status 200; otherwise the listener gets a
				// null id.
				fileId = res.body();
			}
		} catch (IOException e) {
			resultCode = RESULT_IO_ERROR;
			resultMsg = e.toString();
		}

		FileStorageListener listener = mFileStorageListener;
		if (listener != null) {
			listener.onUploadFileResult(resultCode, resultMsg, fileId, filePath);
		}
	}

	private void download(String fileId, Path filePath) throws InterruptedException {
		int resultCode;
		String resultMsg;
		try {
			// The id is URL-encoded in UTF-8, so a slash or space stays within one path segment,
			// e.g. "a b/c" becomes "a+b%2Fc".
			HttpRequest httpReq = HttpRequest.newBuilder(
					storageUri(URLEncoder.encode(fileId, StandardCharsets.UTF_8))).GET().build();
			HttpResponse<byte[]> res = mHttpClient.send(httpReq, HttpResponse.BodyHandlers.ofByteArray());
			resultCode = resultCode(res.statusCode());
			resultMsg = "download " + res.statusCode();
			if (resultCode == 1) {
				// A write failure is an IOException, so the result becomes RESULT_IO_ERROR even
				// though the server answered 200.
				Files.write(filePath, res.body());
			}
		} catch (IOException e) {
			resultCode = RESULT_IO_ERROR;
			resultMsg = e.toString();
		}

		FileStorageListener listener = mFileStorageListener;
		if (listener != null) {
			listener.onDownloadFileResult(resultCode, resultMsg, fileId, filePath);
		}
	}

	private URI storageUri(String fileId) {
		return URI.create("http://" + DataManager.getInstance().getGateServerUrl() + "/storage/" + fileId);
	}

	/**
	 * For example, 200 gives 1 and 404 stays 404; no HTTP status is 1 or -1, so success and
	 * RESULT_IO_ERROR never collide with a passed-through status.
	 */
	private int resultCode(int httpStatus) {
		return (httpStatus == 200) ? 1 : httpStatus;
	}
}

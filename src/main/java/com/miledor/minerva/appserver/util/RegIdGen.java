package com.miledor.minerva.appserver.util;

import com.miledor.minerva.appserver.protocol.Request;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request id generator. The id stamped on a request as "rIdx" is echoed by the server, so the
 * listeners get the same id that the AppServerManager call returned.
 */
public class RegIdGen {

	private static final AtomicInteger sReqIdx = new AtomicInteger();

	public static String setRequestId(Request req) {
		// incrementAndGet keeps ids unique across threads. The first id is 1, and after
		// Integer.MAX_VALUE the next one wraps to a negative number.
		int reqIdx = sReqIdx.incrementAndGet();
		req.setReqIdx(reqIdx);
		return String.valueOf(reqIdx);
	}

	public static String generateUniqueId() {
		return UUID.randomUUID().toString();
	}
}

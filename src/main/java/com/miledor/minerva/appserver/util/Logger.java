package com.miledor.minerva.appserver.util;

/**
 * 라이브러리 로그 출력. debug와 test는 stdout, error는 stderr로 출력한다.
 */
public class Logger {

	public static void debug(String tag, String msg) {
		System.out.println("[D] " + tag + ": " + msg);
	}

	/**
	 * Uses a separate stream from debug and test, so the two kinds of line may interleave out of
	 * order.
	 */
	public static void error(String tag, String msg) {
		System.err.println("[E] " + tag + ": " + msg);
	}

	public static void test(String tag, String msg) {
		System.out.println("[T] " + tag + ": " + msg);
	}
}

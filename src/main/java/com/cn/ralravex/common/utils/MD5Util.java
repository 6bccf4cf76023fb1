package com.cn.ralravex.common.utils;

public final class MD5Util {

	/**
	 * @param source
	 * @param letterCase 0表示大写，1表示小写
	 * @return
	 */
	public native static String uaencrypt(String source, int letterCase);

	static {
		
		// Runs once when the class loads. If the library is missing, loading fails with
		// UnsatisfiedLinkError.
		System.loadLibrary("queclinkmd5");
	}
}

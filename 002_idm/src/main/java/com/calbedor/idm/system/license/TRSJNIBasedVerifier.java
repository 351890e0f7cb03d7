/*
 * Tries once, at class load, to load a native library and keeps any failure. The constructor and
 * getSign both rethrow that failure as KeyException, so nativeGetSign is called only after a
 * successful load.
 */
package com.calbedor.idm.system.license;

import com.calbedor.crypt.KeyException;
import com.calbedor.dev4.license.IKeyVerifier;

/**
 * 基于JNI本地库的注册码验证器. 本地库加载失败时, 创建实例和取签名都抛出KeyException.
 */
public class TRSJNIBasedVerifier implements IKeyVerifier {
	private static final String LIB_NAME = "idsv3key";
	private static Throwable loadError;

	static {
		// Throwable is caught because a load failure raises an Error such as UnsatisfiedLinkError,
		// which catching Exception would miss.
		try {
			System.loadLibrary(LIB_NAME);
		} catch (Throwable e) {
			loadError = e;
		}
	}

	public TRSJNIBasedVerifier() throws KeyException {
		checkLoaded();
	}

	/**
	 * 本机签名, 用于生成示例key
	 */
	public static String getSign() throws KeyException {
		checkLoaded();
		return nativeGetSign();
	}

	private static void checkLoaded() throws KeyException {
		if (loadError != null)
			throw new KeyException("fail to load native library [" + LIB_NAME + "]: " + loadError);
	}

	private static native String nativeGetSign();
}

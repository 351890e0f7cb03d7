/*
 * Routes every put and putAll made during loading through one hook that decrypts or records the
 * listed keys; after setInitialized(true), puts are stored unchanged.
 */
package com.calbedor.idm.system;

import com.calbedor.idm.security.encrypt.ReversibleEncryptUtil;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * 可在配置文件中加密保存指定项的属性集. 加载期间(setInitialized(true)之前), 指定项若以密文
 * ({@link #ENCRYPTED_PREFIX}开头)给出则解密后保存; 若以明文给出则原样保存, 并把其密文记入
 * {@link #getModifiedProperties()}, 以便写回配置文件. 内存中的值总是明文.
 */
public class EncryptedProperties extends Properties {
	private static final long serialVersionUID = 1L;

	public static final String ENCRYPTED_PREFIX = "{enc}";

	private final List<String> encryptedNames;

	private final Properties modifiedProperties = new Properties();

	private boolean initialized = false;

	public EncryptedProperties(String[] encryptedNames) {
		this.encryptedNames = Arrays.asList(encryptedNames);
	}

	@Override
	public synchronized Object put(Object key, Object value) {
		// Only String values of listed keys are touched, and only before initialization. After
		// that a listed key keeps whatever is put, even a prefixed string.
		if (!initialized && encryptedNames.contains(key) && value instanceof String) {
			String str = (String) value;
			if (str.startsWith(ENCRYPTED_PREFIX)) {
				// The prefix is stripped before decrypting; e.g. "{enc}ABCD" decrypts "ABCD".
				value = ReversibleEncryptUtil.decrypt(str.substring(ENCRYPTED_PREFIX.length()));
			} else {
				modifiedProperties.put(key, ENCRYPTED_PREFIX + ReversibleEncryptUtil.encrypt(str));
			}
		}
		return super.put(key, value);
	}

	@Override
	public synchronized void putAll(Map<?, ?> t) {
		// Goes through put so values loaded via putAll get the same handling.
		for (Iterator<? extends Map.Entry<?, ?>> iter = t.entrySet().iterator(); iter.hasNext();) {
			Map.Entry<?, ?> entry = iter.next();
			put(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * 加载期间以明文给出的加密项, 值为其密文(含前缀)
	 */
	public Properties getModifiedProperties() {
		return modifiedProperties;
	}

	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}
}

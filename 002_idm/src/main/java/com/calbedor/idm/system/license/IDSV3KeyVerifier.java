package com.calbedor.idm.system.license;

import com.calbedor.dev4.license.IKeyVerifier;

/**
 * 纯Java的V3注册码验证器, 在JNI验证器不可用时作为主验证器注册
 */
public class IDSV3KeyVerifier implements IKeyVerifier {
}

package com.calbedor.idm.data.bo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class AccountMappingTest {

	@Test
	public void proxyPasswordIsStoredReversiblyEncrypted() {
		AccountMapping mapping = new AccountMapping();
		mapping.setProxyLoginPasswordValueAndEncrypt("s3cret密码");
		assertFalse("s3cret密码".equals(mapping.getProxyLoginPasswordValue()));
		assertEquals("s3cret密码", mapping.getProxyLoginPasswordValueAndDecrypt());
	}
}

package com.calbedor.idm.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class IdMExceptionTest {

	@Test
	public void keepsTheGivenCodeElseUnknown() {
		assertEquals(1020, new IdMException(1020, "m").getErrCode());
		assertEquals(-101, new ClientTransferException(-101, "m").getErrCode());
		assertEquals(10, new IdMException(10, "m", new RuntimeException()).getErrCode());
		assertEquals(ErrCode.UNKNOWN, new IdMException("m").getErrCode());
	}

	@Test
	public void contextInfoOnlyFromItsConstructorAndCauseIsKept() {
		RuntimeException cause = new RuntimeException("inner");
		IdMException withCtx = new IdMException("m", "ctx", cause);
		assertEquals("ctx", withCtx.getErrCtxInfo());
		assertSame(cause, withCtx.getCause());
		assertNull(new IdMException(1020, "m", cause).getErrCtxInfo());
	}
}

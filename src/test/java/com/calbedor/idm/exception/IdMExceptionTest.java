package com.calbedor.idm.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class IdMExceptionTest {

	@Test
	public void keepsOnlyCodesAboveUnknownUpToMax() {
		assertEquals(1020, new IdMException(1020, "m").getErrCode());
		assertEquals(ErrCode.MAX, new IdMException(ErrCode.MAX, "m").getErrCode());
		assertEquals(ErrCode.UNKNOWN, new IdMException(500, "m").getErrCode());
		assertEquals(ErrCode.UNKNOWN, new IdMException(10000, "m", new RuntimeException()).getErrCode());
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

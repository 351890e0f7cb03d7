/*
 * Declares two long getters: a register total and a failed-register total.
 */
package com.calbedor.idm.ui.impl;

public abstract interface StandardRegisterServiceMBean{
	public long getTotalRegisterUsers();
	
	public long getTotalFailedRegisterUsers();
}

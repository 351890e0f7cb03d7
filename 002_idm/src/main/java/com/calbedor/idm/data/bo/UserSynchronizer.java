package com.calbedor.idm.data.bo;

/**
 * 同步机制
 */
public class UserSynchronizer extends ObjectSynchronizer {
	
}

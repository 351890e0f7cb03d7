/*
 * Declares the group synchronizer, adding nothing to ObjectSynchronizer and inheriting all of its
 * behaviour.
 */
package com.calbedor.idm.data.bo;

public class GroupSynchronizer extends ObjectSynchronizer {
}

/*
 * Lets an object decide whether it accepts a notification, given the objects that reject it.
 */
package com.calbedor.idm.common;

public interface INotificationObject {

	public boolean allowNotification(INotificationObject[] rejectNotificationObjects);
}

/*
 * Lets an object expose and set its display order, plus a separate actual order.
 */
package com.calbedor.idm.data.bo;

public interface IDisplayOrderObject {
	public int getDisplayOrder();

	public void setDisplayOrder(int displayOrder);

	public void setActualOrder(int displayOrder);
}

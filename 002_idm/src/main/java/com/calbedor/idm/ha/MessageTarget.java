/*
 * Read-only holder for one JGroups member Address.
 */
package com.calbedor.idm.ha;

import org.jgroups.Address;

public class MessageTarget
{
	private Address address;
	
	public MessageTarget(Address address)
	{
		this.address = address;
	}

	public Address getAddress()
	{
		return address;
	}
	
}

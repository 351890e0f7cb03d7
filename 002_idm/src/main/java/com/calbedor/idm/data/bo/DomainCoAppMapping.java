/*
 * Links a domain to a coApp by name and by id, and identifies the link by the two names alone.
 */
package com.calbedor.idm.data.bo;

import java.io.Serializable;

public class DomainCoAppMapping implements Serializable{
	// Fields  
	private static final long serialVersionUID = -5131514598173945098L;	    

	/**
	 * The names are the identity fields; the ids are carried but never compared.
	 */
	private String domainName;
	private String coAppName;
	private int domainId;
	private int coAppId;
	
	public int getDomainId() {
		return domainId;
	}
	public void setDomainId(int domainId) {
		this.domainId = domainId;
	}

	public int getCoAppId() {
		return coAppId;
	}
	public void setCoAppId(int coAppId) {
		this.coAppId = coAppId;
	}

	public String getDomainName() {
		return domainName;
	}
	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}
	
	public String getCoAppName() {
		return coAppName;
	}
	public void setCoAppName(String coAppName) {
		this.coAppName = coAppName;
	}
	/**
	 * Hashes coAppName, then domainName, with null counting as 0; domainId and coAppId are
	 * ignored, as in equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((coAppName == null) ? 0 : coAppName.hashCode());
		result = prime * result
				+ ((domainName == null) ? 0 : domainName.hashCode());
		return result;
	}
	/**
	 * Because of the getClass comparison, a subclass instance never equals a plain
	 * DomainCoAppMapping. Each name is compared null-safely: null matches only null.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final DomainCoAppMapping other = (DomainCoAppMapping) obj;
		if (this.coAppName == null) {
			if (other.coAppName != null)
				return false;
		} else if (!this.coAppName.equals(other.coAppName))
			return false;
		if (this.domainName == null) {
			if (other.domainName != null)
				return false;
		} else if (!this.domainName.equals(other.domainName))
			return false;
		return true;
	}
	
	
}

/*
 * Builds the multi-valued objectClass attribute for four kinds of LDAP entry: plain users,
 * organizational units, groups and idsUser users. Each call returns a new BasicAttribute, so
 * callers can put it into their own attribute set without sharing one instance.
 */
package com.calbedor.idm.data.access.ldap;

import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;

public class LdapMapping {

	static Attribute createUserObjectClassAttr() {
		BasicAttribute objectClassAttr = new BasicAttribute("objectClass");
		objectClassAttr.add("inetOrgPerson");
		objectClassAttr.add("organizationalPerson");
		objectClassAttr.add("person");
		objectClassAttr.add("top");
		return objectClassAttr;

	}

	static Attribute createOuObjectClassAttr() {
		BasicAttribute objectClassAttr = new BasicAttribute("objectClass");
		objectClassAttr.add("organizationalUnit");
		objectClassAttr.add("top");
		return objectClassAttr;
	}

	/**
	 * Lists the same classes that GroupAccessor.getObjectClassAttributeNames returns.
	 */
	static Attribute createIDSGroupObjectClassAttr() {
		BasicAttribute objectClassAttr = new BasicAttribute("objectClass");
		objectClassAttr.add("idsGroup");
		objectClassAttr.add("organizationalUnit");
		objectClassAttr.add("top");
		return objectClassAttr;
	}

	static Attribute createIDSUserObjectClassAttr() {
		BasicAttribute objectClassAttr = new BasicAttribute("objectClass");
		objectClassAttr.add("idsUser");
		objectClassAttr.add("inetOrgPerson");
		objectClassAttr.add("organizationalPerson");
		objectClassAttr.add("person");
		objectClassAttr.add("top");
		return objectClassAttr;
	}
}

/*
 * Pushes identity-management sync jobs for users and groups into Active Directory over SSL LDAP,
 * building on the inherited LDAPSynchronizer helpers (populateConfig, parseObjectDN, tryConnect,
 * transferProperties). validate and synchronize both require sslTrustStore and sslTrustPassword in
 * the connection map, and both write them into JVM-wide javax.net.ssl system properties before
 * connecting. synchronize derives the target DN from the job and builds an attribute map through
 * getADUser, transferProperties and the userAccountControl helpers. It then dispatches on the
 * job's operation to an ObjectAccessorHelper save, update, rename or remove. The nested ADUser
 * bean carries values from getADUser to transferProperties.
 */
package com.calbedor.idm.model.sync.synchronizer;

import com.calbedor.idm.data.access.ldap.ObjectAccessorHelper;
import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.data.bo.SynchronizedJob;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.sync.ConnectionInfo;
import com.calbedor.idm.model.sync.SynchronizerException;
import com.calbedor.idm.model.usersource.UserCreator;
import com.calbedor.idm.util.MapUtil;
import com.calbedor.idm.util.StringHelper;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/** 功能描述[想要完成的目标]: 同步器
 */
public class ADSynchronizer extends LDAPSynchronizer {
	private static final Logger logger = Logger.getLogger(ADSynchronizer.class);

	/**
	 * Checks that the connection settings reach the directory over SSL and returns whatever the
	 * inherited tryConnect reports. It first throws SynchronizerException if the trust store path
	 * or its password is missing or blank. The arguments "ssl", "true" and "follow" match the
	 * protocol, pooling and referral entries that synchronize adds to its config, so validate
	 * tests the same connection mode.
	 */
	@SuppressWarnings("unused")
	@Override
	public boolean validate(Map connections) throws SynchronizerException {
		boolean connectResult = false;
		String ldapUrl = (String) connections.get("url");
		String userDN = (String) connections.get("userName");
		String pwd = (String) connections.get("password");
		String ldapDriver = (String) connections.get("provider");
		// 设置SSL连接所需的证书库
		String sslTrustStore = StringHelper.avoidNull((String) connections.get("sslTrustStore"));
		// trim() runs on the avoidNull result, so an absent key and a value of only spaces are
		// both rejected.
		if (sslTrustStore.trim().length() == 0)
			throw new SynchronizerException("未设置sslTrustStore");
		String sslTrustPassword = StringHelper.avoidNull((String) connections.get("sslTrustPassword"));
		if (sslTrustPassword.trim().length() == 0)
			throw new SynchronizerException("未设置sslTrustPassword");
		// System properties are process-wide, so every later SSL connection in this JVM uses this
		// JKS file. The same file and password serve as both trust store and key store.
		System.setProperty("javax.net.ssl.trustStoreType", "jks");
		System.setProperty("javax.net.ssl.trustStore", sslTrustStore);
		System.setProperty("javax.net.ssl.trustStorePassword", sslTrustPassword);
		System.setProperty("javax.net.ssl.keyStoreType", "jks");
		System.setProperty("javax.net.ssl.keyStore", sslTrustStore);
		System.setProperty("javax.net.ssl.keyStorePassword", sslTrustPassword);
		// With no provider configured, the standard JDK LDAP context factory is used; any other
		// value is passed through as the factory class name.
		if (StringHelper.isEmpty(ldapDriver))
			connectResult = tryConnect(ldapUrl, userDN, pwd, "com.sun.jndi.ldap.LdapCtxFactory", "ssl", "true", "follow");
		else
			connectResult = tryConnect(ldapUrl, userDN, pwd, ldapDriver, "ssl", "true", "follow");
		return connectResult;
	}// validate

	/**
	 * Applies one job to Active Directory. A null job or connections fails fast with
	 * IllegalArgumentException, and missing settings raise SynchronizerException. Any IdMException
	 * from the helper is logged and rewrapped as SynchronizerException with the same message. Each
	 * operation group ends after its own directory calls, so one job never mixes create, update
	 * and delete writes.
	 */
	@Override
	public void synchronize(SynchronizedJob job, ConnectionInfo connections) throws SynchronizerException {
		if (job == null)
			throw new IllegalArgumentException("synchronizedUser is null");
		if (connections == null)
			throw new IllegalArgumentException("connections is null");
		// The Properties returned by populateConfig receive the SSL, pooling and referral entries
		// below before they are handed to ObjectAccessorHelper.
		Properties cfgProps = populateConfig(connections);
		// 设置连接安全认证。用于AD同步（使用了SSL安全认证）
		String sslTrustStore = StringHelper.avoidNull((String) connections.get("sslTrustStore"));
		if (sslTrustStore.trim().length() == 0)
			throw new SynchronizerException("未设置sslTrustStore");
		String sslTrustPassword = StringHelper.avoidNull((String) connections.get("sslTrustPassword"));
		if (sslTrustPassword.trim().length() == 0)
			throw new SynchronizerException("未设置sslTrustPassword");
		// Same JVM-wide store setup as in validate. It runs before ObjectAccessorHelper is
		// created, so any SSL connection made through the helper sees these settings.
		System.setProperty("javax.net.ssl.trustStoreType", "jks");
		System.setProperty("javax.net.ssl.trustStore", sslTrustStore);
		System.setProperty("javax.net.ssl.trustStorePassword", sslTrustPassword);
		System.setProperty("javax.net.ssl.keyStoreType", "jks");
		System.setProperty("javax.net.ssl.keyStore", sslTrustStore);
		System.setProperty("javax.net.ssl.keyStorePassword", sslTrustPassword);
		// These are standard JNDI keys: "ssl" selects SSL transport, "true" turns on connection
		// pooling for the Sun LDAP provider, and "follow" makes referrals be followed
		// automatically.
		cfgProps.put("java.naming.security.protocol", "ssl");
		cfgProps.put("com.sun.jndi.ldap.connect.pool", "true");
		cfgProps.put("java.naming.referral", "follow");
		// objectClasses, mainObjectClass and attributeNames are required, and a null result from
		// split counts as missing. Lists are semicolon-separated, so "top;person;user" gives three
		// entries. returningAttributes is split the same way but is not checked.
		String[] objectClasses = StringHelper.split((String) connections.get("objectClasses"), ";");
		if (objectClasses == null)
			throw new SynchronizerException("未设置objectClasses");
		String mainObjectClass = (String) connections.get("mainObjectClass");
		if (mainObjectClass == null)
			throw new SynchronizerException("未设置mainObjectClass");
		String[] attributeNames = StringHelper.split((String) connections.get("attributeNames"), ";");
		if (attributeNames == null)
			throw new SynchronizerException("未设置attributeNames");
		String[] returningAttributes = StringHelper.split((String) connections.get("returningAttributes"), ";");
		String baseDN = StringHelper.avoidNull((String) connections.get("baseDN"));
		if (baseDN == null)
			throw new SynchronizerException("未设置baseDN");
		// dnName及escapeUid未配置时使用默认值
		String dnName = StringHelper.avoidNull((String) connections.get("dnName"));
		// dnName defaults to "uid" and escapeUid to "true" when absent or empty. Any escapeUid
		// value other than "true" (in any case) turns escaping off in the parseObjectDN call
		// below.
		if (dnName.length() == 0)
			dnName = "uid";
		String escapeUid = StringHelper.avoidNull((String) connections.get("escapeUid"));
		if (escapeUid.length() == 0)
			escapeUid = "true";

		Map srcProperties = job.getPropertiesMap();
		// The name parsed from the job's properties is suffixed with "," plus baseDN, so every
		// operation below targets an entry under the configured base.
		String objectDN = parseObjectDN(dnName, attributeNames, job, srcProperties, "true".equalsIgnoreCase(escapeUid)) + "," + baseDN;// 目标数据库中，根据job信息parse得出的objectDN
		if (logger.isDebugEnabled()) {
			logger.debug("objectDN:" + objectDN);
			logger.debug("baseDN:" + baseDN);
			logger.debug("returningAttributes:" + returningAttributes);
			logger.debug("attributeNames:" + attributeNames);
			logger.debug("mainObjectClass:" + mainObjectClass);
			logger.debug("objectClasses:" + objectClasses);
			logger.debug("cfgProps:" + cfgProps);
			logger.debug("escapeUid:" + escapeUid);
		}// if logger.isDebugEnabled()
		try {
			// cfgProps is passed in two argument positions of the constructor. All directory reads
			// and writes for this job go through this one helper.
			ObjectAccessorHelper helper = new ObjectAccessorHelper(cfgProps, objectClasses, mainObjectClass, attributeNames, returningAttributes, cfgProps, baseDN);
			// Move-to-group jobs share this path with inserts. The user is created at objectDN
			// unless an entry with the same userPrincipalName already exists, in which case that
			// entry is renamed.
			if (job.isInsert() || job.isMoveToGroup()) {
				// A group insert writes ou, description and the mapped attributes, then stops; no
				// password or userAccountControl is written.
				if (job.isInsertGroup()) {
					Map destProperties = buildGroupDestProperties(attributeNames, srcProperties);
					helper.saveV2(objectDN, destProperties);// 新建target记录
					if (logger.isDebugEnabled()) {
						logger.debug("insert group by objectDN[" + objectDN + "], destProperties[" + destProperties + "], job[" + destProperties + "]");
					}// if
					return;
				}// if
				// Insert jobs that are neither group nor user inserts end here, with no directory
				// call and no error.
				if (!job.isMoveToGroup() && !job.isInsertUser())
					return;
				ADUser adUser = getADUser(job, connections);
				Map destProperties = transferProperties(adUser, job);
				// New users get userAccountControl 2 + 32 + 512 + 8388608 = 8389154, meaning
				// disabled, no password required, normal account and password expired. The config
				// mapping runs afterwards, and its returned map replaces destProperties.
				buildUserAccountControlProperty(destProperties);
				destProperties = transferProperties(srcProperties, destProperties, attributeNames);

				if (logger.isDebugEnabled()) {
					logger.debug("get destProperties:" + destProperties + " by adUser[" + adUser + "], job[" + job + "]");
				}// if
				// For a move, the existing entry is found by userPrincipalName. If one is found,
				// only its DN changes, and the attributes and password built above are not
				// written.
				if (job.isMoveToGroup()) {
					String oldUserDN = helper.searchExistUserDN("userPrincipalName", adUser.getUserPrincipalName());
					if (logger.isDebugEnabled()) {
						logger.debug("get oldUserDN[" + oldUserDN + "] by userPrincipalName[" + adUser.getUserPrincipalName() + "]");
					}// if
					if (!StringHelper.isEmpty(oldUserDN)) {
						// 存在旧记录
						helper.rename(oldUserDN, objectDN);
						return;
					}
				}// if
				helper.saveV2(objectDN, destProperties);// 新建target记录
				// The password is written in a separate call after saveV2, against the same
				// objectDN. Create passes true here, while the update path passes false.
				helper.updateAdPwd(adUser.getPassword(), objectDN, true);
				if (logger.isDebugEnabled()) {
					logger.debug("save user by objectDN[" + objectDN + "], destProperties[" + destProperties + "], job[" + destProperties + "]");
				}// if
			}// if
			else if (job.isUpdate() || job.isEnableUser() || job.isDisableUser()) {
				// The comparison uses the simple class name, so objType must be exactly "User" (or
				// "Group" below). Any other type fails both checks, and the job completes with no
				// change.
				if (User.class.getSimpleName().equals(job.getObjType())) {
					// Enable and disable replace userAccountControl with a single flag: 512 to
					// enable, 2 to disable, never 512 + 2. No other attribute and no password is
					// touched.
					if (job.isEnableUser()) {
						Map destProperties = new Hashtable();
						destProperties.put("userAccountControl", String.valueOf(ADUser.UF_NORMAL_ACCOUNT));
						helper.updateAD(objectDN, destProperties);// 更新target记录
						if (logger.isDebugEnabled()) {
							logger.debug("enable user by objectDN[" + objectDN + "], destProperties[" + destProperties + "], job[" + destProperties + "]");
						}// if
						return;
					} else if (job.isDisableUser()) {
						Map destProperties = new Hashtable();
						destProperties.put("userAccountControl", String.valueOf(ADUser.UF_ACCOUNTDISABLE));
						helper.updateAD(objectDN, destProperties);// 更新target记录
						if (logger.isDebugEnabled()) {
							logger.debug("disable user by objectDN[" + objectDN + "], destProperties[" + destProperties + "], job[" + destProperties + "]");
						}// if
						return;
					}// else
					// A plain update rebuilds the full attribute set as the create path does.
					// userAccountControl comes from the job's actived property instead of the
					// fixed new-user value, and is left out when actived is absent.
					ADUser adUser = getADUser(job, connections);
					Map destProperties = transferProperties(adUser, job);
					buildDestPropertiesByActived(srcProperties, destProperties);
					destProperties = transferProperties(srcProperties, destProperties, attributeNames);
					if (logger.isDebugEnabled()) {
						logger.debug("get destProperties:" + destProperties + " by adUser[" + adUser + "]");
					}// if
					helper.updateAD(objectDN, destProperties);// 更新target记录
					// The password is rewritten on every plain user update, using the job's
					// plainUserPwd (an empty string when absent).
					helper.updateAdPwd(adUser.getPassword(), objectDN, false);
					if (logger.isDebugEnabled()) {
						logger.debug("update user by objectDN[" + objectDN + "], destProperties[" + destProperties + "], job[" + destProperties + "]");
					}// if
				}// if
				// This is not an else branch, but objType cannot equal both names, so at most one
				// of the two blocks runs.
				if (Group.class.getSimpleName().equals(job.getObjType())) {
					Map destProperties = buildGroupDestProperties(attributeNames, srcProperties);
					helper.updateAD(objectDN, destProperties);// 更新target记录
					if (logger.isDebugEnabled()) {
						logger.debug("update group by objectDN[" + objectDN + "], destProperties[" + destProperties + "], job[" + destProperties + "]");
					}// if
				}// if
			}// else if
			else if (job.isDelete() || job.isRemoveFromGroup()) {

				if (job.isRemoveFromGroup()) {
					// 特殊情况，MoveTo操作将会从原有部门删除，又会在新部门添加用户，此时，源数据库有可能将其作为一条update记录发送过来。
					// 那么，此处则认为是MoveTo操作，同时，需要删除旧的部门的记录，并把已有部门记录rename到新的部门之下。
					// remove的userDN是新用户，rename的oldUserDN的是旧用户，有可能与objectDN相等。
					String userPrincipalName = job.getUserName() + UserCreator.getUserPrincipalNameSuffix(baseDN);
					// The userPrincipalName is built with the same expression as in getADUser, so
					// the lookup matches entries that this class created.
					String oldUserDN = helper.searchExistUserDN("userPrincipalName", userPrincipalName);
					if (StringHelper.isNotEmpty(oldUserDN)) {
						// If the entry is found under a DN other than objectDN, the job returns
						// after a warning, and nothing is removed or renamed.
						if (!oldUserDN.equalsIgnoreCase(objectDN)) {
							logger.warn("get oldUserDN[" + oldUserDN + "] != objectDN[" + objectDN + "], so need not to remove");
							return;
						}// if
					}// if
					// For example, dnName "uid", user "alice" and baseDN "ou=Staff,dc=corp" give
					// "uid=alice,ou=Staff,dc=corp". This DN is concatenated directly rather than
					// built with parseObjectDN.
					String newUserDN = dnName + "=" + job.getUserName() + "," + baseDN;
					if (logger.isDebugEnabled()) {
						logger.debug("get oldUserDN[" + oldUserDN + "], newUserDN[" + newUserDN + "] by userPrincipalName[" + userPrincipalName + "]");
					}// if
					// Reached only when no entry was found or the found entry equals objectDN. An
					// equal entry is renamed to newUserDN and kept; no entry at all falls through
					// to remove(objectDN).
					if (!StringHelper.isEmpty(oldUserDN)) {// 存在旧记录
						helper.rename(oldUserDN, newUserDN);
						return;
					}// if
				}// if
				// A plain delete removes objectDN directly. A remove-from-group job gets here only
				// when no entry has the user's userPrincipalName.
				helper.remove(objectDN);
				if (logger.isDebugEnabled()) {
					logger.debug("delete object by objectDN[" + objectDN + "], job[" + job + "]");
				}// if
			}// if
			else {
				// Any operation outside the three groups above is logged and rejected rather than
				// skipped.
				logger.error("not support job operation[" + job.getOperation() + "]!");
				throw new SynchronizerException("not support job operation[" + job.getOperation() + "]!");
			}// else
		} // try
		catch (IdMException ex) {
			// Only IdMException is converted; runtime exceptions from the helper propagate
			// unchanged.
			logger.error(ex.getMessage(), ex);
			throw new SynchronizerException(ex.getMessage(), ex);
		}// catch (IdMException ex)
	}// synchronize

	/**
	 * An existing List value collects repeated values of a multi-valued attribute; any other
	 * existing value is overwritten. With "mail" holding ["a"], adding "b" gives ["a","b"]; with
	 * "a" held as a String, the result is just "b". The value goes through avoidNull before a
	 * single-value put.
	 */
	@Override
	protected void setWithMultiValue(Map destProperties, String ldapAttrId, String attrValue) {
		Object oldAttrValue = destProperties.get(ldapAttrId);
		if (oldAttrValue instanceof List) {
			((List) oldAttrValue).add(attrValue);// 按多值操作
			return;
		}
		// 按单值操作
		destProperties.put(ldapAttrId, StringHelper.avoidNull(attrValue));
	}// setWithMultiValue

	/**
	 * The ou comes from groupName and the description from groupDisplayName; then the config
	 * mapping is applied and its returned map is used. Hashtable rejects null values, so a job
	 * missing either key throws NullPointerException at the put.
	 */
	private Map buildGroupDestProperties(String[] attributeNames, Map srcProperties) {
		Map destProperties = new Hashtable();
		destProperties.put("ou", srcProperties.get("groupName"));
		destProperties.put("description", srcProperties.get("groupDisplayName"));
		destProperties = transferProperties(srcProperties, destProperties, attributeNames);
		return destProperties;
	}// method buildGroupDestProperties

	/**
	 * When actived is missing, userAccountControl is left out of the map. Otherwise
	 * StringHelper.parseBoolean turns the string into 512 (enabled) or 2 (disabled).
	 */
	private void buildDestPropertiesByActived(Map srcProperties, Map destProperties) {
		Object activedObj = srcProperties.get("actived");
		if (activedObj == null)
			return;
		boolean actived = StringHelper.parseBoolean((String) activedObj);
		if (actived)
			destProperties.put("userAccountControl", String.valueOf(ADUser.UF_NORMAL_ACCOUNT));
		else
			destProperties.put("userAccountControl", String.valueOf(ADUser.UF_ACCOUNTDISABLE));
	}

	/**
	 * Used only on create. The sum 8389154 carries all four flags in one value, which works
	 * because each constant is a distinct bit.
	 */
	private void buildUserAccountControlProperty(Map destProperties) {
		// UF_ACCOUNTDISABLE + UF_PASSWD_NOTREQD + UF_NORMAL_ACCOUNT +
		// UF_PASSWORD_EXPIRED
		destProperties.put("userAccountControl", Integer.toString(ADUser.UF_ACCOUNTDISABLE + ADUser.UF_PASSWD_NOTREQD + ADUser.UF_NORMAL_ACCOUNT + ADUser.UF_PASSWORD_EXPIRED));
	}// buildUserAccountControlProperty

	/**
	 * Copies the non-empty ADUser fields to AD attributes and always adds objectClass "user" and
	 * cn set to the job's user name. Fields that getADUser never sets, such as initials, title,
	 * pager, postalCode and streetAddress, stay null and are skipped. A null user name makes the
	 * Hashtable put for cn throw NullPointerException.
	 */
	private Map transferProperties(ADUser adUser, SynchronizedJob job) throws IdMException {
		Map destProperties = new Hashtable();
		if (logger.isDebugEnabled()) {
			logger.debug("transferProperties:" + MapUtil.toString(destProperties));
		}// if(logger.isDebugEnabled())
		// The null check runs after the first debug line, which logs a map that is still empty.
		if (adUser == null) {
			throw new IdMException(8004, "用户DN和ADUser不能为空!");
		}
		destProperties.put("objectClass", "user");
		if (StringHelper.isNotEmpty(adUser.getUserPrincipalName())) {
			destProperties.put("userPrincipalName", adUser.getUserPrincipalName());
		}
		if (StringHelper.isNotEmpty(adUser.getSAMAccountName())) {
			destProperties.put("sAMAccountName", adUser.getSAMAccountName());
		}
		if (StringHelper.isNotEmpty(adUser.getSn())) {
			destProperties.put("sn", StringHelper.avoidNull(adUser.getSn()));
		}
		if (StringHelper.isNotEmpty(adUser.getGivenName())) {
			destProperties.put("givenName", StringHelper.avoidNull(adUser.getGivenName()));
		}
		if (StringHelper.isNotEmpty(adUser.getInitials())) {
			destProperties.put("initials", StringHelper.avoidNull(adUser.getInitials()));
		}
		if (StringHelper.isNotEmpty(adUser.getDisplayName())) {
			destProperties.put("displayName", StringHelper.avoidNull(adUser.getDisplayName()));
		}
		if (StringHelper.isNotEmpty(adUser.getDescription())) {
			destProperties.put("description", StringHelper.avoidNull(adUser.getDescription()));
		}
		if (StringHelper.isNotEmpty(adUser.getPhysicalDeliveryOfficeName())) {
			destProperties.put("physicalDeliveryOfficeName", StringHelper.avoidNull(adUser.getPhysicalDeliveryOfficeName()));
		}
		if (StringHelper.isNotEmpty(adUser.getTelephoneNumber())) {
			destProperties.put("telephoneNumber", StringHelper.avoidNull(adUser.getTelephoneNumber()));
		}
		if (StringHelper.isNotEmpty(adUser.getOtherTelephone())) {
			destProperties.put("otherTelephone", StringHelper.avoidNull(adUser.getOtherTelephone()));
		}
		if (StringHelper.isNotEmpty(adUser.getMail())) {
			destProperties.put("mail", StringHelper.avoidNull(adUser.getMail()));
		}
		if (StringHelper.isNotEmpty(adUser.getTitle())) {
			destProperties.put("title", StringHelper.avoidNull(adUser.getTitle()));
		}
		if (StringHelper.isNotEmpty(adUser.getDepartment())) {
			destProperties.put("department", StringHelper.avoidNull(adUser.getDepartment()));
		}

		if (StringHelper.isNotEmpty(adUser.getCompany())) {
			destProperties.put("company", StringHelper.avoidNull(adUser.getDepartment()));
		}
		if (StringHelper.isNotEmpty(adUser.getManager())) {
			destProperties.put("manager", StringHelper.avoidNull(adUser.getManager()));
		}

		if (StringHelper.isNotEmpty(adUser.getHomePhone())) {
			destProperties.put("homePhone", StringHelper.avoidNull(adUser.getHomePhone()));
		}
		if (StringHelper.isNotEmpty(adUser.getPager())) {
			destProperties.put("pager", StringHelper.avoidNull(adUser.getPager()));
		}
		if (StringHelper.isNotEmpty(adUser.getMobile())) {
			destProperties.put("mobile", StringHelper.avoidNull(adUser.getMobile()));
		}
		if (StringHelper.isNotEmpty(adUser.getFacsimileTelephoneNumber())) {
			destProperties.put("facsimileTelephoneNumber", StringHelper.avoidNull(adUser.getFacsimileTelephoneNumber()));
		}
		if (StringHelper.isNotEmpty(adUser.getIpPhone())) {
			destProperties.put("ipPhone", StringHelper.avoidNull(adUser.getIpPhone()));
		}
		if (StringHelper.isNotEmpty(adUser.getInfo())) {
			destProperties.put("info", StringHelper.avoidNull(adUser.getInfo()));
		}
		if (StringHelper.isNotEmpty(adUser.getC())) {
			destProperties.put("c", StringHelper.avoidNull(adUser.getC()));
		}
		if (StringHelper.isNotEmpty(adUser.getSt())) {
			destProperties.put("st", StringHelper.avoidNull(adUser.getSt()));
		}

		if (StringHelper.isNotEmpty(adUser.getL())) {
			destProperties.put("l", StringHelper.avoidNull(adUser.getL()));
		}
		if (StringHelper.isNotEmpty(adUser.getStreetAddress())) {
			destProperties.put("streetAddress", StringHelper.avoidNull(adUser.getStreetAddress()));
		}
		if (StringHelper.isNotEmpty(adUser.getPostOfficeBox())) {
			destProperties.put("postOfficeBox", StringHelper.avoidNull(adUser.getPostOfficeBox()));
		}
		if (StringHelper.isNotEmpty(adUser.getPostalCode())) {
			destProperties.put("postalCode", StringHelper.avoidNull(adUser.getPostalCode()));
		}
		// cn is added without the isNotEmpty filter applied to the other attributes.
		destProperties.put("cn", job.getUserName());

		if (logger.isDebugEnabled()) {
			logger.debug("get destProperties[" + destProperties + "] by adUser[" + adUser + "]");
		}// if(logger.isDebugEnabled())
		return destProperties;
	}// transferProperties(ADUse.....)

	/***
	 * 获取AD用户信息
	 */
	private ADUser getADUser(SynchronizedJob job, ConnectionInfo connections) throws IdMException {
		// Builds the ADUser for both create and update from the job's property map, reading the
		// keys trueName, plainUserPwd, tel, mobile, email, fax, firstName, lastName and desc. Each
		// value goes through avoidNull, so missing keys become empty strings rather than null.
		String baseDN = StringHelper.avoidNull((String) connections.get("baseDN"));
		Map srcProperties = job.getPropertiesMap();
		ADUser adUser = new ADUser();
		// userPrincipalName is the user name plus a suffix that UserCreator computes from baseDN.
		// The remove-from-group lookup uses the same expression, so the two must stay in step.
		adUser.setUserPrincipalName(job.getUserName() + UserCreator.getUserPrincipalNameSuffix(baseDN));
		adUser.setDisplayName(StringHelper.avoidNull((String) srcProperties.get("trueName")));
		adUser.setPassword(StringHelper.avoidNull((String) srcProperties.get("plainUserPwd")));
		adUser.setTelephoneNumber(StringHelper.avoidNull((String) srcProperties.get("tel")));
		adUser.setMobile(StringHelper.avoidNull((String) srcProperties.get("mobile")));
		// The tel value fills both telephoneNumber and homePhone.
		adUser.setHomePhone(StringHelper.avoidNull((String) srcProperties.get("tel")));
		// With no email in the job, mail falls back to the userPrincipalName value.
		if (StringHelper.isEmpty(StringHelper.avoidNull((String) srcProperties.get("email")))) {
			adUser.setMail(job.getUserName() + UserCreator.getUserPrincipalNameSuffix(baseDN));
		} else {
			adUser.setMail(StringHelper.avoidNull((String) srcProperties.get("email")));
		}
		// sAMAccountName is the bare user name, without the suffix.
		adUser.setSAMAccountName(job.getUserName());
		adUser.setFacsimileTelephoneNumber(StringHelper.avoidNull((String) srcProperties.get("fax")));
		// sn is filled from the firstName key and givenName from the lastName key.
		adUser.setSn(StringHelper.avoidNull((String) srcProperties.get("firstName")));
		adUser.setGivenName(StringHelper.avoidNull((String) srcProperties.get("lastName")));
		adUser.setDescription(StringHelper.avoidNull((String) srcProperties.get("desc")));
		if (logger.isDebugEnabled()) {
			logger.debug("get adUser[" + adUser + "] by job[" + job + "], connections[" + connections + "]");
		}
		return adUser;
	}// getADUser

	/**
	 * Non-static inner bean that carries user values from getADUser to transferProperties. Its
	 * fields share names with AD attributes, but transferProperties writes only the ones it
	 * checks, and password goes through updateAdPwd instead. The UF_ constants are
	 * userAccountControl bit flags.
	 */
	protected class ADUser {
		/**
		 * Each constant is a single distinct bit, so flags combine by addition, as in
		 * buildUserAccountControlProperty. This file uses only NORMAL_ACCOUNT, ACCOUNTDISABLE,
		 * PASSWD_NOTREQD and PASSWORD_EXPIRED.
		 */
		public static final int UF_LOCKOUT = 0x0010;
		public static final int UF_PASSWD_CANT_CHANGE = 0x0040;
		public static final int UF_PASSWD_NOTREQD = 0x0020;

		public static final int UF_NORMAL_ACCOUNT = 0x0200;
		public static final int UF_ACCOUNTDISABLE = 0x0002;
		public static final int UF_DONT_EXPIRE_PASSWD = 0x10000;// 不过期密码标记
		public static final int UF_NOT_DELEGATED = 0x80000;
		public static final int UF_PASSWORD_EXPIRED = 0x800000;// 密码过期标记

		// cn属性 保存job.getUserName()即可
		// 姓：sn
		private String password;// userPassword
		private String sn;
		// 名：givenName
		private String givenName;
		private String initials;
		private String displayName;
		private String description;
		private String physicalDeliveryOfficeName;
		private String telephoneNumber;
		private String otherTelephone;
		private String mail;
		private String c;
		private String st;
		private String l;
		private String streetAddress;
		private String postOfficeBox;
		private String postalCode;
		private String userPrincipalName;// userName + UPN后缀
		private String sAMAccountName;// userName
		private String logonHours;
		private String userWorkstations;
		private String userAccountControl;
		private String accountExpires;
		private String homePhone;
		private String pager;
		private String mobile;
		private String facsimileTelephoneNumber;
		private String ipPhone;
		private String info;
		private String title;
		private String department;
		private String company;
		private String manager;

		public String getSn() {
			return sn;
		}

		public void setSn(String sn) {
			this.sn = sn;
		}

		public String getGivenName() {
			return givenName;
		}

		public void setGivenName(String givenName) {
			this.givenName = givenName;
		}

		public String getInitials() {
			return initials;
		}

		public void setInitials(String initials) {
			this.initials = initials;
		}

		public String getDisplayName() {
			return displayName;
		}

		public void setDisplayName(String displayName) {
			this.displayName = displayName;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public String getPhysicalDeliveryOfficeName() {
			return physicalDeliveryOfficeName;
		}

		public void setPhysicalDeliveryOfficeName(String physicalDeliveryOfficeName) {
			this.physicalDeliveryOfficeName = physicalDeliveryOfficeName;
		}

		public String getTelephoneNumber() {
			return telephoneNumber;
		}

		public void setTelephoneNumber(String telephoneNumber) {
			this.telephoneNumber = telephoneNumber;
		}

		public String getOtherTelephone() {
			return otherTelephone;
		}

		public void setOtherTelephone(String otherTelephone) {
			this.otherTelephone = otherTelephone;
		}

		public String getMail() {
			return mail;
		}

		public void setMail(String mail) {
			this.mail = mail;
		}

		public String getC() {
			return c;
		}

		public void setC(String c) {
			this.c = c;
		}

		public String getSt() {
			return st;
		}

		public void setSt(String st) {
			this.st = st;
		}

		public String getL() {
			return l;
		}

		public void setL(String l) {
			this.l = l;
		}

		public String getStreetAddress() {
			return streetAddress;
		}

		public void setStreetAddress(String streetAddress) {
			this.streetAddress = streetAddress;
		}

		public String getPostOfficeBox() {
			return postOfficeBox;
		}

		public void setPostOfficeBox(String postOfficeBox) {
			this.postOfficeBox = postOfficeBox;
		}

		public String getPostalCode() {
			return postalCode;
		}

		public void setPostalCode(String postalCode) {
			this.postalCode = postalCode;
		}

		public String getUserPrincipalName() {
			return userPrincipalName;
		}

		public void setUserPrincipalName(String userPrincipalName) {
			this.userPrincipalName = userPrincipalName;
		}

		public String getSAMAccountName() {
			return sAMAccountName;
		}

		public void setSAMAccountName(String accountName) {
			sAMAccountName = accountName;
		}

		public String getLogonHours() {
			return logonHours;
		}

		public void setLogonHours(String logonHours) {
			this.logonHours = logonHours;
		}

		public String getUserWorkstations() {
			return userWorkstations;
		}

		public void setUserWorkstations(String userWorkstations) {
			this.userWorkstations = userWorkstations;
		}

		public String getUserAccountControl() {
			return userAccountControl;
		}

		public void setUserAccountControl(String userAccountControl) {
			this.userAccountControl = userAccountControl;
		}

		public String getAccountExpires() {
			return accountExpires;
		}

		public void setAccountExpires(String accountExpires) {
			this.accountExpires = accountExpires;
		}

		public String getHomePhone() {
			return homePhone;
		}

		public void setHomePhone(String homePhone) {
			this.homePhone = homePhone;
		}

		public String getPager() {
			return pager;
		}

		public void setPager(String pager) {
			this.pager = pager;
		}

		public String getMobile() {
			return mobile;
		}

		public void setMobile(String mobile) {
			this.mobile = mobile;
		}

		public String getFacsimileTelephoneNumber() {
			return facsimileTelephoneNumber;
		}

		public void setFacsimileTelephoneNumber(String facsimileTelephoneNumber) {
			this.facsimileTelephoneNumber = facsimileTelephoneNumber;
		}

		public String getIpPhone() {
			return ipPhone;
		}

		public void setIpPhone(String ipPhone) {
			this.ipPhone = ipPhone;
		}

		public String getInfo() {
			return info;
		}

		public void setInfo(String info) {
			this.info = info;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getDepartment() {
			return department;
		}

		public void setDepartment(String department) {
			this.department = department;
		}

		public String getCompany() {
			return company;
		}

		public void setCompany(String company) {
			this.company = company;
		}

		public String getPassword() {
			return password;
		}

		public void setPassword(String password) {
			this.password = password;
		}

		/**
		 * @return the manager
		 */
		public String getManager() {
			return manager;
		}

		/**
		 * @param manager
		 *            the manager to set
		 */
		public void setManager(String manager) {
			this.manager = manager;
		}

		/**
		 * Builds a "name=value; " string by reflection over the fields declared in ADUser, so new
		 * String fields show up without changes here. password prints as asterisks, String fields
		 * print their value (null as "null"), and int fields, including the static UF_ constants,
		 * print their number. Fields of any other type print only "name=".
		 */
		@Override
		public String toString() {
			StringBuffer buf = new StringBuffer();
			Field[] fields = this.getClass().getDeclaredFields();
			for (int j = 0; j < fields.length; j++) {
				// setAccessible lets the loop read private fields. IllegalArgumentException and
				// IllegalAccessException are printed to stderr, and that field's value is left out
				// instead of failing the call.
				fields[j].setAccessible(true);
				buf.append(fields[j].getName() + "=");
				// Masking is by field name, so renaming the password field would print its plain
				// value in debug logs.
				if ("password".equals(fields[j].getName())) {
					// 密码不输出明文
					buf.append("******; ");
				} else if (fields[j].getType().getName().equals(String.class.getName())) {
					try {
						buf.append(fields[j].get(this) + "; ");
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				} else if (fields[j].getType().getName().equals(Integer.class.getName()) || fields[j].getType().getName().equals("int")) {
					try {
						buf.append(fields[j].getInt(this) + "; ");
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}
			}
			return buf.toString();
		}

		/**
		 * Plain holder for a group's id, name, telephone, email and description. Because it is an
		 * inner class of ADUser, creating one requires an ADUser instance.
		 */
		public class ADGroup {
			public String id;
			private String groupName;
			private String tel;
			private String email;
			private String desc;

			public String getId() {
				return id;
			}

			public void setId(String id) {
				this.id = id;
			}

			public String getTel() {
				return tel;
			}

			public void setTel(String tel) {
				this.tel = tel;
			}

			public String getEmail() {
				return email;
			}

			public void setEmail(String email) {
				this.email = email;
			}

			public String getDesc() {
				return desc;
			}

			public void setDesc(String desc) {
				this.desc = desc;
			}

			public String getGroupName() {
				return groupName;
			}

			public void setGroupName(String groupName) {
				this.groupName = groupName;
			}

		}
	}
}

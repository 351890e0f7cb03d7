/*
 * Pushes one identity-management change job to an LDAP directory and tests LDAP connection
 * settings. synchronize reads the target layout from the connection settings and derives the
 * target entry DN through parseObjectDN and its helpers. It maps source properties to LDAP
 * attributes with transferProperties and hands the result to ObjectAccessorHelper to save, remove
 * or update, depending on the job kind. Attribute mappings are 'ldapAttr=value' entries separated
 * by ';', where the value is either a literal or a ${key} looked up in the job's property map.
 * validate and the tryConnect overloads only open and close a JNDI context to check the URL and
 * credentials.
 */
package com.calbedor.idm.model.sync.synchronizer;

import com.calbedor.idm.data.access.ldap.ObjectAccessorHelper;
import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.data.bo.SynchronizedJob;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.sync.ConnectionInfo;
import com.calbedor.idm.model.sync.SynchronizerException;
import com.calbedor.idm.model.usersource.UserSourceConst;
import com.calbedor.idm.util.MapUtil;
import com.calbedor.idm.util.StringHelper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.apache.log4j.Logger;

/**
 * LDAP同步器核心类
 */
public class LDAPSynchronizer extends AbstractSynchronizer {
    private final static Logger LOG = Logger.getLogger(LDAPSynchronizer.class);

    /**
     * Both arguments must be non-null. Settings read from connections are objectClasses,
     * attributeNames and returningAttributes as ';'-separated lists, plus mainObjectClass, baseDN,
     * dnName (default uid) and escapeUid (default true). The target DN is the relative part from
     * parseObjectDN, a comma, then baseDN; for example, uid=jdoe and o=corp give uid=jdoe,o=corp.
     * A job of none of the listed kinds passes through without any directory call.
     */
    @Override
    public void synchronize(SynchronizedJob job, ConnectionInfo connections) throws SynchronizerException {
        if (job == null) {
            throw new IllegalArgumentException("synchronizedUser is null");
        }
        if (connections == null) {
            throw new IllegalArgumentException("connections is null");
        }

        Properties cfgProps = populateConfig(connections);
        //objectClasses
        String objectClasses = (String) connections.get("objectClasses");
        // A null split result counts as an unset setting and stops the job before the helper is
        // built.
        String[] objectClassesArray = StringHelper.split(objectClasses, ";");
        if (objectClassesArray == null) {
            throw new SynchronizerException("未设置objectClasses");
        }
        //mainObjectClass
        String mainObjectClass = (String) connections.get("mainObjectClass");
        if (mainObjectClass == null) {
            throw new SynchronizerException("未设置mainObjectClass");
        }
        //attributeNames // uid=${userName}, password=${password}, userPrincipalName=${cn}@DC=idm, displayName=${cn}, name=${cn}
        String attributeNames = (String) connections.get("attributeNames");
        String[] attributeNamesArray = StringHelper.split(attributeNames, ";");
        if (attributeNamesArray == null) {
            throw new SynchronizerException("未设置attributeNames");
        }

        String returningAttributes = (String) connections.get("returningAttributes");
        // Unlike the other lists, returningAttributes may be left unset; the array goes to the
        // helper as it is.
        String[] returningAttributesArray = StringHelper.split(returningAttributes, ";");

        //set baseDN
        String baseDN = StringHelper.avoidNull((String) connections.get("baseDN"));
        if (baseDN == null) {
            throw new SynchronizerException("未设置baseDN");
        }

        // set dnName
        String dnName = StringHelper.avoidNull((String) connections.get("dnName"));
        // An empty dnName falls back to uid, the RDN key that parseObjectDN rewrites into dnName.
        if (dnName.length() == 0) {
            dnName = "uid";
        }

        //是否去除uid的@后缀，用于控制ldap对象的objectDN
        String escapeUid = StringHelper.avoidNull((String) connections.get("escapeUid"));
        // Any value other than true (case ignored) turns off the @-suffix stripping in
        // parseObjectDN.
        if (escapeUid.length() == 0) {
            escapeUid = "true";
        }

        Map srcProperties = job.getPropertiesMap();
        String objectDN = parseObjectDN(dnName, attributeNamesArray, job, srcProperties, "true".equalsIgnoreCase(escapeUid)) + "," + baseDN;

        // The debug copy drops SECURITY_CREDENTIALS so the bind password is not written to the
        // log, while cfgProps keeps it for the helper.
        if (LOG.isDebugEnabled()) {
            Properties logProps = new Properties();
            logProps.putAll(cfgProps);
            logProps.remove(Context.SECURITY_CREDENTIALS);
            LOG.debug("objectDN:" + objectDN);
            LOG.debug("baseDN:" + baseDN);
            LOG.debug("returningAttributes:" + returningAttributesArray);
            LOG.debug("attributeNames:" + attributeNamesArray);
            LOG.debug("mainObjectClass:" + mainObjectClass);
            LOG.debug("objectClasses:" + objectClassesArray);
            LOG.debug("cfgProps:" + logProps);
            LOG.debug("escapeUid:" + escapeUid);
        }

        try {
            ObjectAccessorHelper helper = new ObjectAccessorHelper(cfgProps, objectClassesArray, mainObjectClass, attributeNamesArray, returningAttributesArray,
                    cfgProps, baseDN);
            // Insert and move-to-group write the mapped attributes with save, delete and
            // remove-from-group delete the entry at objectDN, and update, enable and disable pass
            // the mapped attributes to update.
            if (job.isInsert() || job.isMoveToGroup()) {
                Map destProperties = transferProperties(srcProperties, attributeNamesArray);

                if (LOG.isDebugEnabled()) {
                    LOG.debug("destProperties:" + destProperties);
                }
                helper.save(objectDN, destProperties);
            } else if (job.isDelete() || job.isRemoveFromGroup()) {
                helper.remove(objectDN);
            } else if (job.isUpdate() || job.isEnableUser() || job.isDisableUser()) {
                Map destProperties = transferProperties(srcProperties, attributeNamesArray);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("destProperties:" + destProperties);
                }
                helper.update(objectDN, destProperties);
            }
        } catch (IdMException ex) {
            // Helper failures are logged and rethrown as SynchronizerException with the same
            // message and cause.
            LOG.error(ex.getMessage(), ex);
            throw new SynchronizerException(ex.getMessage(), ex);
        }
    }

    /**
     * 转换属性映射
     *
     * @param srcProperties
     * @param attributeNames
     * @return
     */
    protected Map transferProperties(Map srcProperties, String[] attributeNames) {
        // Starts from a fresh Hashtable, so the result holds only the mapped attributes.
        return transferProperties(srcProperties, new Hashtable(), attributeNames);
    }

    /**
     * 转换属性映射
     *
     * @param srcProperties
     * @param destProperties
     * @param attributeNames
     * @return
     */
    protected Map transferProperties(Map srcProperties, Map destProperties, String[] attributeNames) {
        // A caller may pass null here and still gets a new map back, so the return value must be
        // used rather than the argument.
        if (destProperties == null) {
            destProperties = new Hashtable();
        }
        // Worked example: with uid=${userName};cn=${cn};sn=Smith and source {userName=jdoe,
        // cn=John}, the loop collects uid=jdoe, cn=John and sn=Smith, and the final removals leave
        // {cn=John, sn=Smith}.
        for (int i = 0; i < attributeNames.length; i++) {
            String attributeName = attributeNames[i];
            // Each mapping must contain '=', or substring(0, -1) throws
            // StringIndexOutOfBoundsException; the text before the first '=' is the LDAP attribute
            // id.
            String ldapAttrId = attributeName.substring(0, attributeName.indexOf("="));
            String attrValue = extraAttrValue(srcProperties, attributeName);

            // userPrincipalName is never copied into the map, whatever its mapping says.
            if ("userPrincipalName".equals(ldapAttrId)) {
                continue;
            }

            // Empty values are logged and dropped, so an attribute with no source value is left
            // out rather than sent as an empty string.
            if (StringHelper.isEmpty(attrValue)) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("get attrValue[" + attrValue + "] is empty by attributeName[" + attributeName
                            + "], ldapAttrId[" + ldapAttrId + "], srcProperties[" + srcProperties + "]");
                }
            } else {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("get attrValue[" + attrValue + "] by attributeName[" + attributeName
                            + "], ldapAttrId[" + ldapAttrId + "], srcProperties[" + srcProperties + "]");
                }
                // Repeated attribute ids in the mapping list accumulate into one multi-valued
                // entry instead of overwriting each other.
                setWithMultiValue(destProperties, ldapAttrId, attrValue);
            }
        }

        //去除uid和dn属性
        destProperties.remove("uid");
        destProperties.remove("dn");

        if (LOG.isDebugEnabled()) {
            LOG.debug("transferProperties:" + MapUtil.toString(destProperties));
        }
        return destProperties;
    }

    /**
     * 设置多值属性
     *
     * @param destProperties
     * @param ldapAttrId
     * @param attrValue
     */
    protected void setWithMultiValue(Map destProperties, String ldapAttrId, String attrValue) {
        // The first value is stored as a plain string, a second turns the entry into an ArrayList
        // of both, and later ones are appended in place: cn=a, cn=b, cn=c gives a, then [a, b],
        // then [a, b, c].
        Object oldAttrValue = destProperties.get(ldapAttrId);
        if (oldAttrValue == null) {
            destProperties.put(ldapAttrId, StringHelper.avoidNull(attrValue));
        } else if (oldAttrValue instanceof List) {
            ((List) oldAttrValue).add(attrValue);
        } else {
            List newAttrValue = new ArrayList();
            newAttrValue.add(oldAttrValue);
            newAttrValue.add(attrValue);
            destProperties.put(ldapAttrId, newAttrValue);
        }
    }

    /**
     * 解析对象DN。<BR/>
     *
     * @param attributeNames 源属性名数组
     * @param job            同步队列对象
     * @param srcProperties  属性MAP
     * @param escapeUid      是否去除用户UID后缀
     * @return
     */
    String parseObjectDN(String dnName, String[] attributeNames, SynchronizedJob job, Map srcProperties, boolean escapeUid) {
        // Starts from the job's user name and switches to the source userDN when any mapping key
        // is uid (case ignored) or the job's object type equals the simple name of User. For a
        // User job with a non-empty mapping list this happens on the first pass.
        String uidValue = job.getUserName();
        String sourceBaseDN = getSourceBaseDN(job, srcProperties);
        String sourceFrom = getSourceFrom(job, srcProperties);
        for (int i = 0; i < attributeNames.length; i++) {
            String attributeName = attributeNames[i];
            String ldapAttrId = attributeName.substring(0, attributeName.indexOf("="));
            if (ldapAttrId.equalsIgnoreCase("uid") || User.class.getSimpleName().equals(job.getObjType())) {
                //使用userDN而非uid取值
                uidValue = StringHelper.avoidNull((String) srcProperties.get("userDN"));
                //根据uid键值replace成对应的dnName键值的ldapDN值，兼容非uid分区的情况
                uidValue = rebuildObjectDNByDNName(dnName, uidValue);
                // Example: with dnName uid and sourceBaseDN o=src, uid=jdoe,ou=EveryOne,o=src
                // loses ,ou=EveryOne and then ,o=src, leaving uid=jdoe.
                uidValue = rebuildObjectDN(sourceBaseDN, uidValue, sourceFrom);
                break;
            }
        }
        String groupDN = getGroupDN(job, srcProperties);

        //组对象时，将以#分隔的组DN拼接为ldap DN
        if (!StringHelper.isEmpty(groupDN) && !groupDN.equals(uidValue)) {
            if (Group.class.getSimpleName().equals(job.getObjType())) {
                String ldapDNValue = rebuildLdapDNByIdsSplitter(dnName, sourceBaseDN, groupDN);
                return rebuildObjectDN(sourceBaseDN, ldapDNValue, sourceFrom);
            }
        }

        if (escapeUid) {
            // Stripping cuts at the first @ and drops everything after it, so uid=jdoe@idm becomes
            // uid=jdoe and any RDNs after the @ go too; a value without @ is returned unchanged.
            int indexOf = uidValue.indexOf("@");
            if (LOG.isDebugEnabled()) {
                LOG.debug("uidValue:" + uidValue + ",escaped uidValue:" + (indexOf != -1 ? uidValue.substring(0, indexOf) : uidValue));
            }
            return indexOf != -1 ? uidValue.substring(0, indexOf) : uidValue;
        } else {
            if (LOG.isDebugEnabled()) {
                LOG.debug("uidValue:" + uidValue + " not escaped.");
            }
            return uidValue;
        }
    }

    /**
     * 默认情况下的uid值为
     * uid=IDM244d9b06e8obj366634e2b01,ou=users,ou=everyone,o=example
     * 根据用户配置的如ou作主分区，则只需将uid键值替换成ou键值，如：
     * ou=IDM244d9b06e8obj366634e2b01,ou=users,ou=everyone,o=example
     *
     * @param dnName
     * @param uidValue
     * @return
     */
    private String rebuildObjectDNByDNName(String dnName, String uidValue) {
        // Runs only when dnName differs from uid; String.replace rewrites every case-sensitive
        // occurrence of the text uid, wherever it appears in the DN.
        if (!"uid".equals(dnName)) {
            uidValue = uidValue.replace("uid", dnName);
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("get replaced uidValue[" + uidValue + "] by dnName[" + dnName + "]");
        }
        return uidValue;
    }

    /**
     * The job's own group DN wins. The groupDN entry of the property map is used only when the
     * job's value is empty and the map has entries, with a missing entry giving an empty string.
     * The two getters below follow the same order.
     */
    private String getGroupDN(SynchronizedJob job, Map srcProperties) {
        String groupDN = job.getGroupDN();
        if (StringHelper.isEmpty(groupDN) && null != srcProperties && srcProperties.size() > 0) {
            groupDN = srcProperties.get("groupDN") == null ? "" : (String) srcProperties.get("groupDN");
        }
        LOG.debug("get groupDN[" + groupDN + "] while execute ldap synchronize by SynchronizedJob[" + job
                + "], srcProperties[" + srcProperties + "]");
        return groupDN;
    }

    /**
     * Feeds rebuildObjectDN, which cuts a comma plus this value out of the DN.
     */
    private String getSourceBaseDN(SynchronizedJob job, Map srcProperties) {
        String sourceBaseDN = job.getSourceBaseDN();
        if (StringHelper.isEmpty(sourceBaseDN) && null != srcProperties && srcProperties.size() > 0) {
            sourceBaseDN = srcProperties.get("sourceBaseDN") == null ? "" : (String) srcProperties.get("sourceBaseDN");
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("get sourceBaseDN:" + sourceBaseDN);
        }
        return sourceBaseDN;
    }

    /**
     * Feeds rebuildObjectDN, which cuts this value followed by UserSourceConst.SOURCE_USER_DELIM
     * out of the DN, removing a per-source prefix from names.
     */
    private String getSourceFrom(SynchronizedJob job, Map srcProperties) {
        String sourceFrom = job.getSourceFrom();
        if (StringHelper.isEmpty(sourceFrom) && null != srcProperties && srcProperties.size() > 0) {
            sourceFrom = srcProperties.get("sourceFrom") == null ? "" : (String) srcProperties.get("sourceFrom");
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("get sourceFrom:" + sourceFrom);
        }
        return sourceFrom;
    }

    /**
     * 去掉everyone相关的分区标识、源baseDN及用户源前缀
     *
     * @param ldapDn
     */
    private String rebuildObjectDN(String sourceBaseDN, String ldapDn, String sourceFrom) {
        //处理everyone
        String resultLdapDn = StringHelper.replaceStr(ldapDn, ",EveryOne", "");
        // ',ou=EveryOne' does not contain ',EveryOne', because '=' rather than ',' precedes the
        // name, so it needs its own pass.
        resultLdapDn = StringHelper.replaceStr(resultLdapDn, ",ou=EveryOne", "");

        if (LOG.isDebugEnabled()) {
            LOG.debug("get everyOne filtered resultLdapDn[" + resultLdapDn + "] by ldapDn[" + ldapDn + "], ldapDn[" + ldapDn + "]");
        }

        // Skipped when no base DN is known, since the pattern would otherwise be a bare comma and
        // strip the DN's separators.
        if (!StringHelper.isEmpty(sourceBaseDN)) {
            resultLdapDn = StringHelper.replaceStr(resultLdapDn, "," + sourceBaseDN, "");
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("get sourceBaseDN filtered resultLdapDn[" + resultLdapDn + "] by sourceBaseDN[" + sourceBaseDN
                    + "], ldapDn[" + ldapDn + "]");
        }

        // Skipped for an empty sourceFrom, which would leave only the delimiter as the pattern.
        if (!StringHelper.isEmpty(sourceFrom)) {
            resultLdapDn = StringHelper.replaceStr(resultLdapDn, sourceFrom + UserSourceConst.SOURCE_USER_DELIM, "");
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("get sourceFrom filtered resultLdapDn[" + resultLdapDn + "] by sourceFrom[" + sourceFrom
                    + "], ldapDn[" + ldapDn + "]");
        }

        return resultLdapDn;
    }

    /**
     * @param dnName    分区属性键
     * @param groupDN   以#分割符命名的部门DN
     * @param sourceBaseDN
     * @return ldap  DN值 ou:xx, o:xx, or:xx, dc:xx
     */
    private String rebuildLdapDNByIdsSplitter(String dnName, String sourceBaseDN, String groupDN) {
        // A group value with no '#' that already contains the dnName text is taken as a finished
        // DN and returned unchanged.
        if (needNotToRebuildByIdsSplitter(dnName, groupDN)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("groupDN[" + groupDN + "] need not to rebuild by ids splitter # with dnName["
                        + dnName + "], sourceBaseDN[" + sourceBaseDN + "]");
            }
            return groupDN;
        }
        // The '#' path is split and read backwards to put the leaf RDN first: dnName ou and
        // EveryOne#Sales#East give ou=East,ou=Sales. If every level is skipped, the result is an
        // empty string.
        String[] groupRdnArray = groupDN.split("#");
        StringBuffer ldapDnValueBuffer = new StringBuffer();

        //逆序拼接各级部门rdn，跳过EveryOne及外部用户源根组
        for (int i = groupRdnArray.length - 1; i >= 0; i--) {
            String groupRdn = groupRdnArray[i];
            if ("EveryOne".equals(groupRdn) ||
                    UserSourceConst.EXTERNAL_USERSOURCE_ROOT_GROUP_NAME.equals(groupRdn)) {
                continue;
            }
            if (StringHelper.isEmpty(ldapDnValueBuffer.toString())) {
                ldapDnValueBuffer.append(dnName).append("=").append(groupRdn);
            } else {
                ldapDnValueBuffer.append(",").append(dnName).append("=").append(groupRdn);
            }
        }
        return ldapDnValueBuffer.toString();
    }

    /**
     * 部门DN中无分隔符#且已包含dnName时无需重建
     *
     * @param dnName
     * @param groupDN
     * @return
     */
    private boolean needNotToRebuildByIdsSplitter(String dnName, String groupDN) {
        // The check is a plain substring test over the whole string, not a match on an attribute
        // key.
        if (groupDN.indexOf("#") == -1 && groupDN.indexOf(dnName) != -1) {
            return true;
        }
        return false;
    }

    /**
     * 属性值抽取
     *
     * @param srcProperties
     * @param attributeName
     * @return
     */
    private String extraAttrValue(Map srcProperties, String attributeName) {
        // With a placeholder, the text between '${' and the first '}' is the lookup key and
        // surrounding text is ignored, so userPrincipalName=${cn}@DC=idm yields only the cn value,
        // and a missing key goes through avoidNull. Without one, everything after the first '=' is
        // the literal, so objectClass=top gives top. A '${' with no '}' makes substring throw.
        int attrNameIndex = attributeName.indexOf("${");
        String attrValue;
        if (attrNameIndex != -1) {
            // 对于包含${}这样格式的属性名采用映射方式取值
            String idsAttrName = attributeName.substring(attrNameIndex + 2, attributeName.indexOf("}"));
            attrValue = StringHelper.avoidNull((String) srcProperties.get(idsAttrName));
        } else {
            // 对于使用静态值的属性名直接取得其值作为属性值
            attrValue = attributeName.substring(attributeName.indexOf("=") + 1);
        }
        return attrValue;
    }

    /**
     * 装配配置
     *
     * @param connections
     * @return
     */
    protected Properties populateConfig(ConnectionInfo connections) {
        // Maps provider, url, userName and password to the JNDI factory, URL, principal and
        // credentials keys, always with simple authentication. Each value goes through avoidNull
        // before put because Properties, as a Hashtable, rejects null values.
        Properties properties = new Properties();
        properties.put(Context.SECURITY_AUTHENTICATION, "simple");
        properties.put(Context.INITIAL_CONTEXT_FACTORY, StringHelper.avoidNull((String) connections.get("provider")));
        properties.put(Context.PROVIDER_URL, StringHelper.avoidNull((String) connections.get("url")));
        properties.put(Context.SECURITY_PRINCIPAL, StringHelper.avoidNull((String) connections.get("userName")));
        properties.put(Context.SECURITY_CREDENTIALS, StringHelper.avoidNull((String) connections.get("password")));
        return properties;
    }


    @Override
    public String getName() {
        // getName and getDesc both report the same fixed label.
        return "LDAP";
    }

    @Override
    public String getDesc() {
        return "LDAP";
    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    /**
     * 尝试连接ldap
     *
     * @param connections
     */
    @Override
    public boolean validate(Map connections) throws SynchronizerException {
        boolean connectResult = false;
        String ldapUrl = (String) connections.get("url");
        String userDN = (String) connections.get("userName");
        String pwd = (String) connections.get("password");
        String ldapDriver = (String) connections.get("provider");
        // An empty provider falls back to the three-argument overload and its default factory.
        // Failures surface as SynchronizerException from tryConnect rather than as a false result.
        if (StringHelper.isEmpty(ldapDriver)) {
            connectResult = tryConnect(ldapUrl, userDN, pwd);
        } else {
            connectResult = tryConnect(ldapUrl, userDN, pwd, ldapDriver);
        }
        return connectResult;
    }


    /**
     * 尝试连接ldap
     *
     * @param ldapUrl
     * @param userDN
     * @param pwd
     * @return
     * @throws SynchronizerException
     */
    protected static boolean tryConnect(String ldapUrl, String userDN, String pwd) throws SynchronizerException {
        // com.sun.jndi.ldap.LdapCtxFactory is the LDAP context factory bundled with the JDK.
        return tryConnect(ldapUrl, userDN, pwd, "com.sun.jndi.ldap.LdapCtxFactory");
    }

    /**
     * 尝试连接ldap
     *
     * @param ldapUrl
     * @param userDN
     * @param pwd
     * @param ldapDriver
     * @throws SynchronizerException
     * @return
     */
    protected static boolean tryConnect(String ldapUrl, String userDN, String pwd, String ldapDriver,
                                        String protocol, String connectPool, String referral) throws SynchronizerException {

        // Creating an InitialDirContext performs the bind, so opening and closing it is the whole
        // test. URL, principal, password and driver must be non-null because Hashtable.put throws
        // NullPointerException on null values; the three optional settings are added only when
        // non-empty.
        Hashtable env = new Hashtable(5);
        env.put(Context.INITIAL_CONTEXT_FACTORY, ldapDriver);
        env.put(Context.PROVIDER_URL, ldapUrl);
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, userDN);
        env.put(Context.SECURITY_CREDENTIALS, pwd);
        if (StringHelper.isNotEmpty(protocol)) {
            env.put(Context.SECURITY_PROTOCOL, protocol);
        }
        if (StringHelper.isNotEmpty(connectPool)) {
            // com.sun.jndi.ldap.connect.pool is the JDK LDAP provider's switch for connection
            // pooling.
            env.put("com.sun.jndi.ldap.connect.pool", connectPool);
        }
        if (StringHelper.isNotEmpty(referral)) {
            env.put(Context.REFERRAL, referral);
        }
        if (LOG.isDebugEnabled()) {
            Hashtable logEnv = new Hashtable(env);
            logEnv.remove(Context.SECURITY_CREDENTIALS);
            LOG.debug("[ldap connection setting]: " + logEnv);
        }

        boolean result = false;
        DirContext ctx = null;
        // AuthenticationException is a subclass of NamingException, so it is caught first to get
        // its own code -110, and all other naming failures map to -120. The method therefore
        // either returns true or throws; it never returns false.
        try {
            ctx = new InitialDirContext(env);
            result = true;
        } catch (AuthenticationException e) {
            LOG.warn("ldap user password incorrect! ldapUrl=" + ldapUrl + ",driver=" + ldapDriver + ",userdn=" + userDN, e);
            throw new SynchronizerException(-110, e.getMessage());
        } catch (NamingException e) {
            LOG.error("ldap naming error! ldapUrl=" + ldapUrl + ",driver=" + ldapDriver + ",userdn=" + userDN, e);
            throw new SynchronizerException(-120, e.getMessage());
        } finally {
            // Runs on both paths; close tolerates the null left when the constructor threw.
            close(ctx);
        }
        return result;
    }

    protected static boolean tryConnect(String ldapUrl, String userDN, String pwd, String ldapDriver) throws SynchronizerException {
        // Passing null for protocol, pooling and referral leaves those keys out of the
        // environment.
        return tryConnect(ldapUrl, userDN, pwd, ldapDriver, null, null, null);
    }

    /**
     * Logs and swallows close failures so a problem releasing the context cannot replace the
     * result or exception from tryConnect's try block.
     */
    private static void close(DirContext ctx) {
        if (ctx != null) {
            try {
                ctx.close();
            } catch (NamingException e) {
                LOG.error("fail on close ldap context!", e);
            }
        }
    }
}

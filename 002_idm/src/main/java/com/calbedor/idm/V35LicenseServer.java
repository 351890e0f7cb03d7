/*
 * Verifies the installed license when the server starts and exposes its data to the rest of the
 * server. startServerInternal first calls prepareKeyManager to register a key finder and verifiers
 * on the VerifyManager. It then calls verify, maps any failure onto a specific license exception,
 * and stores the resulting IDSLicenseInfo in keyInfo. A successful start may also lower the SSO
 * session limit in global configuration. The remaining public methods read from keyInfo, or
 * delegate to keyManager to produce the machine code or write a new key.
 */
package com.calbedor.idm;

import com.calbedor.crypt.KeyAPI;
import com.calbedor.crypt.KeyException;
import com.calbedor.dev4.exception.LicenseException;
import com.calbedor.dev4.license.LicenseInfo;
import com.calbedor.dev4.license.VerifyManager;
import com.calbedor.idm.exception.license.IDSLicenseException;
import com.calbedor.idm.exception.license.IDSLicenseExpiredException;
import com.calbedor.idm.exception.license.IDSLicenseIllegalException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.system.ConfigKey;
import com.calbedor.idm.system.license.IDSLicenseInfo;
import com.calbedor.idm.system.license.IDSV3KeyFinder;
import com.calbedor.idm.system.license.IDSV3KeyVerifier;
import com.calbedor.idm.system.license.TRSJNIBasedVerifier;
import com.calbedor.idm.util.DateUtil;
import com.calbedor.idm.util.StringHelper;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * 3.5版本的IDS注册管理服务器
 * 
 */
public class V35LicenseServer extends BaseLicenseServer {

    private static final Logger LOG = Logger.getLogger(V35LicenseServer.class);

    /**
     * IDS只支持V3版本的Key
     */
    private VerifyManager  keyManager = new VerifyManager();
    /**
     * Starts as the null license object, so the getters work before a successful start. It is
     * replaced only after verify returns an IDSLicenseInfo.
     */
    private IDSLicenseInfo keyInfo    = IDSLicenseInfo.getNullLicenseInfo();
    /**
     * Context used both to update global configuration and to log system events.
     */
    private IDSContext     idsCtx;

    public V35LicenseServer(IDSContext ics) {
        idsCtx = ics;
    }

    @Override
    protected void startServerInternal(String basePath)
            throws IDSLicenseException {
        // Must run before verify, because verify depends on the finder and verifiers registered
        // here.
        prepareKeyManager(basePath);
        LicenseInfo licenseInfo = null;
        try {
            licenseInfo = keyManager.verify();
        } catch (Exception e) {
            // Errors are classified by the message text, which must begin with a KeyException's
            // string form followed by a code. The emptiness check keeps startsWith away from a
            // null message.
            if (!StringHelper.isEmpty(e.getMessage())
                    && e.getMessage().startsWith(
                            "com.calbedor.crypt.KeyException: 19504")) {
                throw new IDSLicenseExpiredException(
                        "license has already expired! origin err: " + e, e);
            }
            if (!StringHelper.isEmpty(e.getMessage())
                    && e.getMessage().startsWith(
                            "com.calbedor.crypt.KeyException: 19505")) {
                throw new IDSLicenseIllegalException(
                        "license is illegal,please make sure your key is valid! origin err: "
                                + e, e);
            }

            // Any message that matches neither code ends up as this generic verification failure.
            throw new IDSLicenseException(
                    "fail to verify license! origin err: " + e, e);
        }// end try-catch(Exception)

        // instanceof is also false for a null result, so a verify that returns null is rejected
        // here as well.
        if (!(licenseInfo instanceof IDSLicenseInfo)) {
            throw new IDSLicenseException("Wrong license type: " + licenseInfo);
        }

        keyInfo = (IDSLicenseInfo) licenseInfo;

        onLicenseServerStarted(keyInfo);
    }

    /**
     * 在license server启动之后做相关信息的初始化
     * 
     * @param keyInfo
     */
    private void onLicenseServerStarted(IDSLicenseInfo keyInfo) {
        setMaxSessionLimit(keyInfo);
    }

    /**
     * 根据key设置最大SSO会话数
     * 
     * @param keyInfo
     */
    private void setMaxSessionLimit(IDSLicenseInfo keyInfo) {
        // The license counts sessions in units of ten thousand. A license value of 15 gives
        // 150000, which is below 200000 and is written to configuration. A value of 20 gives
        // 200000, which leaves the configured limit unchanged.
        int sessionLimitInLicense = keyInfo.getSessionLimits() * 10000;
        try {
            if (sessionLimitInLicense < 200000)
                idsCtx
                        .getGlobalConfigMgr()
                        .updateConfig(
                                ConfigKey.SYS_SSO_SSOSESSION_COUNTLIMIT,
                                new Integer(sessionLimitInLicense).toString());
        } catch (Exception e) {
            // A failed configuration update is only logged, so startup still completes.
            LOG.error("set max sessionLimit by license fail!", e);
        }// end try-catch(Exception)
    }

    /**
     * 准备key管理器
     * 
     * @param basePath
     */
    private void prepareKeyManager(String basePath) {
        // 注册key的搜索器
        keyManager.registerPrimaryKeyFinder(new IDSV3KeyFinder(basePath));

        // 注册主key验证器
        try {
            // Building or registering the JNI-based verifier can throw KeyException. In that case
            // the pure-Java verifier becomes the primary verifier instead of being added as the
            // default one.
            keyManager.registerPrimaryKeyVerifier(new TRSJNIBasedVerifier());

            // 注册默认验证器
            keyManager.registerKeyVerifier(new IDSV3KeyVerifier());
        } catch (KeyException e) {
            idsCtx.getLogManager().logSysEvent("加载JNI Key验证器失败",
                    e.toString());

            keyManager
                    .registerPrimaryKeyVerifier(new com.calbedor.idm.system.license.IDSV3KeyVerifier());

            LOG.info("fail to register TRSJNIBasedVerifier, so ignore it; only use these PureJava verifiers: "
                            + keyManager.listKeyVeriferClass(),
                    e);
        }// end try-catch

        // 输入日志信息
        LOG.info("IKeyHolders: " + keyManager.listKeyFinderClass());
        LOG.info("IKeyVerifiers: " + keyManager.listKeyVeriferClass());
    }

    public int getAvailableTrialDays() {
        return keyInfo.getAvailableTrialDays();
    }

    public long getAlreadyExpiredTime() {
        return keyInfo.getAlreadyExpiredTime();
    }

    public void updateTrialRemainDays() {
    }

    public void logExpiryEvent(long expiryCheckIntervalTime) {
        // Logs only when the time since expiry lies strictly between one and two intervals. With
        // an interval of 3600000, an elapsed time of 5000000 logs, while 3600000 or 7200000 does
        // not.
        long expiredTime = getAlreadyExpiredTime();
        if (expiredTime > expiryCheckIntervalTime
                && expiredTime < 2 * expiryCheckIntervalTime) {
            // The date shown is the expiry date plus one day, that is 86400000 milliseconds.
            idsCtx
                    .getLogManager()
                    .log(
                            "系统注册码到期, 到期时间["
                                    + DateUtil
                                            .timeMillisToString(keyInfo
                                                    .getExpireDate().getTime()
                                                    + 86400000L)
                                    + "]", "N/A",
                            (byte) 4, "ids", 0, null);

            LOG.warn("系统注册码到期, 到期时间["
                    + DateUtil.timeMillisToString(keyInfo.getExpireDate().getTime()
                            + 86400000L) + "]");
        }
    }

    @Override
    public int getLicenseStatus() {
        return keyInfo.getLicenseStatus();
    }

    /**
     * 获取系统机器码
     * 
     * @return
     */
    public String getRegUserCode() {
        return keyManager.generateMachineCode();
    }

    @Override
    public boolean licenseRegistered() {
        return false;
    }

    public boolean isClusterEdition() {
        return keyInfo.isClusterEdition();
    }

    /**
     * No valid license means either that keyInfo reports itself invalid, or that it is valid but
     * has negative trial days left. Zero trial days still counts as valid.
     */
    public boolean noValidLicense() {
        if (keyInfo.isValid()) {
            if (getAvailableTrialDays() < 0) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * 写出新的注册码
     * 
     * @param basePath
     * @param lc
     * 
     * @throws IOException
     * @throws IDSLicenseException
     */
    public void writeLicenseCode(String basePath, String lc)
            throws IOException, IDSLicenseException {
        if (StringHelper.isEmpty(lc)) {
            throw new IDSLicenseException("License不能为空");
        }
        lc = lc.trim();

        try {
            // A LicenseException from the key manager is wrapped, so callers only need to handle
            // IDSLicenseException.
            keyManager.writeKey(lc);
        } catch (LicenseException e) {
            throw new IDSLicenseException(e);
        }
    }

    public IDSLicenseInfo getLicenseInfo() {
        return keyInfo;
    }

    /**
     * 生成IDS系统的示例key
     * 
     * @return
     */
    public final static String generateDemoKey() {
        // Stays empty when generation fails, because the exception is only logged. On success the
        // generated code is prefixed with IDS@.
        String actual = "";
        try {
            KeyAPI keyAPI = KeyAPI.getInstance();
            String magicCode = keyAPI.generateDemo(TRSJNIBasedVerifier
                    .getSign(), "10", "35", "10", "1 15 10w 1w");
            actual = "IDS@" + magicCode;
        } catch (Exception e) {
            LOG.error("Generate demo key error", e);
        }
        return actual;
    }// end method: generateDemoKey()
}

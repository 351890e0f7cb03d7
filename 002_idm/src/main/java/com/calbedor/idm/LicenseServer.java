/*
 * Loads and checks a signed license code from the trsids.key file under a base path, and keeps the
 * result in a License record that the status getters read. startServerInternal must run before any
 * getter, because lic stays null until then. The code is split at its first '-' into a payload and
 * a Base64 signature, which is verified with the public key loaded in the constructor. The
 * payload's first character selects a trial or a registered license. Trial licenses keep their
 * start date and length so the expiry checker can recompute the remaining days.
 */
package com.calbedor.idm;

import com.calbedor.idm.exception.license.IDSLicenseException;
import com.calbedor.idm.security.KeyPairUtil;
import com.calbedor.idm.system.license.IDSLicenseInfo;
import com.calbedor.idm.util.Base64Util;
import com.calbedor.idm.util.ConfigFileModifier;
import com.calbedor.idm.util.DateUtil;
import com.calbedor.idm.util.MacAddrUtil;
import com.calbedor.idm.util.PropertyUtil;
import com.calbedor.idm.util.SerialUtil;

import java.io.File;
import java.io.IOException;
import java.security.PublicKey;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 1 启动时加载trsids.key中的授权码.<br>
 * 2 授权文件trsids.key不存在或无法加载, 这种情况下, 状态为license不存在.<br>
 * 3 授权码无效, 这种情况下, 当作未注册来处理. 
 * 
 */
public class LicenseServer extends BaseLicenseServer {
	private static final Logger LOG=Logger.getLogger(LicenseServer.class);

	/**
	 * Index where the type-specific part of the payload starts; the dash must come after it, so a
	 * payload has at least six characters.
	 */
	private static final int POS_MC = 5;

	private File licenseFile;

	/**
	 * Replaced by each parseLicense. A failed file load sets it to STATUS_KEYMISSED, and a
	 * rejected code sets it to STATUS_EXPIRED.
	 */
	private License lic;

	private String sysRegUserCode;

	private PublicKey publicKey=null;

	private IdentityServer idsServer;

	/**
	 * 一天的毫秒数.
	 */
	private final long ONE_DAY_TIME_MILLIS = 86400000; //24*3600*1000;

	public LicenseServer(IdentityServer idsServer) {
		this.idsServer=idsServer;
		//load the public key.
		publicKey=(PublicKey)SerialUtil.loadObject("/license.PuK");
	}

	/**
	 * remainDays, daysToTrial and startTrialDate are filled only for trial licenses; registered
	 * ones keep the defaults.
	 */
	private class License {
		private int nodeAmount;

		private int remainDays;

		private int licenseStatus;

		private Date startTrialDate;

		private int daysToTrial;

		private License() {
			licenseStatus = LicenseConst.STATUS_EXPIRED;
		}

		private License(int licenseStatus) {
			this.licenseStatus = licenseStatus;
		}
	}

	public int getAvailableTrialDays() {
		return lic.remainDays;
	}

	public long getAlreadyExpiredTime() {
		// Remaining days are negated and turned into milliseconds: 3 days left gives -259200000,
		// so a running trial is never positive, and -2 days gives 172800000.
		return -1*(lic.remainDays *(ONE_DAY_TIME_MILLIS));
	}

	public void logExpiryEvent(long expiryCheckIntervalTime){
		//用时间, 而不是剩余的天数.
		long expiredTime = this.getAlreadyExpiredTime();
		if ( ( expiredTime > ONE_DAY_TIME_MILLIS)
				&& (expiredTime < (2 * ONE_DAY_TIME_MILLIS) ) ){
			idsServer.getModelService().getLogManager().log(
					"系统注册码到期!", "N/A", (byte) 4, "ids", 0, null );
			LOG.warn("系统注册码到期!");
		}
	}

	protected void startServerInternal(String basePath) throws IDSLicenseException{
		if ( LOG.isDebugEnabled() )
			LOG.debug("parse license from "+basePath + ", idsServer: "+idsServer);
		parseLicense(basePath);
	}

	private void parseLicense(String basePath) throws IDSLicenseException {
		licenseFile = new File(basePath, LicenseConst.IDS_LICENSE_FILE_NAME);
		// 加载原授权数据.
		Properties props = null;
		// A missing or unreadable file marks the license STATUS_KEYMISSED before throwing, so
		// getters still answer after the failure propagates through startServer.
		try {
			props = PropertyUtil.assertAndLoadProperties(licenseFile);
		} catch (Exception e) {
			lic = new License(LicenseConst.STATUS_KEYMISSED);
			throw new IDSLicenseException("fail to load file ["+licenseFile+"]",e);
		}

		//根据授权码来验证.
		String licenseCode=props.getProperty(LicenseConst.KEY_LICENSECODE);
		LOG.info("load trs ids license:"+props);
		try{
			// A rejected code, including a null licenseCode property, leaves lic as a default
			// License with STATUS_EXPIRED before the exception is rethrown.
			lic = parseCode2License(licenseCode);
		} catch ( IDSLicenseException e ){
			lic = new License();
			throw e;
		}
	}	

	/**
	 * A trial payload starts with 'T' and a node-count digit, and from index 5 holds the day
	 * count, then 'S', then a yyyyMMdd start date; a registered one starts with 'R' and holds a
	 * machine code from index 5.
	 */
	private License parseCode2License(String licenseCode)
			throws IDSLicenseException {
		if(licenseCode==null){
			throw new IDSLicenseException("license为空!");
		}

		int posSign=licenseCode.indexOf('-');
		// A dash at index 5 or earlier, or no dash at all (-1), is rejected before the signature
		// is checked.
		if ( posSign <= POS_MC ){
			throw new IDSLicenseException("注册码: "+licenseCode+" 不正确！");
		}
		String info=licenseCode.substring(0,posSign);
		String sign=licenseCode.substring(posSign+1);
		// The signature covers the payload bytes in the platform default charset, and the payload
		// is parsed only after this check passes.
		if (!KeyPairUtil.verifySignature(publicKey, info.getBytes(), 
				Base64Util.decodeBase64(sign.getBytes()))){
			throw new IDSLicenseException("注册码: "+licenseCode+" 签名不正确！");
		}
		// 授权的节点个数
		int nodeAmount=info.charAt(1)-'0';
		// The node count is the character at index 1 minus '0': '3' gives 3, while '0' gives 0 and
		// is rejected; characters above '9', such as 'A', give larger counts (17).
		if ( nodeAmount <= 0 ) {
			throw new IDSLicenseException("注册码: "+licenseCode+" 不正确！");
		}

		char licenseType = info.charAt(0);
		int remainDays = 0;
		int licenseStatus= LicenseConst.STATUS_EXPIRED;
		License tempLicense = new License();
		switch ( licenseType ){
		case 'T': //TEMP
			String trialInfo = info.substring(POS_MC);
			int pos=trialInfo.indexOf('S');
			// pos must be at least 1 so the day count has a digit; a missing 'S' gives -1 and is
			// rejected.
			if ( pos <= 0 ){
				throw new IDSLicenseException("注册码: "+licenseCode+" 不正确！");
			}

			String strTrialDays = trialInfo.substring(0,pos);
			int daysToTrial=Integer.parseInt(strTrialDays);

			String startDateStr = trialInfo.substring(pos+1);
			Date startDate;
			try {
				startDate=new SimpleDateFormat("yyyyMMdd").parse(startDateStr);
			} catch (ParseException e) {
				throw new IDSLicenseException("注册码: "+licenseCode+" 不正确！");
			}

			int daysTrialed=DateUtil.betweenDays(
					Calendar.getInstance(), DateUtil.toCalendar(startDate));

			// With a 60-day trial, daysTrialed 45 leaves remainDays 15, and 60 leaves 0 but is
			// still accepted as a trial; 61 is rejected as expired.
			if ( daysTrialed > daysToTrial ){
				throw new IDSLicenseException("注册码: "+licenseCode+" 已经过期！");
			}
			remainDays = daysToTrial - daysTrialed;
			licenseStatus = LicenseConst.STATUS_TEMP;

			tempLicense.licenseStatus=licenseStatus;
			tempLicense.nodeAmount=nodeAmount;
			tempLicense.daysToTrial=daysToTrial;
			tempLicense.startTrialDate=startDate;
			tempLicense.remainDays=remainDays;
			return tempLicense;

		case 'R': //registered
			// A registered license carries a machine code from index 5 that MacAddrUtil must
			// accept; no trial fields are set.
			String machineCode = info.substring(POS_MC);
			if (! MacAddrUtil.isValidMachineCode(machineCode)){
				throw new IDSLicenseException("机器码: "+machineCode
						+" 不正确,"+info);
			}
			licenseStatus = LicenseConst.STATUS_REGED;

			tempLicense.licenseStatus=licenseStatus;
			tempLicense.nodeAmount=nodeAmount;
			return tempLicense;

		default:
			throw new IDSLicenseException("注册码: "+licenseCode+" 不正确！");
		}
	}

	public void updateTrialRemainDays(){
		// Repeats the parse-time computation against today; it reads startTrialDate, which only
		// trial licenses set.
		int daysTrialed=DateUtil.betweenDays(
				Calendar.getInstance(), DateUtil.toCalendar(lic.startTrialDate));
		lic.remainDays = lic.daysToTrial - daysTrialed;
	}

	public String getRegUserCode() {
		// The machine code is computed on the first call and cached for the life of this object.
		if ( sysRegUserCode == null )
			sysRegUserCode = MacAddrUtil.getPrimaryMacInHex();
		return sysRegUserCode;
	}

	public int getLicenseStatus() {
		return lic.licenseStatus;
	}

	public boolean noValidLicense() {
		// Trial status counts as valid here, even with zero or negative days left; only the
		// expired and missing states return true.
		if ( (lic.licenseStatus == LicenseConst.STATUS_EXPIRED)
				|| (lic.licenseStatus == LicenseConst.STATUS_KEYMISSED) )
			return true;
		else
			return false;
	}

	public boolean isClusterEdition() {
		// A license for 2 or more nodes counts as a cluster edition; a license for 1 node does
		// not.
		if ( lic.nodeAmount > 1 )
			return true;
		else
			return false;
	}

	/**
	 * 若授权码合法, 则写入授权文件trsids.key.
	 * 
	 * @param lc
	 * @throws IOException 
	 * @throws IDSLicenseException 
	 */
	public void writeLicenseCode(String basePath, String lc) throws IOException, IDSLicenseException{
		// When the file is absent, an empty one is created under basePath before the code is
		// checked, so an invalid code can still leave an empty trsids.key behind.
		if ( (licenseFile==null) || (!licenseFile.isFile()) ){
			licenseFile=new File(basePath, LicenseConst.IDS_LICENSE_FILE_NAME);
			licenseFile.createNewFile();
			LOG.warn("license file not found, create a new "+LicenseConst.IDS_LICENSE_FILE_NAME+" ");
		}
		if ( !licenseFile.canWrite()){
			throw new IDSLicenseException("注册失败，license文件: ["
					+licenseFile+"] 不可写!");
		}

		//检查. 若非法, 抛出IDSLicenseException
		parseCode2License(lc);
		// Only the file is changed; lic keeps its old status until parseLicense runs again on the
		// next start.
		ConfigFileModifier cfm = new ConfigFileModifier(licenseFile);
		cfm.modifyProperty(LicenseConst.KEY_LICENSECODE, lc);
		cfm.saveModifies(); 
	}
	
	public IDSLicenseInfo getLicenseInfo(){
		return null;
	}
}

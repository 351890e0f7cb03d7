package com.calbedor.idm.data.bo;

import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.usersource.IUserSourceManager;
import com.calbedor.idm.model.usersource.UserCreator;
import com.calbedor.idm.model.usersource.accessor.IUserSourceAccessor;
import com.calbedor.idm.model.usersource.authenticate.IUserSourceAuthenticator;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.hibernate.util.StringHelper;

/**
 * 用户源业务对象
 */
public class UserSource {
	// 日志定义
	private static final Logger LOG = Logger.getLogger(UserSource.class);
	// 用户源数据存储中的唯一标识号
	private int id;
	// 用户源名称
	private String sourceName;
	// 用户源显示名称
	private String displayName;
	// 用户源描述信息
	private String desc;
	// 用户源类型
	private String type;
	// 用户源是否可用
	private boolean availabe;
	// 用户源状态
	private String status;
	// 用户源认证器接口实现类全类名
	private String authClassName;
	// 用户源搜索器接口实现类全类名
	private String accessClassName;
	// 用户源配置信息
	private String sourceCfg;
	// 用户源上次同步组信息时间
	private long lastGroupScanTime;
	// 用户源上次同步用户信息时间
	private long lastUserScanTime;
	// 用户源搜索器接口实现类
	private IUserSourceAccessor accessor;
	// 用户源认证器接口实现类
	private IUserSourceAuthenticator authenticator;
	// 用户源管理器接口实现类
	public IUserSourceManager userSourceMgr;
	// 限制的用户组名或DN列表
	private List restrictGroupNameOrDns = null;

	/**
	 * 方法功能:加载用户源, 反射实例化用户源认证器和搜索器并启动, 根据结果更新用户源状态
	 * @throws IdMException
	 */
	public void start() throws IdMException {
		// Both classes are loaded by name and built with their no-argument constructors. Any
		// failure in loading, casting or starting lands in the catch below, so start() never
		// throws to its caller. Each component gets this source before its start() runs. The
		// accessor gets the manager only after its start() returns.
		try {
			// 实例化用户源认证器
			authenticator = (IUserSourceAuthenticator) Class.forName(authClassName).newInstance();
			//实例化用户源搜索器
			accessor = (IUserSourceAccessor) Class.forName(accessClassName).newInstance();
			// 为用户源认证器设置用户源
			authenticator.setUserSource(this);
			//为用户源搜索器设置用户源
			accessor.setUserSource(this);
			// 开启认证器服务
			authenticator.start();
			// 开启搜索器服务
			accessor.start();
			// 为搜索器设置用户源管理器
			accessor.setSourceManager(userSourceMgr);
		} catch (Exception e) {
			LOG.error("authenticator or accessor start fail,authClassName:" + authClassName
					+ ", accessClassName:" + accessClassName  + ",sourceName" + sourceName, e);
			// Status records the exception class and message, e.g.
			// "启动失败:java.lang.ClassNotFoundException,a.B". A component created or started before
			// the failure stays assigned to its field.
			setStatus("启动失败:" + e.getClass().getName() + "," + e.getMessage());
			availabe = false;
			return;
		}
		LOG.debug("authenticator and accessor start success, authenticator:" + authenticator
				+ ", accessor:" + accessor + ", userSourceManager:" + userSourceMgr);
		// This is reached only when both components have started; status and availabe are always
		// set together.
		status = "正常";
		availabe = true;
	}

	/**
	 * 功能描述: 设置用户源管理器
	 * @param userSourceMgr
	 */
	public void setUserSourceManager(IUserSourceManager userSourceMgr) {
		// Set this before start(), which hands the current value to the accessor. A manager set
		// afterwards does not reach an accessor that is already running.
		this.userSourceMgr = userSourceMgr;
	}

	/**
	 * 功能描述: 获取用户源显示名称
	 * @return
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * 功能描述: 设置用户源显示名称
	 * @param displayName
	 */
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * 功能描述: 获取用户源搜索器
	 * @return
	 */
	public IUserSourceAccessor getAccessor() {
		return accessor;
	}

	/**
	 * 功能描述: 获取用户源认证器
	 * @return
	 */
	public IUserSourceAuthenticator getAuthenticator() {
		return authenticator;
	}

	/**
	 * 功能描述: 获取用户源唯一ID
	 * @return
	 */
	public int getId() {
		return id;
	}

	/**
	 * 功能描述: 设置用户源唯一ID
	 * @param id
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * 功能描述: 获得用户源名称
	 * @return
	 */
	public String getSourceName() {
		return sourceName;
	}

	/**
	 * 功能描述: 设置用户源名称
	 * @param name
	 */
	public void setSourceName(String name) {
		this.sourceName = name;
	}

	/**
	 * 功能描述: 获得用户源类型
	 * @return
	 */
	public String getType() {
		return type;
	}

	public boolean isLDAP() {
		return "LDAP".equalsIgnoreCase(type);
	}

	public boolean isAD() {
		return "AD".equalsIgnoreCase(type);
	}

	/**
	 * LDAP和AD用户源按DN标识用户和组织
	 */
	public boolean isDirectory() {
		return isLDAP() || isAD();
	}

	public boolean isInternalSource() {
		return UserCreator.isInternalSource(sourceName);
	}

	/**
	 * 功能描述: 设置用户源类型
	 * @param type
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * 功能描述: 获得用户源搜索器类名
	 * @return
	 */
	public String getAccessClassName() {
		return accessClassName;
	}

	/**
	 * 功能描述: 设置用户源搜索器类名称
	 * @param accessorClassName
	 */
	public void setAccessClassName(String accessorClassName) {
		this.accessClassName = accessorClassName;
	}

	/**
	 * 功能描述: 获取用户源认证器类名
	 * @return
	 */
	public String getAuthClassName() {
		return authClassName;
	}

	/**
	 * 功能描述: 设置用户源认证器类名称
	 * @param authClassName
	 */
	public void setAuthClassName(String authClassName) {
		this.authClassName = authClassName;
	}

	/**
	 * 功能描述: 获取用户源配置内容
	 * @return
	 */
	public String getSourceCfg() {
		return sourceCfg;
	}

	/**
	 * 功能描述: 设置用户源配置内容
	 * @param sourceCfg
	 */
	public void setSourceCfg(String sourceCfg) {
		this.sourceCfg = sourceCfg;
	}

	/**
	 * 功能描述: 获取用户源属性信息
	 * @return
	 */
	public Properties getSourceProperty() {
		// Each call parses sourceCfg into a new Properties object, so changes to the result are
		// not kept. A null or empty config gives an empty Properties.
		Properties props = new Properties();
		// 判断字段是否为空
		if (StringHelper.isEmpty(sourceCfg)) {
			return props;
		}
		StringReader in = new StringReader(sourceCfg);
		try {
			props.load(in);
		} catch (IOException e) {
			// On a read error, this logs it and returns whatever was parsed before the error.
			LOG.error("load source properties error!", e);
		}
		return props;
	}

	/**
	 * 功能描述: 判断用户源是否可用
	 * @return
	 */
	public boolean isAvailabe() {
		return availabe;
	}

	/**
	 * 功能描述: 获取用户源状态
	 * @return
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * 功能描述: 设置用户源状态
	 * @param status
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * 功能描述: 获取用户源描述
	 * @return
	 */
	public String getDesc() {
		return desc;
	}

	/**
	 * 功能描述: 设置用户源描述
	 * @param desc
	 */
	public void setDesc(String desc) {
		this.desc = desc;
	}

	/**
	 * 功能描述: 获取限制用户组或者用户DN
	 * @return
	 */
	public List getRestrictGroupNameOrDns() {
		return restrictGroupNameOrDns;
	}

	/**
	 * 功能描述: 设置限制用户组或者用户DN
	 * @param restrictGroupNameOrDns
	 */
	public void setRestrictGroupNameOrDns(List restrictGroupNameOrDns) {
		this.restrictGroupNameOrDns = restrictGroupNameOrDns;
	}

	/**
	 * 功能描述: 获取上次组同步时间
	 * @return
	 */
	public long getLastGroupScanTime() {
		return lastGroupScanTime;
	}

	/**
	 * 功能描述: 设置上次组同步时间
	 * @param lastGroupScanTime
	 */
	public void setLastGroupScanTime(long lastGroupScanTime) {
		this.lastGroupScanTime = lastGroupScanTime;
	}

	/**
	 * 功能描述: 获取上次用户同步时间
	 * @return
	 */
	public long getLastUserScanTime() {
		return lastUserScanTime;
	}

	/**
	 * 功能描述: 设置上次用户同步时间
	 * @param lastUserScanTime
	 */
	public void setLastUserScanTime(long lastUserScanTime) {
		this.lastUserScanTime = lastUserScanTime;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("sourceName:").append(getSourceName()).append(";");
		sb.append("sourceManager:").append(userSourceMgr).append(";");
		sb.append("accessClassName:").append(accessClassName).append(";");
		sb.append("authClassName:").append(authClassName).append(";");
		return sb.toString();
	}
}

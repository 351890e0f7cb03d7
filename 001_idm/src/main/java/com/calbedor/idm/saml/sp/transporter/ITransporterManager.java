package com.calbedor.idm.saml.sp.transporter;

/**
 * 
 * ITransporter的管理器，保存和维护ITransporter的实例。
 * 
 */
public interface ITransporterManager {

	/**
	 * Must run before getTransporter, which reads the map that start() builds.
	 */
	public abstract void start();

	public abstract void stop();

	/**
	 * 按照Transporter名称获取ITransporter实例。
	 * 
	 * @param name
	 *            Transporter在TransporterManage唯一的名称。
	 * @return ITransporter
	 */
	public abstract ITransporter getTransporter(String name);

	/**
	 * 从TransporterManager的管理中移除实例。
	 * 
	 * @param name
	 *            Transporter在TransporterManage唯一的名称。
	 */
	public abstract void removeTransporter(String name);
}

/*
 * Supplies the shared start and stop sequence and the status tests for license servers, and leaves
 * status lookup and loading to subclasses. startServer runs the subclass's startServerInternal and
 * logs the status text. Only when the status is trial does it start a named background thread.
 * That thread wakes every 3000 ms to refresh the remaining days and the expiry log, until the
 * license is registered or the thread is interrupted. stopServer interrupts that thread before it
 * calls the subclass hook.
 */
package com.calbedor.idm;

import com.calbedor.idm.exception.license.IDSLicenseException;

import org.apache.log4j.Logger;

public abstract class BaseLicenseServer implements ILicenseServer {
	private static final Logger LOG=Logger.getLogger(BaseLicenseServer.class);
	
	public boolean licenseRegistered() {
		if ( getLicenseStatus() == LicenseConst.STATUS_REGED )
			return true;
		else
			return false;
	}

	public boolean licenseStillOnTrail() {
		if ( getLicenseStatus() == LicenseConst.STATUS_TEMP )
			return true;
		else
			return false;
	}

	public String getLicenseStatusAsStr(){
		return LicenseConst.getStatusString(getLicenseStatus(), getAvailableTrialDays());
	}

	/**
	 * If startServerInternal throws, the exception propagates before any logging, and no checker
	 * thread is created.
	 */
	public final void startServer(String basePath) throws IDSLicenseException {
		this.startServerInternal(basePath);
		LOG.info(this.getLicenseStatusAsStr());
		if ( this.licenseStillOnTrail() ){
			LOG.info("still on trial, so start LicenseExpireChecker");
			expireChecker=new Thread(new LicenseExpireChecker(this));
			expireChecker.setName("TRSIDS.ExpireChecker");
			expireChecker.start();
		}
	}

	protected abstract void startServerInternal(String basePath) throws IDSLicenseException;

	/**
	 * The field is interrupted and then cleared, so a second stopServer call skips the interrupt;
	 * stopServerInternal runs on every call.
	 */
	public final void stopServer(){
		if ( expireChecker != null ){
			expireChecker.interrupt();
			expireChecker=null;
		}
		this.stopServerInternal();
	}
	
	protected void stopServerInternal(){
	}

	public abstract int getLicenseStatus();

	private Thread expireChecker;
	/**
	 * 试用授权过期检查线程。试用时, 定期检查是否已经过期并记录日志。
	 * 
	 */
	protected class LicenseExpireChecker implements Runnable {
		private static final int SLEEP_INTERVER = 3000;

		private ILicenseServer licenseServer;

		LicenseExpireChecker(ILicenseServer licenseServer) {
			this.licenseServer = licenseServer;
		}

		public void run() {
			LOG.info("ExpireChecker Started.");
			// Registration is checked again on each pass, so a license that becomes registered
			// ends the loop after the current sleep and updates.
			while ( ! Thread.currentThread().isInterrupted() 
					&& ! licenseServer.licenseRegistered() ){
				try {
					Thread.sleep(SLEEP_INTERVER);
				} catch (InterruptedException e) {
				}

				try{
					licenseServer.updateTrialRemainDays();
				}catch(Exception err){
					LOG.error("error while update trial remain days, error="+err);
				}

				try{
					licenseServer.logExpiryEvent(SLEEP_INTERVER);
				}catch(Exception error){
					LOG.error("error while judge and log license expiry event, error info:"+error);
				}
			} // end while
			LOG.info("ExpireChecker Stopped.");
		}
	}
}

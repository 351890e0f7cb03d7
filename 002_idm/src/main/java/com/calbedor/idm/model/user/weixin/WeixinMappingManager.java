/*
 * Stores and queries Weixin bindings between a user's open id and an app's Weixin id as
 * WeixinMapping rows, written through the context's database accessor. start must run first,
 * because it captures the context and accessor that every other method uses. record inserts an
 * unbound row. bind looks up a row for the same open id and app Weixin id, marks it bound with the
 * current time, then updates it if it is already stored or saves it if it is new. Throwables from
 * save and update are logged and not rethrown.
 */
package com.calbedor.idm.model.user.weixin;

import com.calbedor.idm.data.access.IDBAccessor;
import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.WeixinMapping;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IContextModule;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.LogUtil;
import com.calbedor.idm.util.RequestContext;
import com.calbedor.idm.util.StringHelper;

import java.util.List;

import org.apache.log4j.Logger;

public class WeixinMappingManager implements IWeixinMappingManager, IContextModule {
	
	private IDBAccessor dbAccessor;

	private IDSContext idsCtx;
	
	private static Logger logger = Logger.getLogger(WeixinMappingManager.class);

	@Override
	public void start(IDSContext idsCtx) throws IdMException {
		// These two fields are assigned only here, so start is a precondition for every other
		// method.
		this.idsCtx = idsCtx;
		this.dbAccessor = idsCtx.getDbAccessor();
		
	}

	@Override
	public String getConsoleName() {
		return getClass().getSimpleName();
	}

	@Override
	public void stop() {
		
	}

	@Override
    public void bind(String userOpenId,
			CoApp coApp, String appWeixinID) throws IdMException {
		// A null app makes this call do nothing rather than fail.
		if (coApp != null){
			bind(userOpenId, coApp.getCoAppName(), appWeixinID);
		}
	}
	
	@Override
    public void bind(String userOpenId,
			String coAppName, String appWeixinID) throws IdMException {
		// The lookup ignores the binding flag, so a row written earlier by record is turned into a
		// binding instead of being duplicated.
		WeixinMapping weixinMapping = getBinding(userOpenId, appWeixinID);
		if (weixinMapping == null){
			weixinMapping = new WeixinMapping();
		}
		weixinMapping.setAppWeixinID(appWeixinID);
		weixinMapping.setCoAppName(coAppName);
		weixinMapping.setUserOpenId(userOpenId);
		weixinMapping.setBindingTime(System.currentTimeMillis());
		weixinMapping.setBinding(true);
		// A positive id means the row is already persisted. Such a row keeps its original node
		// key, which is set only on the insert path below.
		if (weixinMapping.getId() > 0){
            // A failed write is only logged, so the caller gets no exception and cannot tell the
            // binding was not stored.
            try {
                dbAccessor.update(weixinMapping);
            } catch (Throwable e) {
                logger.error("", e);
            }
            return;
		}
        weixinMapping.setNodeKey(idsCtx.getNodeKey());
        try {
            dbAccessor.save(weixinMapping);
        } catch (Throwable e) {
            logger.error("", e);
        }
	}
	@Override
    public void update(WeixinMapping weixinMapping) throws IdMException {
		if(weixinMapping==null)
			return;
        try {
            dbAccessor.update(weixinMapping);
        } catch (Throwable e) {
            logger.error("", e);
        }
	}
	
	@Override
    public void record(String userName,
			String userOpenId, CoApp coApp, String appWeixinID) throws IdMException {
		// Delegates with a null request context and empty mobile and properties. A null app does
		// nothing.
		if(coApp!=null){
			record(null, "", userName, userOpenId, coApp.getCoAppName(), appWeixinID,"");
		}
	}
	@Override
    public void record(
			RequestContext requestCtx, String mobile, String userName,
			String userOpenId,String coAppName, String appWeixinID,String properties) throws IdMException {
		// No existing row is looked up, so each call inserts a new unbound, unregistered row, even
		// when one already exists for the same open id and app Weixin id.
		WeixinMapping weixinMapping = new WeixinMapping();
		weixinMapping.setMobile(mobile);
		weixinMapping.setRegister(false);
		weixinMapping.setUserName(userName);
		weixinMapping.setAppWeixinID(appWeixinID);
		weixinMapping.setCoAppName(coAppName);
		weixinMapping.setUserOpenId(userOpenId);
		weixinMapping.setBinding(false);
		weixinMapping.setNodeKey(idsCtx.getNodeKey());
		weixinMapping.setProperties(properties);
        try {
            dbAccessor.save(weixinMapping);
        } catch (Throwable e) {
            logger.error("", e);
        }
	}
	
	@Override
    public boolean isBind(String userOpenId, String appWeixinID) throws IdMException {
		SearchFilter sf = SearchFilter.newSearchFilter(0, 1);
		sf.addEqCondition("userOpenId", userOpenId);
		sf.addEqCondition("appWeixinID", appWeixinID);
		sf.addEqCondition("binding", true);
		// The count must be exactly 1: zero bound rows, or two or more, both give false.
		long count = dbAccessor.getCount(WeixinMapping.class, sf);
		if (count == 1){
			return true;
		}else{
			return false;
		}
	}
	
	@Override
    public WeixinMapping getBinding(String userOpenId, String appWeixinID) throws IdMException {
		SearchFilter sf = SearchFilter.newSearchFilter(0, 1);
		sf.addEqCondition("userOpenId", userOpenId);
		sf.addEqCondition("appWeixinID", appWeixinID);
		List<WeixinMapping> obtained = dbAccessor.findObjs(WeixinMapping.class,sf);
		// A null or empty result gives null, which both bind methods read as "create a new row".
		if (obtained == null || obtained.size() == 0){
			return null;
		}
		return obtained.get(0);
	}
	
	@Override
    public void delete(String userName, String coAppName)
			throws IdMException {
		// With both names empty the method returns before any filter is built, so an unfiltered
		// bulk delete is never issued. With one name empty, rows are matched on the other name
		// alone.
		if (StringHelper.isEmpty(userName) && StringHelper.isEmpty(coAppName)){
			return ;
		}
		SearchFilter sf = SearchFilter.newSearchFilter(0, 1);
		if (! StringHelper.isEmpty(userName)){
			sf.addEqCondition("userName", userName);
		}
		if (! StringHelper.isEmpty(coAppName)){
			sf.addEqCondition("coAppName", coAppName);
		}
		dbAccessor.bulkDelete(WeixinMapping.class, sf);
		// The message is logged even when one name is empty. For example, userName "" and
		// coAppName "crm" log 解除用户[]和应用[crm]之间的微信绑定.
		idsCtx.getLogManager().log("解除用户[" + userName + "]和应用[" + coAppName +"]之间的微信绑定", "SYSTEM", (byte) 2,
				"localhost", "", 0, coAppName, "", "",LogUtil.getCaller(), "");

		
	}

	@Override
    public PagedList pl(SearchFilter sf) throws IdMException {
		return dbAccessor.pagedObjs(WeixinMapping.class,sf);
	}

    @Override
    public void bind(RequestContext requestContext, String userOpenId, String coAppName, String appWeixinID, String properties) throws IdMException {
        WeixinMapping weixinMapping = getBinding(userOpenId, appWeixinID);
        if (weixinMapping == null) {
            weixinMapping = new WeixinMapping();
        }
        weixinMapping.setAppWeixinID(appWeixinID);
        weixinMapping.setCoAppName(coAppName);
        weixinMapping.setUserOpenId(userOpenId);
        weixinMapping.setBindingTime(System.currentTimeMillis());
        weixinMapping.setBinding(true);
        if (weixinMapping.getId() > 0) {
            try {
                dbAccessor.update(weixinMapping);
            } catch (Throwable e) {
                logger.error("", e);
            }
            return;
        }
        // Properties are applied only to new rows. An existing binding keeps the properties it was
        // stored with.
        weixinMapping.setProperties(properties);
        weixinMapping.setNodeKey(idsCtx.getNodeKey());
        try {
            dbAccessor.save(weixinMapping);
        } catch (Throwable e) {
            logger.error("", e);
        }
    }
}

/*
 * Routes a group-manager request by its manageServiceTag to the groupAdd, groupDelete or groupEdit
 * service through the API server. The same request and response objects are handed on, so the
 * chosen processor reads the parameters and writes the result. Any other tag raises IdMException
 * -6.
 */
package com.calbedor.idm.api.v5.group;

import org.apache.log4j.Logger;
import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;

/**
 * Desc: 机构管理员的统一处理类，根据不同的管理服务标志，分发到内部相应的处理类中<br/>
 */
public class GroupManagerServiceProcessor implements IAPIProcessor {

    private static final Logger LOG = Logger.getLogger(GroupManagerServiceProcessor.class);
    private IDSContext idsCtx;
    private static final String NAME = "groupManageService";

    /**
     * 机构管理员：添加机构[组织]
     */
    private static final String MANAGESERVICE_TAG_ADD = "managerAddGroup";
    /**
     * 机构管理员：修改机构[组织]
     */
    private static final String MANAGESERVICE_TAG_UPDATE = "managerUpdateGroup";
    /**
     * 机构管理员：删除机构[组织]
     */
    private static final String MANAGESERVICE_TAG_REMOVE = "managerRemoveGroup";

    public GroupManagerServiceProcessor(IDSContext idsCtx) {
        this.idsCtx = idsCtx;
    }

    @Override
    public void process(IAPIRequest apiRequest, IAPIResponse apiResponse) throws IdMException {
        // The tag defaults to "", which matches none of the three tags and ends in the error
        // branch.
        String serviceTag = apiRequest.getParameter("manageServiceTag", "");
        LOG.info("manageServiceTag=[" + serviceTag + "]");

        // The names passed to process are the NAME values of AddGroupProcessor,
        // DeleteGroupProcessor and EditGroupProcessor.
        if (MANAGESERVICE_TAG_ADD.equals(serviceTag)) {
            // 请求：机构管理员 添加机构
            idsCtx.getApiServer().process("groupAdd", apiRequest, apiResponse);
        } else if (MANAGESERVICE_TAG_REMOVE.equals(serviceTag)) {
            // 请求：机构管理员 删除机构
            idsCtx.getApiServer().process("groupDelete", apiRequest, apiResponse);
        } else if (MANAGESERVICE_TAG_UPDATE.equals(serviceTag)) {
            // 请求：机构管理员 修改机构
            idsCtx.getApiServer().process("groupEdit", apiRequest, apiResponse);
        } else {
            LOG.error("not found the match manageServiceTag!the manageServiceTag=[" + serviceTag + "]");
            throw new IdMException(-6, "参数[" + serviceTag + "]不正确！");
        }
    }

	@Override
	public String getServiceName() throws IdMException {		
		return NAME;
	}
}

/*
 * Serves the remote group-management endpoint. The request parameter manageServiceTag chooses
 * between adding, updating and removing a group, and each path returns an XML string built by the
 * inherited response helpers. Adding builds a new Group from request parameters. Updating loads
 * the stored group by groupId and overwrites only the fields that are supplied. Removing passes
 * groupId straight to the group service. Add and update share one chain: copy the base fields,
 * validate name, phone and email, then copy and validate the custom fields defined for groups,
 * with every service reached through the inherited idmServer field.
 */
package com.calbedor.idm.api.remote.manage.group;

import com.calbedor.idm.IdentityServer;
import com.calbedor.idm.api.remote.GenericAction;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.customfield.ICustomFieldService;
import com.calbedor.idm.model.service.group.IGroupService;
import com.calbedor.idm.model.validator.ActionMessages;
import com.calbedor.idm.model.validator.IValidateService;
import com.calbedor.idm.model.validator.ValidateItem;
import com.calbedor.idm.model.validator.ValidateItems;
import com.calbedor.idm.util.RequestUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class GroupManageServiceAction extends GenericAction
{
    private static final Logger LOG = Logger
            .getLogger(GroupManageServiceAction.class);

    private static final String SERVICE_NAME = "groupManageService";

    private static final String SERVICE_VERSION = "1.0";

    private static final String SERVICE_SCHEMA = "";

    // 添加机构的tag标示
    private static final String MANAGESERVICE_TAG_ADD = "managerAddGroup";

    // 更改机构tag标示
    private static final String MANAGESERVICE_TAG_UPDATE = "managerUpdateGroup";

    // 删除机构tag标示
    private static final String MANAGESERVICE_TAG_REMOVE = "managerRemoveGroup";

    protected String getServiceSchema()
    {
        return SERVICE_SCHEMA;
    }

    public String getServiceType()
    {
        return SERVICE_NAME;
    }

    protected String getServiceVersion()
    {
        return SERVICE_VERSION;
    }

    protected String getSequenceId()
    {
        return "";
    }

    /**
     * Each constant is compared against the tag with equals, so a missing or null tag falls
     * through to the error branch instead of throwing. An unmatched tag returns error code -6 with
     * the tag echoed in the message; for example, manageServiceTag=deleteGroup gets -6, because
     * only managerRemoveGroup removes a group.
     */
    public String doService(HttpServletRequest request) throws IdMException
    {
        /*************************************************************
         *****分为删除和添加两个方法使用一个地址表示删除，更新和添加****
         *****代表删除和更新三个不同服务******************************
         *****请求时附带tag的名称代表服务的名字********************
         *************************************************************/
        String serviceTag = RequestUtil.getParameterSafe(request,
                "manageServiceTag");
        LOG.info("manageServiceTag=[" + serviceTag + "]");
        if (MANAGESERVICE_TAG_ADD.equals(serviceTag))
        {
            return addGroup(request, idmServer);
        }
        else if (MANAGESERVICE_TAG_REMOVE.equals(serviceTag))
        {
            return removeGroup(request, idmServer);
        }
        else if (MANAGESERVICE_TAG_UPDATE.equals(serviceTag))
        {
            return updateGroup(request, idmServer);
        }
        // 未匹配到任何tag
        else
        {
            LOG.error("not found the match manageServiceTag!"
                    + "the manageServiceTag=[" + serviceTag + "]");
            return super.getErrorResponseXML(-6, "参数[" + serviceTag + "]不正确！",
                    GroupManageServiceAction.class);
        }
    }

    /**
     * <p>Title: addGroup</p>
     * <p>Description: 添加机构</p>
     * @param request    http的请求对象
     * @param idmServer    服务器对象
     * @return    返回的提示信息
     * @throws IdMException
     */
    private String addGroup(HttpServletRequest request, IdentityServer idmServer)
            throws IdMException
    {
        Group group = null;
        // Parsing also runs validation, so a validation IdMException is caught here too, and its
        // message is returned with code -6 before anything is saved. Catching Exception turns any
        // other parsing failure into the same error response.
        try
        {
            group = parseRequestToGroupObj(request);
        }
        catch (Exception e)
        {
            return getErrorResponseXML(-6, e.getMessage(),GroupManageServiceAction.class);
        }
        IGroupService groupService = idmServer.getModelService()
                .getServiceContext().getGroupService();
        // The id returned by the group service becomes the success payload, with status 0.
        String groupId = groupService.addGroupForRemoteAPI(group);
        LOG.info("success to add group[" + group.getDisplayName()
                + "] by manager!");
        return getSimpleResponseXML(0, groupId);
    }

    /**
     * <p>Title: updateGroup</p>
     * <p>Description: 更改机构的信息</p>
     * @param request http的请求对象
     * @param idmServer 服务器对象
     * @return modifyResponse 返回的提示信息
     * @throws IdMException
     *             idmserver中处理异常抛出
     */
    private String updateGroup(HttpServletRequest request,
            IdentityServer idmServer) throws IdMException
    {
        String groupId = getParameter(request, "groupId");
        if (LOG.isDebugEnabled())
        {
            LOG.debug("update group by manager,groupId = [" + groupId + "]"
                    + "!");
        }
        // The group is loaded first, so parameters left out of the request keep their stored
        // values. An unknown id returns error -14 before any request field is read.
        Group group = idmServer.getModelService().getServiceContext()
                .getGroupService().findGroupById(groupId);
        // 如果是空的信息，则直接返回
        if (group == null)
        {
            LOG.info("fail to query a group by groupId! groupId = [" + groupId
                    + "]");
            return super.getErrorResponseXML(-14, "机构编号[" + groupId
                    + "]不存在！", GroupManageServiceAction.class);
        }
        // Unlike in addGroup, validation failures here are not caught, so their IdMException
        // propagates out of doService.
        group = parseRequestToGroupObjForUpdate(request, group);
        // The group is saved only after both the base validation and the custom-field validation
        // have passed.
        idmServer.getModelService().getServiceContext().getGroupService()
                .updateGroup(group);
        LOG.info("success to update group by manager,groupId = [" + groupId
                + "]" + "!");
        String modifyResponse = "管理员编辑机构：[" + group.getDisplayName() + "] 成功!";
        return getSimpleResponseXML(0, modifyResponse);
    }

    /**
     * <p>Title: removeGroup</p>
     * <p>Description: 删除机构的方法</p>
     * @param request http请求对象
     * @param idmServer 服务器对象
     * @return 返回删除响应提示信息
     * @throws IdMException
     */
    private String removeGroup(HttpServletRequest request,
            IdentityServer idmServer) throws IdMException
    {
        String groupId = getParameter(request, "groupId");
        LOG.info("remove group by manager,groupId = [" + groupId + "]" + "!");
        // Removal does not look the group up first, and any IdMException from deleteGroup
        // propagates. The success message echoes the requested id, because no group object is
        // loaded.
        idmServer.getModelService().getServiceContext().getGroupService()
                .deleteGroup(groupId);
        LOG.info("success to remove group by manager,groupId = [" + groupId
                + "]" + "!");
        String removeGroupResponse = "管理员删除机构：[" + groupId + "] 成功!";
        return getSimpleResponseXML(0, removeGroupResponse);
    }

    /**<p>Title: parseRequestToGroupObjForUpdate</p>
     * <p>Description:处理更改的方法 </p>
     * @param request
     * @param group
     * @return
     * @throws IdMException
     */
    private Group parseRequestToGroupObjForUpdate(HttpServletRequest request,
            Group group) throws IdMException
    {
        String groupDisplayName = getParameter(request, "groupDisplayName");
        String groupEmail = getParameter(request, "groupEmail");
        String groupTel = getParameter(request, "groupTel");
        String groupDesc = getParameter(request, "groupDesc");
        String nextNodeIsEndNodeStr = getParameter(request,"nextNodeIsEndNode");
        LOG.info("update a new group, group info: groupDisplayName=["
                + groupDisplayName + "],groupEmail=[" + groupEmail + "],"
                + "groupTel=[" + groupTel + "]," + "groupDesc=[" + groupDesc
                + "]," + "nextNodeIsEndNodeStr=[" + nextNodeIsEndNodeStr + "].");
        // Each field changes only when its value is non-null, so a null leaves the stored value
        // unchanged, while an empty string is still applied.
        if (groupDisplayName != null)
        {
            group.setDisplayName(groupDisplayName);
        }
        if (groupTel != null)
        {
            group.setGroupTel(groupTel);
        }
        if (groupEmail != null)
        {
            group.setGroupMail(groupEmail);
        }
        if (groupDesc != null)
        {
            group.setGroupDesc(groupDesc);
        }
        if (nextNodeIsEndNodeStr != null)
        {
            // Boolean(String) is true only for "true" in any letter case, so "TRUE" sets true and
            // "yes" or "1" sets false.
            group.setNextNodeIsEndNode(new Boolean(nextNodeIsEndNodeStr));
        }
        // Validation runs on the merged object, so a stored name, phone or email that fails a
        // validator blocks the update even when the request did not touch that field.
        validateGroupBaseInfo(group);
        group = setCustomFieldToGroupObj(request, group);
        return group;
    }

    /**<p>Title: parseRequestToGroupObj</p>
     * <p>Description:处理添加的方法 </p>
     * @param request
     * @return （返回机构对象）
     * @throws IdMException
     */
    private Group parseRequestToGroupObj(HttpServletRequest request)
            throws IdMException
    {
        String groupDisplayName = getParameter(request, "groupDisplayName");
        String groupEmail = getParameter(request, "groupEmail");
        String parentGroupId = getParameter(request, "parentGroupId");
        String groupTel = getParameter(request, "groupTel");
        String groupDesc = getParameter(request, "groupDesc");
        // 表示这个是这一类机构的最后一个结点
        String nextNodeIsEndNodeStr = getParameter(request, "nextNodeIsEndNode");
        LOG.info("add a new group, group info: groupDisplayName=["
                + groupDisplayName + "],groupEmail=[" + groupEmail + "],"
                + "parentGroupId=[" + parentGroupId + "]," + "groupTel=["
                + groupTel + "]," + "groupDesc=[" + groupDesc + "],"
                + "nextNodeIsEndNodeStr=[" + nextNodeIsEndNodeStr + "].");
        // All fields are set even when their parameters are null, and the parent id is taken as
        // given.
        Group group = new Group();
        // 机构对象的初始化
        group.setDisplayName(groupDisplayName);
        group.setGroupMail(groupEmail);
        group.setParentId(parentGroupId);
        group.setGroupTel(groupTel);
        group.setGroupDesc(groupDesc);
        // A null flag becomes false, because Boolean(null) is false.
        group.setNextNodeIsEndNode(new Boolean(nextNodeIsEndNodeStr));
        // Base validation runs before custom fields are read, so a bad name, phone or email is
        // reported even when custom fields are also wrong.
        validateGroupBaseInfo(group);
        group = setCustomFieldToGroupObj(request, group);

        return group;
    }

    /**<p>Title: validateGroupBaseInfo</p>
     * <p>Description: 组织信息校验</p>
     * @param group
     * @throws IdMException
     */
    private void validateGroupBaseInfo(Group group) throws IdMException
    {
        IValidateService validateService = idmServer.getModelService()
                .getServiceContext().getValidateService();
        // Each item names a validator key, the request parameter the value came from, a display
        // label and the value to check.
        ValidateItems items = new ValidateItems();
        // 验证机构名称是否有效
        items.addItem(new ValidateItem("validator_groupName", "groupDisplayName", "机构名称", group
                .getDisplayName()));
        // 验证联系电话是否有效
        items.addItem(new ValidateItem("validator_phone", "groupTel", "联系电话", group
                .getGroupTel()));
        // 验证机构Email是否有效
        items.addItem(new ValidateItem("validator_groupEmail", "groupEmail", "机构Email", group
                .getGroupMail()));
        // All three items are checked in one call, and any non-empty result becomes a single
        // IdMException with code -6 that carries messages.getMessageString().
        ActionMessages messages = validateService.validate(items);
        if (!messages.isEmpty())
        {
            throw new IdMException(-6, messages.getMessageString());
        }
    }

    /**
     * Returns the same Group instance it receives, with custom values written onto it. The entity
     * type "Group" is passed to both steps.
     */
    private Group setCustomFieldToGroupObj(HttpServletRequest request,
            Group newGroup) throws IdMException
    {
        ICustomFieldService fieldService = idmServer.getModelService()
                .getServiceContext().getCustomFieldService();
        // 将符合自定义属性标准的值设置为group的自定义属性
        validateCustomeFieldIsExist(request, fieldService, "Group");
        buildGroupObjByCustomField(request, newGroup, fieldService);
        return newGroup;
    }

    private void buildGroupObjByCustomField(HttpServletRequest request,
            Group newGroup, ICustomFieldService fieldService)
            throws IdMException
    {
        // Only custom fields listed in the group metadata are read, so other request parameters
        // are ignored.
        List addedUserFields = fieldService.listMetaData("Group", false);
        for (int i = 0; i < addedUserFields.size(); i++)
        {
            CustomField customField = (CustomField) addedUserFields.get(i);
            // A null metadata entry is skipped with a warning instead of failing the whole
            // request.
            if (customField == null)
            {
                LOG.warn("customField is null!");
                continue;
            }

            String customFieldName = customField.getFieldName();
            // Presence is tested with containsKey on the parameter map. A parameter sent with an
            // empty value is still validated and stored, while a field absent from the request is
            // left untouched, which on update keeps its stored value.
            boolean isContainCustomField = request.getParameterMap()
                    .containsKey(customFieldName);
            if (!isContainCustomField)
            {
                continue;
            }

            // Each present field is validated before its value is set. A failure throws mid-loop
            // and leaves earlier fields already written on the Group, but both callers then stop
            // before saving it.
            validateCustomField(fieldService, customField, request, "Group");
            String customFieldValue = getParameter(request, customFieldName);
            newGroup.setValueOfCustomField(customFieldName, customFieldValue);
            LOG.info("customField name=[" + customFieldName + "],value=["
                    + customFieldValue + "]");
        }
    }

}

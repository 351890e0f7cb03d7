/*
 * Answers a remote query for one group by the groupId parameter. It follows the same
 * lookup-then-render path as the display-name DN query: findGroupById on the group service, an
 * empty response when nothing matches, and otherwise the XML produced by the inherited
 * createGroupResponse.
 */
package com.calbedor.idm.api.remote.manage.group;

import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.service.group.IGroupService;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class GroupQueryByGroupIdAction
  extends AbstractGroupQueryAction
{
  private static final Logger LOG = Logger.getLogger(GroupQueryByGroupIdAction.class);
  private static final String SERVICE_NAME = "groupQueryByGroupId";
  private static final String SERVICE_VERSION = "1.0";
  private static final String SERVICE_SCHEMA = "";
  
  protected String getServiceSchema()
  {
    return "";
  }
  
  public String getServiceType()
  {
    return "groupQueryByGroupId";
  }
  
  protected String getServiceVersion()
  {
    return "1.0";
  }
  
  protected String getSequenceId()
  {
    return "";
  }
  
  public String doService(HttpServletRequest request)
    throws IdMException
  {
    String groupId = getParameter(request, "groupId");
    if (LOG.isDebugEnabled()) {
      LOG.debug("query a group by groupId ！ groupId = [" + groupId + "]");
    }
    IGroupService groupService = this.idmServer.getModelService().getServiceContext().getGroupService();
    Group group = groupService.findGroupById(groupId);
    // The manage service's update returns error -14 for an unknown id, but this query answers a
    // miss with an empty response.
    if (group == null)
    {
      LOG.info("fail to query a group by groupId! groupId = [" + groupId + "]");
      return super.getEmptyResponseXML();
    }
    else
    {
      LOG.info("succes to query a group by groupId ! groupId=[" + groupId + "]");
      return getResponseXML(createGroupResponse(group).getRootElement());
    }
  }
}

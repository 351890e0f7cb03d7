/*
 * Answers a remote query for one group identified by its display-name DN, taken from the
 * groupDisplayNameDN parameter. The group service does the lookup. A miss returns the inherited
 * empty response, and a hit is rendered by createGroupResponse from AbstractGroupQueryAction and
 * serialized from that document's root element.
 */
package com.calbedor.idm.api.remote.manage.group;

import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.service.group.IGroupService;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class GroupQueryByGroupDisplayNameDNAction
  extends AbstractGroupQueryAction
{
  private static final Logger LOG = Logger.getLogger(GroupQueryByGroupDisplayNameDNAction.class);
  
  private static final String SERVICE_NAME = "groupQueryByGroupDisplayNameDN";
  private static final String SERVICE_VERSION = "1.0";
  private static final String SERVICE_SCHEMA = "";
  
  protected String getServiceSchema()
  {
    return "";
  }
  
  public String getServiceType()
  {
    return "groupQueryByGroupDisplayNameDN";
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
    String groupDisplayNameDN = getParameter(request, "groupDisplayNameDN");
    if (LOG.isDebugEnabled()) {
      LOG.debug("query a group by groupDisplayNameDN ！ groupDisplayNameDN = [" + groupDisplayNameDN + "]");
    }
    IGroupService groupService = this.idmServer.getModelService().getServiceContext().getGroupService();
    Group group = 
      groupService.findGroupByGroupDisplayNameDN(groupDisplayNameDN);
    // A group that is not found is not treated as an error here: it yields an empty response
    // instead of an error code.
    if (group == null)
    {
      LOG.info("fail to find a group by groupDisplayNameDN！groupDisplayNameDN = [" + groupDisplayNameDN + "]");
      return super.getEmptyResponseXML();
    }
    else
    {
      LOG.info("success to query a group by groupDisplayNameDN !groupDisplayNameDN = [" + groupDisplayNameDN + "]");
      return getResponseXML(createGroupResponse(group).getRootElement());
    }
  }
}

/*
 * Lists the groups one level below the group named by groupId and returns them as XML built by the
 * inherited createGroupsResponseXML. Three outcomes give an empty response: the exception case
 * handled below, a null result and an empty list.
 */
package com.calbedor.idm.api.remote.manage.group;

import com.calbedor.idm.exception.IdMException;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class QDirectSubGroupsAction
  extends AbstractGroupQueryAction
{
  private static final Logger LOG = Logger.getLogger(QDirectSubGroupsAction.class);
  public static final String SERVICE_NAME = "qDirectSubGroups";
  public static final String SERVICE_VERSION = "1.0";
  public static final String SERVICE_SCHEMA = "";
  
  public String doService(HttpServletRequest request)
    throws IdMException
  {
    String groupId = getParameter(request, "groupId");
    if (LOG.isDebugEnabled()) {
      LOG.debug("query direct sub groups by groupId ！ groupId = [" + groupId + "]");
    }
    // This initial list is replaced by the service result whenever the call returns normally.
    List groups = new ArrayList();
    // An IdMException whose message contains this exact text becomes an empty response. Any other
    // IdMException is rethrown to the caller unchanged.
    try
    {
    	groups = idmServer.getModelService().getServiceContext().getGroupService().listSubGroupsOfNextLevel(groupId); 
    }
    catch(IdMException e)
    {
    	if(e.getMessage().contains("组织为空, 无法获取其下一层级的子组织"))
    		return getEmptyResponseXML();
    	else 
    		throw e;
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("query direct sub groups :" + groups + " by groupId :" + groupId + "!");
    }
    // A null or empty list also gives an empty response, so having no children and hitting the
    // handled exception look the same to the caller.
    if ((groups == null) || (groups.size() == 0)) {
      return getEmptyResponseXML();
    }
    return getResponseXML(createGroupsResponseXML(groups).getRootElement());
  }
  
  protected String getSequenceId()
  {
    return "";
  }
  
  public String getServiceType()
  {
    return "qDirectSubGroups";
  }
  
  protected String getServiceSchema()
  {
    return "";
  }
  
  protected String getServiceVersion()
  {
    return "1.0";
  }
}

/*
 * Answers a query for one user's role assignments as XML. process reads the userName parameter
 * from the request, builds an SSOUser from it, and emits one flat role element per role from
 * listAllRoles. Each element carries id, name and an assigned flag from isRoleAssigned. It returns
 * the serialized root element, or null when userName is missing or empty.
 */
package com.calbedor.idm.client.authorization.processor;

import com.calbedor.idm.client.actor.SSOUser;
import com.calbedor.idm.client.authorization.IAuthorizationActor;
import com.calbedor.idm.client.authorization.bo.Role;
import com.calbedor.idm.util.StringHelper;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class GetURAProcessor
  implements IAuthorizationProcessor
{
  private static final Logger logger = Logger.getLogger(GetURAProcessor.class);
  private IAuthorizationActor actor;

  public GetURAProcessor(IAuthorizationActor actor)
  {
    this.actor = actor;
  }

  public String process(String data) {
    if (logger.isDebugEnabled()) {
      logger.debug(new StringBuilder().append("request data is ").append(data).toString());
    }

    Map parameters = parseQueryRequest(data);
    String userName = (String)parameters.get("userName");
    if (StringHelper.isEmpty(userName)) {
      logger.error("request to get user's role assignments,but userName is empty.");
      return null;
    }
    Document doc = DocumentHelper.createDocument();
    Element assignments = doc.addElement("user_role_assignments");

    Properties userProps = new Properties();
    userProps.put("userName", userName);
    SSOUser user = new SSOUser(userProps);

    // Each role costs one isRoleAssigned call, and a null or empty list gives an empty element.
    // Example: roles R1 (held) and R2 give <user_role_assignments><role id="R1" name=".."
    // assigned="true"/><role id="R2" name=".." assigned="false"/></user_role_assignments>.
    List roles = this.actor.listAllRoles();
    if ((roles != null) && (!roles.isEmpty()))
    {
      Iterator iter = roles.iterator();
      while (iter.hasNext()) {
        Role role = (Role)iter.next();
        Element eleRole = assignments.addElement("role");
        eleRole.addAttribute("id", role.getId());
        eleRole.addAttribute("name", role.getName());

        eleRole.addAttribute("assigned", this.actor.isRoleAssigned(role, user) ? "true" : "false");
      }
    }

    // The element is serialized alone, without an XML declaration.
    String result = assignments.asXML();
    if (logger.isDebugEnabled()) {
      logger.debug(new StringBuilder().append("get user ").append(userName).append("'s role assignments is ").append(result).toString());
    }

    return result;
  }

  /**
   * Parameters with an empty name are skipped, a missing value is stored as null, and the last of
   * repeated names wins; a null or malformed request gives an empty map.
   */
  private Map parseQueryRequest(String request)
  {
    Map parameters = new HashMap();
    Iterator parameterIterator = null;
    try {
      Document documentRequest = parseText(request);
      parameterIterator = documentRequest.getRootElement()
        .elementIterator("parameter");
    } catch (DocumentException e) {  }
    catch (NullPointerException e) {  }
    // a malformed or missing request yields no parameters

    if (parameterIterator != null) {
      while (parameterIterator.hasNext()) {
        Element eleParameter = (Element)parameterIterator.next();
        String name = eleParameter.attributeValue("name");
        if (!StringHelper.isEmpty(name)) {
          parameters.put(name, eleParameter.attributeValue("value"));
        }
      }
      return parameters;
    }

    return parameters;
  }

  // DOCTYPE declarations are rejected so external entities are never resolved
  private static Document parseText(String text) throws DocumentException
  {
    SAXReader reader = new SAXReader();
    try {
      reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    } catch (SAXException e) {
      // An unsupported feature surfaces as a DocumentException, so the request parses to an empty
      // map and process returns null.
      throw new DocumentException(e.getMessage(), e);
    }
    return reader.read(new StringReader(text));
  }
}

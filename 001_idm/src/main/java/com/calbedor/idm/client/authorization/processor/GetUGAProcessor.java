/*
 * Answers a query for one user's group memberships as XML. process parses the request into
 * name/value parameters and builds an SSOUser from the userName parameter. It then walks every
 * root group from the actor depth-first, emitting one nested group element per group with an
 * assigned flag from isGroupAssigned. The result is the serialized root element, or null when no
 * userName arrives.
 */
package com.calbedor.idm.client.authorization.processor;

import com.calbedor.idm.client.actor.SSOUser;
import com.calbedor.idm.client.authorization.IAuthorizationActor;
import com.calbedor.idm.client.authorization.bo.Group;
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

public class GetUGAProcessor
  implements IAuthorizationProcessor
{
  private static final Logger logger = Logger.getLogger(GetUGAProcessor.class);
  private IAuthorizationActor actor;

  public GetUGAProcessor(IAuthorizationActor actor)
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
      logger.error("request to get user's group assignments,but userName is empty.");
      return null;
    }
    Document doc = DocumentHelper.createDocument();
    Element assignments = doc.addElement("user_group_assignments");

    Properties userProps = new Properties();
    userProps.put("userName", userName);
    // The user carries only userName, with no sourceName, unlike the update processors.
    SSOUser user = new SSOUser(userProps);

    List roots = this.actor.listRootGroups();
    // With no roots the answer is an empty user_group_assignments element.
    if ((roots != null) && (!roots.isEmpty()))
    {
      Iterator iter = roots.iterator();
      while (iter.hasNext())
      {
        Group root = (Group)iter.next();
        buildGroupRecursive(assignments, root, user);
      }
    }
    // Calling asXML on the element, not the document, yields no XML declaration.
    String result = assignments.asXML();
    if (logger.isDebugEnabled()) {
      logger.debug(new StringBuilder().append("get user ").append(userName).append("'s group assignments is : ").append(result).toString());
    }

    return result;
  }

  /**
   * Example: root A containing B gives <group id="A" name=".." assigned="true"><group id="B"
   * .../></group>. Nothing tracks visited groups, so the actor's sub-group relation must be
   * acyclic; each group costs one isGroupAssigned and one listSubGroups call.
   */
  private void buildGroupRecursive(Element eleParent, Group group, SSOUser user)
  {
    Element eleGroup = eleParent.addElement("group");
    eleGroup.addAttribute("id", group.getId());
    eleGroup.addAttribute("name", group.getName());

    eleGroup.addAttribute("assigned", this.actor.isGroupAssigned(group, user) ? "true" : "false");

    List children = this.actor.listSubGroups(group);
    if ((children == null) || (children.isEmpty())) {
      return;
    }
    for (Iterator iter = children.iterator(); iter.hasNext(); ) {
      Group child = (Group)iter.next();
      buildGroupRecursive(eleGroup, child, user);
    }
  }

  /**
   * Parameters with a missing or empty name are skipped, a missing value attribute is stored as
   * null, and a repeated name keeps its last value.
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
      // If the parser cannot set the feature, parsing stops with a DocumentException instead of
      // going on without it, and parseQueryRequest turns that into an empty parameter map.
      throw new DocumentException(e.getMessage(), e);
    }
    return reader.read(new StringReader(text));
  }
}

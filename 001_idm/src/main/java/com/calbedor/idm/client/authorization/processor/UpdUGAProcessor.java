/*
 * Applies a requested set of group memberships for one user. process parses the XML and takes
 * userName and sourceName from the root element. For each group child it compares the requested
 * assigned flag with isGroupAssigned, and calls assignToGroup or removeFromGroup only when they
 * differ. Groups not listed are left as they are. It returns null in every case: after an update,
 * on a parse failure and when userName is missing.
 */
package com.calbedor.idm.client.authorization.processor;

import com.calbedor.idm.client.actor.SSOUser;
import com.calbedor.idm.client.authorization.IAuthorizationActor;
import com.calbedor.idm.client.authorization.bo.Group;
import com.calbedor.idm.util.StringHelper;

import java.io.StringReader;
import java.util.Iterator;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class UpdUGAProcessor
  implements IAuthorizationProcessor
{
  private static final Logger logger = Logger.getLogger(UpdUGAProcessor.class);
  private IAuthorizationActor actor;

  public UpdUGAProcessor(IAuthorizationActor actor)
  {
    this.actor = actor;
  }

  public String process(String data) {
    if (logger.isDebugEnabled()) {
      logger.debug(new StringBuilder().append("request data is ").append(data).toString());
    }

    Document doc = null;
    try {
      // A parse failure is logged and leaves doc null, so the method returns null with no changes.
      doc = parseText(data);
    } catch (DocumentException e) {
      logger.error(new StringBuilder().append("parse user's group assignments failed,data is ").append(data).toString(), e);
    }

    if (doc == null) {
      return null;
    }
    Element assignments = doc.getRootElement();
    if (logger.isDebugEnabled()) {
      logger.debug(new StringBuilder().append("update user's group assignments to :").append(assignments.asXML()).toString());
    }

    if (assignments != null)
    {
      String userName = assignments.attributeValue("userName");
      String sourceName = assignments.attributeValue("sourceName");

      if (StringHelper.isEmpty(userName)) {
        logger.error("can not get userName from new uga.");
        return null;
      }
      if (StringHelper.isEmpty(sourceName)) {
        // An absent or empty sourceName falls back to the fixed "ids_internal".
        sourceName = "ids_internal";
      }
      Properties userProps = new Properties();
      try {
        userProps.put("userName", userName);
        userProps.put("sourceName", sourceName);
      } catch (Exception e) {
        logger.error(new StringBuilder().append("Put userName[").append(userName).append("] and sourceName[").append(sourceName).append("] to properties fail! ").toString(), e);
      }

      SSOUser user = new SSOUser(userProps);
      // Expected child form: <group id="G1" name="n" assigned="true"/>; the root element's name is
      // not checked.
      Iterator iter = assignments.elementIterator("group");
      if (iter != null) {
        while (iter.hasNext()) {
          Element eleGroup = (Element)iter.next();
          String id = eleGroup.attributeValue("id");
          String name = eleGroup.attributeValue("name");
          // Only "true" in any letter case counts as assigned; any other value or a missing
          // attribute means the user should be removed.
          boolean isAssigned = "true".equalsIgnoreCase(eleGroup.attributeValue("assigned"));

          // The Group is rebuilt from the id and name in the XML alone.
          Group group = new Group(id, name);
          // Example: requested true with the actor reporting false runs assignToGroup; requested
          // false with the actor reporting true runs removeFromGroup. Equal values make no call,
          // so repeating the same request changes nothing.
          if (isAssigned != this.actor.isGroupAssigned(group, user))
          {
            if (isAssigned) {
              this.actor.assignToGroup(group, user); continue;
            }

            this.actor.removeFromGroup(group, user);
          }
        }
      }

    }

    return null;
  }

  // DOCTYPE declarations are rejected so external entities are never resolved
  private static Document parseText(String text) throws DocumentException
  {
    SAXReader reader = new SAXReader();
    try {
      reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    } catch (SAXException e) {
      throw new DocumentException(e.getMessage(), e);
    }
    return reader.read(new StringReader(text));
  }
}

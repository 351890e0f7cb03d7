/*
 * Applies a requested set of role assignments for one user, mirroring the group update. process
 * parses the XML, reads userName and sourceName from the root, and builds an SSOUser. For each
 * role child it compares the requested assigned flag with isRoleAssigned, calling assignRole or
 * revokeRole only on a difference. Roles not listed keep their state. The method returns null in
 * every case, including a parse failure and a missing userName.
 */
package com.calbedor.idm.client.authorization.processor;

import com.calbedor.idm.client.actor.SSOUser;
import com.calbedor.idm.client.authorization.IAuthorizationActor;
import com.calbedor.idm.client.authorization.bo.Role;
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

public class UpdURAProcessor
  implements IAuthorizationProcessor
{
  private static final Logger logger = Logger.getLogger(UpdURAProcessor.class);
  private IAuthorizationActor actor;

  public UpdURAProcessor(IAuthorizationActor actor)
  {
    this.actor = actor;
  }

  public String process(String data) {
    if (logger.isDebugEnabled()) {
      logger.debug(new StringBuilder().append("request data from server is ").append(data).toString());
    }

    Document doc = null;
    try {
      // A parse failure is only logged; doc stays null and nothing is changed.
      doc = parseText(data);
    } catch (DocumentException e) {
      logger.error(new StringBuilder().append("parse user's role assignments failed,data is ").append(data).toString(), e);
    }

    if (doc == null) {
      return null;
    }
    Element assignments = doc.getRootElement();
    if (logger.isDebugEnabled()) {
      logger.debug(new StringBuilder().append("update user's role assignments to ").append(assignments.asXML()).toString());
    }

    if (assignments != null)
    {
      String userName = assignments.attributeValue("userName");
      String sourceName = assignments.attributeValue("sourceName");
      // This debug call, like the others here without an isDebugEnabled guard, builds its message
      // even when debug is off.
      logger.debug(new StringBuilder().append("userName: ").append(userName).append("; sourceName: ").append(sourceName).toString());

      if (StringHelper.isEmpty(userName)) {
        logger.error("can not get userName from new ura.");
        return null;
      }
      if (StringHelper.isEmpty(sourceName)) {
        // An absent or empty sourceName defaults to "ids_internal".
        sourceName = "ids_internal";
      }
      Properties userProps = new Properties();
      try {
        userProps.put("userName", userName);
        userProps.put("sourceName", sourceName);
      } catch (Exception e) {
        logger.error(new StringBuilder().append("Put userName[").append(userName).append("] and sourceName[").append(sourceName).append("] to properties fail! ").toString(), e);
      }

      logger.debug(new StringBuilder().append("userProps after created: ").append(userProps).toString());

      SSOUser user = new SSOUser(userProps);
      logger.debug(new StringBuilder().append("Generate user ").append(user).append(" form properties [").append(userProps).append("]").toString());
      // Expected child form: <role id="R1" name="n" assigned="true"/>.
      Iterator iter = assignments.elementIterator("role");
      logger.debug(new StringBuilder().append("Generate roles from xml: ").append(iter).toString());
      if (iter != null) {
        while (iter.hasNext()) {
          Element eleRole = (Element)iter.next();
          String id = eleRole.attributeValue("id");
          String name = eleRole.attributeValue("name");
          // Only "true" in any letter case means assigned; a missing attribute or any other value
          // asks for revocation.
          boolean isAssigned = "true".equalsIgnoreCase(eleRole.attributeValue("assigned"));

          Role role = new Role(id, name);
          // The message is built before logger.debug checks the level, so isRoleAssigned runs here
          // for every role even with debug off. That makes two lookups per role, and the decision
          // below uses the second.
          logger.debug(new StringBuilder().append("isAssigned: ").append(isAssigned).append("; actor.isRoleAssigned(role, user): ").append(this.actor.isRoleAssigned(role, user)).toString());

          // Example: requested true with the actor reporting false gives assignRole; requested
          // false with the actor reporting true gives revokeRole. Equal values make no call, so a
          // repeated request changes nothing.
          if (isAssigned != this.actor.isRoleAssigned(role, user))
          {
            if (isAssigned) {
              logger.debug(new StringBuilder().append("Assign user[").append(user).append("] to role[").append(role).append("]").toString());
              this.actor.assignRole(role, user);
              // continue skips the revoke branch after an assignment.
              logger.debug("AssignRole done!"); continue;
            }
            logger.debug(new StringBuilder().append("Revoke user[").append(user).append("] from role").append(role).append("]").toString());
            this.actor.revokeRole(role, user);
            logger.debug("RevokeRole done!");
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

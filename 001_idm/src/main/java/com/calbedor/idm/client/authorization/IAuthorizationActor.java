/*
 * Contract the authorization processors call to read the group tree and the role list, and to
 * query or change one user's group and role assignments; an ActorException from any method passes
 * out of the processors' process methods unhandled.
 */
package com.calbedor.idm.client.authorization;

import com.calbedor.idm.client.actor.ActorException;
import com.calbedor.idm.client.actor.SSOUser;
import com.calbedor.idm.client.authorization.bo.Group;
import com.calbedor.idm.client.authorization.bo.Role;

import java.util.List;

public abstract interface IAuthorizationActor
{
  public abstract List listRootGroups()
    throws ActorException;

  /**
   * GetUGAProcessor treats a null or empty result as a leaf group.
   */
  public abstract List listSubGroups(Group group)
    throws ActorException;

  public abstract List listAllRoles()
    throws ActorException;

  public abstract boolean isGroupAssigned(Group group, SSOUser user)
    throws ActorException;

  public abstract boolean isRoleAssigned(Role role, SSOUser user)
    throws ActorException;

  public abstract void assignToGroup(Group group, SSOUser user)
    throws ActorException;

  public abstract void removeFromGroup(Group group, SSOUser user)
    throws ActorException;

  public abstract void assignRole(Role role, SSOUser user)
    throws ActorException;

  public abstract void revokeRole(Role role, SSOUser user)
    throws ActorException;
}

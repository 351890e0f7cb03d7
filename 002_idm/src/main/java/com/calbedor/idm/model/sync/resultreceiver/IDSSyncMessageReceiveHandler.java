/*
 * Supplies a concrete receive handler whose hooks change nothing. Each before hook returns an
 * empty string, each after hook returns the reason it was given, and afterLog does nothing. It is
 * the class the receiver loads when no handler class is configured.
 */
package com.calbedor.idm.model.sync.resultreceiver;

import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.data.bo.User;

public class IDSSyncMessageReceiveHandler extends
    AbstractSyncMessageReceiveHandler {

  /**
   * Returns an empty string whatever the message, group, domain or folder flag is; a subclass can
   * override it to return other text.
   */
  protected String beforeCheckGroupExistAndAdd(String msg, Group group,
      String domain, boolean isFolder) {
    return "";
  }

  /**
   * Passes the incoming reason through unchanged, so the reason that reached this hook is the one
   * returned.
   */
  protected String afterCheckGroupExistAndAdd(String reason, String msg,
      Group group, String domain, boolean isFolder) {
    return reason;
  }

  protected String afterCheckAllGroupsExistAndAdd(String reason,
      String userMsg, boolean isGroupCreateOrMove) {
    return reason;
  }

  protected String beforeCheckAllGroupsExistAndAdd(String userMsg,
      boolean isGroupCreateOrMove) {
    return "";
  }

  /**
   * Empty body, so the log details passed here are ignored.
   */
  protected void afterLog(String objMsg, String objName, String objType,
      String command, String commandDesc, int result, String userName) {
  }

  protected String beforeAssignUserToGroup(User user, Group group,
      String domain, String SynchronizeID) {
    return "";
  }

  protected String afterAssignUserToGroup(String reason, User user,
      Group group, String domain, String SynchronizeID) {
    return reason;
  }

  /**
   * Like the other before hooks, returns an empty string for any user, domain or synchronize ID.
   */
  protected String beforeAddUser(String msg, String domain, User user,
      String SynchronizeID) {
    return "";
  }

  protected String afterAddUser(String reason, String msg, String domain,
      User user, String SynchronizeID) {
    return reason;
  }

  protected String beforeUpdateUser(String msg, String domain, User user,
      String timeStamp) {
    return "";
  }

  protected String afterUpdateUser(String reason, String msg, String domain,
      User user, String timeStamp) {
    return reason;
  }

  protected String beforeDeleteUser(String msg, String domain,
      String synchronizeID) {
    return "";
  }

  protected String afterDeleteUser(String reason, String msg, String domain,
      String synchronizeID) {
    return reason;
  }

  protected String beforeUpdateGroup(String msg, String domain, Group group,
      String synchronizeID, boolean isTrueGroup) {
    return "";
  }

  protected String afterUpdateGroup(String reason, String msg, String domain,
      Group group, String synchronizeID, boolean isTrueGroup) {
    return reason;
  }

  protected String beforeDeleteGroup(String msg, String domain,
      String synchronizeID) {
    return "";
  }

  protected String afterDeleteGroup(String reason, String msg, String domain,
      String synchronizeID) {
    return reason;
  }

}

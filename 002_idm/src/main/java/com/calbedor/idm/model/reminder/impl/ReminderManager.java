/*
 * Implements the reminder operations by delegating each call to the injected data accessor. The
 * find methods pass the Reminder class and the field to match on. As a context module, start and
 * stop only log, and the accessor is the only state held.
 */
package com.calbedor.idm.model.reminder.impl;

import com.calbedor.idm.data.access.IDBAccessor;
import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.Reminder;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IContextModule;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.reminder.IReminderManager;
import com.calbedor.idm.util.StringHelper;

import org.apache.log4j.Logger;

public class ReminderManager
  implements IReminderManager, IContextModule
{
  private static final Logger LOG = Logger.getLogger(ReminderManager.class);
  /**
   * Set once by the constructor and used by every data method.
   */
  private IDBAccessor dbAccessor;

  public ReminderManager(IDBAccessor dbAccessor)
  {
    this.dbAccessor = dbAccessor;
  }

  public void stop()
  {
    LOG.debug("the reminderManager is stopped !");
  }

  public void addReminder(Reminder reminder) throws IdMException
  {
    this.dbAccessor.save(reminder);
  }

  public void deleteReminder(Reminder reminder) throws IdMException
  {
    this.dbAccessor.delete(reminder);
  }

  public void updateReminder(Reminder reminder) throws IdMException
  {
    this.dbAccessor.update(reminder);
  }

  public Reminder findReminderById(int id) throws IdMException
  {
    // Negative ids are rejected before any query: -1 is logged as an error and yields null, while
    // 0 and above go to the accessor as a match on the id field.
    if (id < 0) {
      LOG.error(new StringBuilder("get reminder id [").append(id).append("] less than zero,so return directly!").toString());
      return null;
    }
    return (Reminder)this.dbAccessor.findObj(Reminder.class, "id", id);
  }

  public Reminder findReminderByUrl(String uri)
    throws IdMException
  {
    // An empty uri, as judged by StringHelper.isEmpty, returns null without querying; any other
    // value is matched on the uri field.
    if (StringHelper.isEmpty(uri)) {
      LOG.error("get reminder uri is empty,so return directly!");
      return null;
    }
    return (Reminder)this.dbAccessor.findObj(Reminder.class, "uri", uri);
  }

  public PagedList listReminders(SearchFilter searchFilter)
    throws IdMException
  {
    return this.dbAccessor.pagedObjs(Reminder.class, searchFilter);
  }

  public void start(IDSContext idsCtx) throws IdMException
  {
    LOG.info("ReminderManager is started !");
  }

  public int bulkDeleteReminder(SearchFilter sf) throws IdMException
  {
    return this.dbAccessor.bulkDelete(Reminder.class, sf);
  }

  public String getConsoleName()
  {
    return "ReminderManager";
  }
}

/*
 * Declares the persistence operations on reminder records: add, delete and update one reminder,
 * find one by id or by uri, and list or bulk-delete reminders matched by a search filter. Every
 * operation may throw IdMException.
 */
package com.calbedor.idm.model.reminder;

import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.Reminder;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;

public abstract interface IReminderManager
{
  public abstract void addReminder(Reminder reminder)
    throws IdMException;

  public abstract void deleteReminder(Reminder reminder)
    throws IdMException;

  public abstract void updateReminder(Reminder reminder)
    throws IdMException;

  public abstract Reminder findReminderById(int id)
    throws IdMException;

  public abstract Reminder findReminderByUrl(String uri)
    throws IdMException;

  public abstract PagedList listReminders(SearchFilter searchFilter)
    throws IdMException;
  public abstract int bulkDeleteReminder(SearchFilter searchFilter)throws IdMException;
}

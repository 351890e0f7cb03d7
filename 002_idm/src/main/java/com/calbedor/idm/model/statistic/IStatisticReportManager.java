/*
 * Declares create, update, delete, lookup by id or by name, and paged search for statistic
 * reports, with the database accessor injected through a setter.
 */
package com.calbedor.idm.model.statistic;

import com.calbedor.idm.data.access.IDBAccessor;
import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.StatisticReport;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;

public abstract interface IStatisticReportManager
{
	public abstract void addNew(StatisticReport report) throws IdMException;

	public abstract void update(StatisticReport report) throws IdMException;

	public abstract void delete(StatisticReport report) throws IdMException;

	public abstract StatisticReport get(int id) throws IdMException;
	
	public abstract StatisticReport find(String name) throws IdMException;
	
	public abstract PagedList pagedList(SearchFilter sf) throws IdMException;
	
	/**
	 * The shown implementation uses this accessor for every operation, so it has to be set first.
	 */
	public abstract void setDBAccessor(IDBAccessor dbAccessor);
}

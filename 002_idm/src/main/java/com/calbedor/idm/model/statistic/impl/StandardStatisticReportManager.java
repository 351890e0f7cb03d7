/*
 * Stores and reads statistic reports by handing each call to the injected database accessor,
 * adding checks only on the single lookups: an empty name or a non-positive id yields null without
 * a query. setDBAccessor has to run first, since every method uses the accessor.
 */
package com.calbedor.idm.model.statistic.impl;

import com.calbedor.dev4.jdk16.utils.StringHelper;
import com.calbedor.idm.data.access.IDBAccessor;
import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.StatisticReport;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.statistic.IStatisticReportManager;

import org.apache.log4j.Logger;

public class StandardStatisticReportManager
	implements IStatisticReportManager
{
	private static final Logger logger = Logger.getLogger(StandardStatisticReportManager.class);

	private IDBAccessor dbAccessor;

	public void setDBAccessor(IDBAccessor dbAccessor)
	{
		this.dbAccessor = dbAccessor;
	}

	@Override
	public void addNew(StatisticReport statisticReport) throws IdMException
	{
		this.dbAccessor.save(statisticReport);
	}

	@Override
	public void delete(StatisticReport statisticReport) throws IdMException
	{
		this.dbAccessor.delete(statisticReport);
	}

	@Override
	public StatisticReport find(String name) throws IdMException
	{
		if (StringHelper.isEmpty(name))
		{
			logger.error("get statistic  report name is empty, so return null.");
			return null;
		}
		// Looks up by the name property; the result when nothing or several records match depends
		// on the accessor's findObj.
		return (StatisticReport) this.dbAccessor.findObj(StatisticReport.class, "name", name);
	}

	@Override
	public StatisticReport get(int id) throws IdMException
	{
		// Ids must be positive: get(0) and get(-5) both log an error and return null without
		// touching the database.
		if (id <= 0)
		{
			logger.error("get statistic report id less than zero, so return null.");
			return null;
		}
		return (StatisticReport) this.dbAccessor.findObj(StatisticReport.class, "id", Integer.valueOf(id));
	}

	@Override
	public PagedList pagedList(SearchFilter sf) throws IdMException
	{
		// Passes the filter straight through to the accessor for the StatisticReport type, with no
		// checks of its own.
		return this.dbAccessor.pagedObjs(StatisticReport.class, sf);
	}

	@Override
	public void update(StatisticReport statisticReport) throws IdMException
	{
		this.dbAccessor.update(statisticReport);
	}

}

/*
 * Samples the logged-in session count every minute on a daemon timer. It keeps the maximum for
 * each hour and the day's peak with its time, and resets all of them when the yyyyMMdd date
 * changes. statistic accepts only the currentDay period, takes a fresh sample, and builds a single
 * row keyed by that day. hourilyOnlineUser expands into 24 columns, maxOnlineUsers gives the peak,
 * and visitedUser/loginedUser count today's successful login log records through HQL. Both sample
 * and statistic are synchronized, so they share the counters under one lock; the class also serves
 * as its own rule-name manager.
 */
package com.calbedor.idm.model.statistic.impl;

import com.calbedor.idm.data.bo.StatisticRule;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IContextModule;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.statistic.IStatisticRuleManager;
import com.calbedor.idm.model.statistic.IStatisticServer;
import com.calbedor.idm.model.statistic.ResultTable;
import com.calbedor.idm.util.StringHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * 内置统计: 当天的访问用户数、登录次数(来自登录日志), 以及每分钟采样的在线用户数(峰值和每小时最大值).
 */
public class StatisticServer implements IStatisticServer, IStatisticRuleManager, IContextModule {

	private static final Logger LOG = Logger.getLogger(StatisticServer.class);

	private static final String HOURLY_ONLINE = "hourilyOnlineUser";

	private static final String LOGIN_HQL = " from LogRecord r where r.logType=1 and r.result=0"
			+ " and r.msg like :msg and r.logTime>=:begin";

	private IDSContext idsCtx;

	private Timer timer;

	/** 采样所在的日期(yyyyMMdd), 当天每小时的最大在线用户数, 当天在线峰值及其时间 */
	private int day;
	private final int[] hourlyOnline = new int[24];
	private int maxOnline;
	private String maxOnlineTime = "";

	public void start(IDSContext idsCtx) throws IdMException {
		this.idsCtx = idsCtx;
		// The timer thread is a daemon, and with delay 0 the first sample runs immediately and
		// then every 60,000 ms.
		timer = new Timer("IDS-Statistic", true);
		timer.schedule(new TimerTask() {
			public void run() {
				sample();
			}
		}, 0, 60000L);
	}

	public void stop() {
		if (timer != null) {
			timer.cancel();
		}
	}

	public String getConsoleName() {
		return "StatisticServer";
	}

	/** 采样当前已登录的会话数 */
	synchronized void sample() {
		Calendar now = Calendar.getInstance();
		int today = Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(now.getTime()));
		// day starts at 0, so the first sample always does the reset.
		if (today != day) {
			day = today;
			Arrays.fill(hourlyOnline, 0);
			maxOnline = 0;
			maxOnlineTime = "";
		}
		int online;
		try {
			online = idsCtx.getSSOSessionManager().totalSSOSessions();
		} catch (Exception e) {
			LOG.warn("fail to sample online users: " + e);
			// When counting fails, the counters are left unchanged for this minute.
			return;
		}
		int hour = now.get(Calendar.HOUR_OF_DAY);
		// Each hour slot keeps the largest sample taken within that hour; for example, samples of
		// 5 and 8 at 14:10 and 14:40 leave slot 14 at 8.
		hourlyOnline[hour] = Math.max(hourlyOnline[hour], online);
		// The empty-time test makes the first sample of a day record a peak even when it is 0. On
		// a tie, the earlier time is kept.
		if (online > maxOnline || maxOnlineTime.length() == 0) {
			maxOnline = online;
			maxOnlineTime = new SimpleDateFormat("HH:mm:ss").format(now.getTime());
		}
	}

	/** 目前只支持统计周期currentDay(当天) */
	public synchronized ResultTable statistic(StatisticRule rule) throws IdMException {
		String[] periods = StringHelper.split(rule.getPeriodExpression(), ",");
		// Only the first period entry is checked; any later entries are ignored.
		if (periods == null || !"currentDay".equals(periods[0])) {
			throw new IdMException(-6, "unsupported statistic period [" + rule.getPeriodExpression() + "]");
		}
		// Sampling here includes the current moment. The call re-enters the same object lock,
		// which Java allows.
		sample();
		String[] types = StringHelper.split(rule.getSampleTypes(), ",");
		List<String> headers = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		// With null sample types the table has no headers and one empty row.
		for (int i = 0; types != null && i < types.length; i++) {
			if (HOURLY_ONLINE.equals(types[i])) {
				for (int hour = 0; hour < 24; hour++) {
					headers.add(String.valueOf(hour));
					values.add(String.valueOf(hourlyOnline[hour]));
				}
			} else {
				headers.add(types[i]);
				values.add(value(types[i]));
			}
		}
		ResultTable table = new ResultTable(headers);
		table.addRow(day, values.toArray(new String[values.size()]));
		return table;
	}

	private String value(String type) throws IdMException {
		if ("maxOnlineUsers".equals(type)) {
			return maxOnline + " [" + maxOnlineTime + "]";
		}
		String select;
		if ("visitedUser".equals(type)) {
			// visitedUser counts distinct user names, while loginedUser counts every matching
			// record.
			select = "select count(distinct r.userName)";
		} else if ("loginedUser".equals(type)) {
			select = "select count(*)";
		} else {
			throw new IdMException(-6, "unsupported statistic sample type [" + type + "]");
		}
		// begin is local midnight today, so only today's records count.
		Calendar begin = Calendar.getInstance();
		begin.set(Calendar.HOUR_OF_DAY, 0);
		begin.set(Calendar.MINUTE, 0);
		begin.set(Calendar.SECOND, 0);
		begin.set(Calendar.MILLISECOND, 0);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("msg", "%登录%");
		params.put("begin", begin.getTime());
		return String.valueOf(idsCtx.getDbAccessor().totalByHQL(select + LOGIN_HQL, params));
	}

	public IStatisticRuleManager getStatisticRuleManager() {
		return this;
	}

	public boolean isExistRuleName(String name, StatisticRule statisticRule) throws IdMException {
		StatisticRule found = idsCtx.getDbAccessor().findObj(StatisticRule.class, "name", name);
		// A match counts as taken unless it has the same id as statisticRule, so saving a rule
		// under its own name passes. A null statisticRule makes any match count.
		return found != null && (statisticRule == null || found.getId() != statisticRule.getId());
	}
}

/*
 * Turns a statistic rule into a result table, and also exposes the manager that checks rule names.
 */
package com.calbedor.idm.model.statistic;

import com.calbedor.idm.data.bo.StatisticRule;
import com.calbedor.idm.exception.IdMException;

/**
 * 统计服务: 按统计规则计算统计结果.
 */
public interface IStatisticServer {

	ResultTable statistic(StatisticRule rule) throws IdMException;

	IStatisticRuleManager getStatisticRuleManager();
}

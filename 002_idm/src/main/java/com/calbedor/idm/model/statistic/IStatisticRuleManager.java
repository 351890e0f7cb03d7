package com.calbedor.idm.model.statistic;

import com.calbedor.idm.data.bo.StatisticRule;
import com.calbedor.idm.exception.IdMException;

/**
 * 统计规则管理.
 */
public interface IStatisticRuleManager {

	/** 名称是否已被statisticRule以外的规则占用 */
	boolean isExistRuleName(String name, StatisticRule statisticRule) throws IdMException;
}

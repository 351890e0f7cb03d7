package com.calbedor.idm.model.statistic;

import com.calbedor.idm.data.bo.StatisticRule;

/**
 * 统计规则工具.
 */
public class StatisticUtil {

	/**
	 * @param periodExpression 统计周期, 如"currentDay,"
	 * @param engineName 统计的应用, 如"TRSIDS,"
	 * @param sampleTypes 以","分隔的统计项, 如"visitedUser,loginedUser,"
	 */
	public static StatisticRule createStatisticRule(String periodExpression, String engineName, String sampleTypes) {
		// Only sets the three fields, keeping the given strings as they are, trailing comma
		// included. The rule is not saved.
		StatisticRule rule = new StatisticRule();
		rule.setPeriodExpression(periodExpression);
		rule.setEngineName(engineName);
		rule.setSampleTypes(sampleTypes);
		return rule;
	}
}

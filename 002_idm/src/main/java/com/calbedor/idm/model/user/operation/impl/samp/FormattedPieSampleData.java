/*
 * Supplies fixed pie sample data: four labels with parallel decimal values and a title; the axis
 * keys stay null because a pie has no axes.
 */
package com.calbedor.idm.model.user.operation.impl.samp;

import com.calbedor.idm.model.user.operation.IFormattedData;

import java.util.HashMap;
import java.util.Map;

/**
 * 用户分析结果-饼图示例数据(数据格式化)</br>
 */

public class FormattedPieSampleData implements IFormattedData {

	@Override
	public String getTitle() {
		return "示例饼图(PieSampleDataViewer && PieSampleDataRender)";
	}

	@Override
	public Map<Object, Object> getMap() {
		Map<Object, Object> pieSampleData = new HashMap<Object, Object>();
		pieSampleData.put("标签一", 40.5);
		pieSampleData.put("标签二", 14.4);
		pieSampleData.put("标签三", 13.9);
		pieSampleData.put("标签四", 15.0);
		return pieSampleData;
	}

	@Override
	public String getValue(String... key) {
		return null;
	}

	@Override
	public String[] getKeys() {
		return new String[] { "标签一", "标签二", "标签三", "标签四" };
	}

	@Override
	public Object[] getValues() {
		// The values sum to 83.8, so the pie shows each one as a share of that total; for example,
		// 40.5 / 83.8 shows as 48.33%.
		return new Number[] { 40.5, 14.4, 13.9, 15.0 };
	}

	@Override
	public int getSize() {
		return 4;
	}

	@Override
	public String getXKey() {
		return null;
	}

	@Override
	public String getYKey() {
		return null;
	}

	@Override
	public String getZKey() {
		return null;
	}

}

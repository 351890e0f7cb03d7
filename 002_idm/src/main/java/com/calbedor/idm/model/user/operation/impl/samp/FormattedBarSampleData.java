/*
 * Supplies fixed bar sample data: four keys with parallel values, plus a title and axis labels.
 * getKeys, getValues and getSize must agree, because the renderer indexes both arrays up to
 * getSize.
 */
package com.calbedor.idm.model.user.operation.impl.samp;

import com.calbedor.idm.model.user.operation.IFormattedData;

import java.util.HashMap;
import java.util.Map;

/**
 * 用户分析结果-柱状图示例数据(数据格式化)</br>
 */

public class FormattedBarSampleData implements IFormattedData {
	@Override
	public String getTitle() {
		return "示例柱状图(BarSampleDataViewer && BarSampleDataRender)";
	}

	@Override
	public Map<Object, Object> getMap() {
		Map<Object, Object> pieSampleData = new HashMap<Object, Object>();
		pieSampleData.put("水果一", 405);
		pieSampleData.put("水果二", 144);
		pieSampleData.put("水果三", 239);
		pieSampleData.put("水果四", 350);
		return pieSampleData;
	}

	@Override
	public String getValue(String... key) {
		return null;
	}

	@Override
	public String[] getKeys() {
		return new String[] { "水果一", "水果二", "水果三", "水果四" };
	}

	@Override
	public Object[] getValues() {
		// Number elements let the renderer's cast succeed; index i pairs with getKeys()[i], and a
		// new array is built on each call.
		return new Number[] { 405, 144, 239, 350 };
	}

	@Override
	public int getSize() {
		return 4;
	}

	@Override
	public String getXKey() {
		return "柱状图示例横轴-水果";
	}

	@Override
	public String getYKey() {
		return "柱状图示例纵轴-数量";
	}

	@Override
	public String getZKey() {
		return null;
	}

}

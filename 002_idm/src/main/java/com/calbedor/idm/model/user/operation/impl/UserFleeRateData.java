/*
 * Holds one job's formatted flee-rate data: a map from row key to a semicolon-separated string of
 * destination entries, each ending in an underscore and a count, plus the row keys in first-seen
 * order. The formatter fills it through addKey and setMap. The render reads it back through
 * getKeys, getMap and getValue, and getValue totals the counts of one row.
 */
package com.calbedor.idm.model.user.operation.impl;

import com.calbedor.dev4.jdk16.utils.ArrayUtil;
import com.calbedor.dev4.jdk16.utils.StringHelper;
import com.calbedor.idm.model.user.operation.IFormattedData;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserFleeRateData implements IFormattedData {
	private Map<Object, Object> result = new HashMap<Object, Object>();// 存放记录信息
	private List<String> referUrls = new ArrayList<String>();// 所有的入口的字符串集合
	private String jobName = "";// 这次job的名字

	public UserFleeRateData(String jobName) {
		this.jobName = jobName;
	}

	public void setMap(Map<Object, Object> result) {
		this.result = result;
	}

	/**
	 * Keeps first-seen order and drops duplicates, so getKeys returns each row key once, in the
	 * order the rows were first met. The contains check makes each add linear in the number of
	 * keys.
	 */
	public void addKey(String referUrl) {
		if (referUrls.contains(referUrl)) {
			return;
		}
		referUrls.add(referUrl);
	}

	@Override
	public String getTitle() {
		return "用户逃离率分析";
	}

	@Override
	public String getXKey() {
		return jobName;
	}

	@Override
	public String getYKey() {
		return null;
	}

	@Override
	public String getZKey() {
		return null;
	}

	@Override
	public Map<Object, Object> getMap() {
		return this.result;
	}

	@Override
	public String getValue(String... key) {
		if (result == null) {
			return "";
		}
		// Only key[0] is used. For the value ;X_3;_1 the split gives an empty first piece, which
		// is skipped, then counts 3 and 1, so the method returns 4. A null map or a missing key
		// gives an empty string.
		Object values = result.get(key[0]);// 获得对象。通过传过来的refer和title进行确定。
		if (values == null) {
			return "";
		}
		BigDecimal total = new BigDecimal(0);// 这个关键字总的次数。
		String[] operateUrls = ((String) values).split(";");// 请求后缀分隔集合
		for (String operateUrl : operateUrls) {
			if (StringHelper.isEmpty(operateUrl) || operateUrl.indexOf("_") < 0) {// 为空或不含次数的项跳过
				continue;// 跳过
			}
			// The piece after the first underscore must be a number, or the BigDecimal constructor
			// throws.
			total = total.add(new BigDecimal(operateUrl.split("_")[1]));// 取出总次数
		}
		return total + "";
	}

	@Override
	public String[] getKeys() {
		return ArrayUtil.listToString(referUrls);
	}

	@Override
	public Object[] getValues() {
		// The array length comes from getSize, so it matches the number of entries filled below.
		// Their order follows the map's own iteration order, not the order of referUrls.
		String[] values = new String[this.getSize()];
		int i = 0;
		if (result != null) {
			for (Map.Entry<Object, Object> value : this.result.entrySet()) {
				values[i++] = value.getValue().toString();
			}
			return values;
		}
		return values;
	}

	@Override
	public int getSize() {
		return this.result != null ? this.result.size() : 0;
	}

	@Override
	public String toString() {
		return "UserFleeRateData [result=" + result + ", referUrls=" + referUrls + ", jobName=" + jobName + ", getTitle()=" + getTitle() + ", getXKey()="
				+ getXKey() + ", getYKey()=" + getYKey() + ", getZKey()=" + getZKey() + ", getMap()=" + getMap() + ", getKeys()="
				+ Arrays.toString(getKeys()) + ", getValues()=" + Arrays.toString(getValues()) + ", getSize()=" + getSize() + "]";
	}

}

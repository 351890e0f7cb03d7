/*
 * Lets an object take a stored file path together with a map of style settings.
 */
package com.calbedor.idm.data.bo;

import java.util.Map;

public interface IFileHolder {
	public void setFilePath(String storedPath, Map<String, Object> styleMaps);
}

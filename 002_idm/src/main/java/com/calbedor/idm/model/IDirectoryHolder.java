/*
 * Single-method contract: the implementer reports one directory name, which serves as its lookup
 * key.
 */
package com.calbedor.idm.model;

/**
 * 使用IDS工作目录的对象, 目录由IDSContext.getDirectory(holder)按名称给出.
 */
public interface IDirectoryHolder {

	String getDirectoryName();
}

package com.calbedor.idm.model.upgrade;

/**
 * 升级向导的一项升级状态.
 */
public class UpgradeStatus {
}

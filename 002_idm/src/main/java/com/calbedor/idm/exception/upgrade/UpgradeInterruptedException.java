/*
 * Upgrade-interrupted error, always built with fixed code 1036 and a fixed message.
 */
package com.calbedor.idm.exception.upgrade;

public class UpgradeInterruptedException extends UpgradeException {

    private static final long serialVersionUID = 1L;

    public UpgradeInterruptedException() {
        super(1036, "升级向导在执行过程中被非法中断");
    }
}

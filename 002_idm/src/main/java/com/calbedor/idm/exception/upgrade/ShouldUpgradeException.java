/*
 * Upgrade-pending error: the no-argument form fixes code 1037 and its message, while the other
 * takes the caller's message without a code.
 */
package com.calbedor.idm.exception.upgrade;

public class ShouldUpgradeException extends UpgradeException {

    private static final long serialVersionUID = 1L;

    public ShouldUpgradeException() {
        super(1037, "您的身份服务器是由旧版本升级而来，在升级向导成功执行以前，身份服务器无法启动！");
    }

    public ShouldUpgradeException(String msg) {
        super(msg);
    }

}

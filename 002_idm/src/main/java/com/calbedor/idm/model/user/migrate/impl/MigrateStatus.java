package com.calbedor.idm.model.user.migrate.impl;

/**
 * 导入导出状态. <br>
 */
enum MigrateStatus {
    // 数据导入导出未开始
    BEGIN,
    // 数据正在导入导出
    RUNNING,
    // 数据导入导出已结束
    END

}

package com.calbedor.idm.model.user.migrate.impl;

import com.calbedor.idm.data.bo.MigrateJob;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.user.migrate.IImporter;

/**
 * 导入操作抽象类. <br>
 */
public abstract class AbstractImporter implements IImporter {

    /** IDS上下文 **/
    protected IDSContext idsCtx;

    /** 导入任务 **/
    protected MigrateJob migrateJob = null;

}

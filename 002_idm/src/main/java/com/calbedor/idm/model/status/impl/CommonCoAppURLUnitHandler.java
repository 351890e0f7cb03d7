/*
 * Shared base for the application URL check handlers. It accepts only non-null String content, and
 * it lets a step forward the URL only when that step's own unit has code 40000 and a next handler
 * is set.
 */
package com.calbedor.idm.model.status.impl;

import org.apache.log4j.Logger;

/**
 * 应用相关URL的处理单元公共父类
 */
public abstract class CommonCoAppURLUnitHandler extends AbstractUnitHandler {
	private static final Logger logger = Logger
			.getLogger(CommonCoAppURLUnitHandler.class);
	
	/**
	 * Holds the URL a subclass took from its content; each handler instance keeps its own copy.
	 */
	protected String coAppUrl;

    @Override
    protected boolean shouldHandle(Object content) {
        if(content != null && (content instanceof String)) {
            return true;
        }
        return false;
    }

    /**
     * 通用的应用URL处理单元允许进入下个环节的条件：
     * 当前处理单元中处理结果为正常（40000） 且有下一个自己管理的处理节点
     * 
     * {@inheritDoc}
     */
    @Override
    protected boolean canPassToNextHandler() {
        // Uses getNextHandler rather than a field, so a subclass override can block forwarding, as
        // the empty-URL handler does for an empty URL.
        boolean canPass = (this.unitResult != null 
                && 40000 == unitResult.getResponseCode() 
                && this.getNextHandler() != null);
        logger.debug("can pass to next handler: " + canPass);
        if(canPass) {
            return true;
        } else {
            return false;
        }
    }

}

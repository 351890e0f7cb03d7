/*
 * Read access to server nodes. It covers the node this process runs as, single nodes or their
 * details looked up by id, and filtered, paged listings of either kind. Lookups by id declare
 * IdMException.
 */
package com.calbedor.idm.model;

import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.ServerDetail;
import com.calbedor.idm.data.bo.ServerNode;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;

/**
 * 服务器节点管理器.
 */
public interface IServerNodeManager {

	ServerNode getCurrent();

	ServerDetail getCurrentDetail();

	PagedList pagedServerNodes(SearchFilter searchFilter);

	PagedList pagedServerDetails(SearchFilter searchFilter);

	ServerDetail getServerDetail(int nodeId) throws IdMException;

	ServerNode getServerNode(int id) throws IdMException;
}

/*
 * Counts cluster notification errors and, when a database switch allows it, restarts the cluster
 * channel once the count passes a configured threshold. Each accepted event logs a system event,
 * then rereads both settings, so changes apply without a restart.
 */
package com.calbedor.idm.monitor.sys;

import com.calbedor.idm.event.AbstractEventListener;
import com.calbedor.idm.event.EventContext;
import com.calbedor.idm.model.ClusterContext;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.StringHelper;

import org.apache.log4j.Logger;

/**
 * 集群错误事件
 */
public class ClusterErrorListener extends AbstractEventListener {

	protected final static Logger LOG = Logger.getLogger (ClusterContext.class);
	private IDSContext idsCtx;
	/**
	 * Errors seen since construction or since the last restart; it keeps growing while the switch
	 * is off.
	 */
	private int counter;
	private int trigger;
	boolean shouldRebuildClusterChannel;
	public ClusterErrorListener(IDSContext pIDSContext) {
		this.idsCtx = pIDSContext;
		counter = 0;
	}

	@Override
	public void onEvent(EventContext ctx) throws Exception {
		counter++;
		idsCtx.getLogManager().logSysEvent("IDS监听到集群错误信息，错误次数" + counter,
				"发生错误的节点: " + idsCtx.getNodeKey());
		shouldRebuildClusterChannel =StringHelper.parseBoolean( idsCtx.getGlobalConfigMgr().getConfigInDB(
				"sys.cluster.rebuild_clusterchannel_while_found_error"));
		// A missing or unparsable value gives 0, so with the switch on the first error already
		// restarts.
		trigger =StringHelper.parseInt(idsCtx.getGlobalConfigMgr().getConfigInDB(
				"sys.cluster.rebuild_clusterchannel_trigger_counter"), 0);
		// 开关开启时
		if (!shouldRebuildClusterChannel) {
			return;
		}
		// Strictly greater: with trigger 3 the fourth error restarts. Stop comes before start, and
		// the count resets only after both return.
		if ( counter> trigger ) {
			
			LOG.info("IDS Cluster error happen " + counter + " times, about to restart cluster");
			idsCtx.stopClusterContext();
			idsCtx.startClusterContext();
			counter = 0;
			LOG.info("IDS Cluster restart success");
			idsCtx.getLogManager().logSysEvent("IDS监听到集群错误信息，重启集群通道成功", "重启集群通道的节点: " + idsCtx.getNodeKey()); 
		}
	
	}

	@Override
	public boolean acceptEvent(String pTrigger) {
		if ("Cluster_NotificationErrorEvent".equals(pTrigger)) {
			return true;
		}else{
			return false;
		}
		
	}

}

/*
 * Runs a daemon thread that every five seconds reads the current node record from
 * ClusterNodeManager and decides this named server's role. start needs setManager called first,
 * since it reads manager to seed activeNode; stop sets threadDone and interrupts the thread.
 * monitor compares the record's node name with this server's name, then stamps, labels, or calls
 * serverStart or serverStop, and finally keeps the record as activeNode for the next round.
 */
package com.calbedor.idm.ha;

import com.calbedor.idm.data.bo.ClusterNode;
import com.calbedor.idm.model.service.ClusterNodeManager;

/**
 *  <p>节点服务。<br>
 * @see ClusterNodeManager
 * @see ClusterNode 
 */

public class ClusterNodeServer implements IClusterNodeServer{
	
	public static final long SLEEP_INTERVAL = 5000;
	
	private Thread monitorThread = null;
	
	/**
	 * Loop flag read by MonitorProcessor; stop sets it to true so the loop ends after its current
	 * round.
	 */
	private boolean threadDone = false;
	private ClusterNode activeNode;
	private String name;
	private String info;

	private ClusterNodeManager manager = null;
    
    public ClusterNodeServer(String name)
    {
        this.name = name;
    }

    public String getActiveNode()
    {
    	return activeNode.getNodeName();
    }
    
    public boolean isActived()
    {
    	return false;
    }

    public void start() {
    	synchronized(this){
    		threadDone=false;
    		monitorThread=new Thread(new MonitorProcessor());
    		monitorThread.setDaemon(true);
    		monitorThread.start();
    		
    		activeNode=manager.get();
    	}
    }

    public void stop() {
    	synchronized(this){
    		threadDone=true;
    		monitorThread.interrupt();
    		monitorThread=null;
    	}
    }

    public String getInfo()
    {
        return info;
    }

    public String getName()
    {
        return name;
    }

    /**
     * @return Returns the manager.
     */
    public ClusterNodeManager getManager() {
        return manager;
    }
    /**
     * @param manager The manager to set.
     */
    public void setManager(ClusterNodeManager manager) {
        this.manager = manager;
    }
    public void monitor() {
        ClusterNode currNode = manager.get();
        if(currNode.getNodeName().equals(name)) {
        	if (isActived())
        	{
        	    manager.stamp(activeNode);
        	} else {
        	    serverStart();
        	}
        } else {
        	if (isActived()) {
                serverStop();
            }
        	// When the current record reports expiry against the previously seen record, label is
        	// asked to attach this server's name to that previous record.
        	if (currNode.isExpired(activeNode)) {
                manager.label(activeNode, name);
            }
        }
        activeNode = currNode;
    }

    private void serverStop()
    {
        
    }
    
    private void serverStart()
    {
        
    }
    
    //关闭与开启集群节点服务
    class MonitorProcessor implements Runnable{
    	public void run() {
    		
    		while(!threadDone){
    		
    		monitor();
    		
    		try{
    			Thread.sleep(SLEEP_INTERVAL);
    		}
    		catch(InterruptedException e){
    			// An interrupt from stop ends the thread at once instead of waiting for the next
    			// threadDone check.
    			return;
    		}
    		}
    	}
    }
}

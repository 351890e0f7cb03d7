/*
 * Keeps the known cluster nodes keyed by their address string in a synchronized Hashtable. Adding
 * and updating both call put, so adding an address that is already present replaces its entry, and
 * removing deletes it by address.
 */
package com.calbedor.idm.ha;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * 维护各节点的表格。
 *
 */
public class ClusterTable {
	
	private Map clusters = new Hashtable();

	ClusterTable() {
		
	}
	
	void addCluster(ClusterAddress address){
		this.clusters.put(address.getAddress(), address);
	}
	
	void updateCluster(ClusterAddress address){
		this.clusters.put(address.getAddress(), address);
	}
	
	void removeCluster(ClusterAddress address){
		this.clusters.remove(address.getAddress());
	}
	
	ClusterAddress get(String address){
		return (ClusterAddress)this.clusters.get(address);
	}
	
	/**
	 * Joins each node's text form with ";" in Hashtable iteration order, which is unordered.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		Iterator i = this.clusters.values().iterator();
        while(i.hasNext()){
        	buffer.append(i.next()).append(";");
        }
		return buffer.toString();
	}
}

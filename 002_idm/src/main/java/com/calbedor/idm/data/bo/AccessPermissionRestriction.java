/*
 * Gathers a permission's allowed time patterns and allowed IP segments into two maps whose String
 * values are the single patterns or segments, and returns them as lists or as display text. The
 * readable forms join the values with ';' and pass the result to AccessPermissionHelper for
 * formatting. Both maps start null, and each getter returns null or "" while its map is null or
 * empty.
 */
package com.calbedor.idm.data.bo;

import com.calbedor.idm.model.access.AccessPermissionHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AccessPermissionRestriction {
	/**
	 * Raw maps whose values are cast to String on every read, so a non-String value fails with
	 * ClassCastException; keys serve only to look up values.
	 */
	private Map allAllowAccessTimePatterns;
	private Map allAllowAccessIP;
	public Map getAllAllowAccessTimePatterns() {
		return allAllowAccessTimePatterns;
	}
	public void setAllAllowAccessTimePatterns(Map allAllowAccessTimePatterns) {
		this.allAllowAccessTimePatterns = allAllowAccessTimePatterns;
	}
	public Map getAllAllowAccessIP() {
		return allAllowAccessIP;
	}
	public void setAllAllowAccessIP(Map allAllowAccessIP) {
		this.allAllowAccessIP = allAllowAccessIP;
	}
	
	/**
	 * Copies the values in the map's iteration order and returns null rather than an empty list
	 * for a missing or empty map, so callers must check for null.
	 */
	public List getAllAllowAccessTimePatternsAsList(){
		if(allAllowAccessTimePatterns==null||allAllowAccessTimePatterns.size()==0){
			return null;
		}
		List allAllowAccessTimePatternList=new ArrayList();
		String key;
        String value;
        for(Iterator iter = allAllowAccessTimePatterns.keySet().iterator(); iter.hasNext();) {
            key = (String)iter.next();
            value =(String)allAllowAccessTimePatterns.get(key);
            allAllowAccessTimePatternList.add(value);
        }
        if(allAllowAccessTimePatternList.size()==0){
			return null;
		}else{
			return allAllowAccessTimePatternList;
		}
	}
	
	
	/**
	 * Puts ';' only between items, so the map in main joins to "1100-1210;1120-1310" in HashMap
	 * order before the helper formats it.
	 */
	public String getAllAllowAccessTimeAsReadableString(){
		if(allAllowAccessTimePatterns==null||allAllowAccessTimePatterns.size()==0){
			return "";
		}
		StringBuffer str=new StringBuffer();
		String key;
        String value;
        for(Iterator iter = allAllowAccessTimePatterns.keySet().iterator(); iter.hasNext();) {
            key = (String)iter.next();
            value =(String)allAllowAccessTimePatterns.get(key);
            str.append(value);
            if(iter.hasNext()){
        		str.append(AccessPermission.TIME_PATTERN_SEPARATOR_MUTILPATTERNS);
        	}
        }

        return AccessPermissionHelper.parseWholeTimePatternAsString(str.toString());
        
	}	
	
	/**
	 * Same contract as the time list: values in iteration order, null for a missing or empty map.
	 */
	public List getAllAllowAccessIpList(){
		if(allAllowAccessIP==null||allAllowAccessIP.size()==0){
			return null;
		}
		List allAllowAccessIPList=new ArrayList();
		String key;
       String value;
       for(Iterator iter = allAllowAccessIP.keySet().iterator(); iter.hasNext();) {
           key = (String)iter.next();
           value =(String)allAllowAccessIP.get(key);
           allAllowAccessIPList.add(value);
       }
       if(allAllowAccessIPList.size()==0){
			return null;
		}else{
			return allAllowAccessIPList;
		}
	}	
	
	public String getAllAllowAccessIPAsReadableString(){
		if(allAllowAccessIP==null||allAllowAccessIP.size()==0){
			return "";
		}
		StringBuffer str=new StringBuffer();
		String key;
       String value;
       for(Iterator iter = allAllowAccessIP.keySet().iterator(); iter.hasNext();) {
           key = (String)iter.next();
           value =(String)allAllowAccessIP.get(key);
           str.append(value);
           if(iter.hasNext()){
       		// The same separator as IP_SEGMENT_SEPARATOR_MULTI, written as a char literal.
       		str.append(';');
       	}
       }

       return AccessPermissionHelper.parseWholeAllowAccessIpSegmentAsReadableString(str.toString());
       
	}
	
	
	/**
	 * Prints the readable form of two overlapping time ranges, as a quick manual check of the
	 * helper.
	 */
	public static void main(String[] args){
		AccessPermissionRestriction r=new AccessPermissionRestriction();
		Map map =new HashMap();
		map.put("1", "1100-1210");
		map.put("2", "1120-1310");
		r.setAllAllowAccessTimePatterns(map);
		System.out.println(r.getAllAllowAccessTimeAsReadableString());
	}
}

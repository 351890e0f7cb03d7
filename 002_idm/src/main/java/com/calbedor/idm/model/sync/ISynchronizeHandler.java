/*
 * Callbacks for add, delete and update events on an object type. Each event has overloads with and
 * without a parameter map and a target CoApp, giving eight methods that an implementation must
 * provide.
 */
package com.calbedor.idm.model.sync;

import com.calbedor.idm.data.bo.CoApp;

import java.util.Map;

public interface ISynchronizeHandler {
    /**
     * 
     * @param objType IObjectHelper.ATTR_TYPE_*
     * @param parameters
     * @throws SynchronizerException
     */
    public void onAddNew(String objType, Map parameters) throws SynchronizerException;
    public void onAddNew(String objType, Map parameters, CoApp coapp) throws SynchronizerException;
    /**
     * The only form that takes neither parameters nor a CoApp.
     */
    public void onDelete(String objType) throws SynchronizerException;
    public void onDelete(String objType, Map parameters) throws SynchronizerException;
    public void onDelete(String objType,CoApp coapp) throws SynchronizerException;
    public void onDelete(String objType,Map parameters,CoApp coapp) throws SynchronizerException;
    public void onUpdate(String objType, Map parameters) throws SynchronizerException;
    public void onUpdate(String objType, Map parameters, CoApp coapp) throws SynchronizerException;
}

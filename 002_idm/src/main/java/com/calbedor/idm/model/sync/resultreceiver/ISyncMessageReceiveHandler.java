/*
 * Contract for the receiver's pluggable handler: it is started once with context and connection
 * info, then given user or group message text, and returns a reason string.
 */
package com.calbedor.idm.model.sync.resultreceiver;

import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.sync.ConnectionInfo;

public interface ISyncMessageReceiveHandler {

  String handleUserAction(String msg) throws IdMException;

  String handleGroupAction(String msg) throws IdMException;
  
  public void start(IDSContext idsCtx,
      ConnectionInfo connInfo);

}

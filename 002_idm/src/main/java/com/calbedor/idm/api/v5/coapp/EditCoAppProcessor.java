/*
 * Handles the EditCoApp call: it loads the stored co-application named by the coAppName parameter,
 * applies the request's values to it through the shared helper, and saves it through the co-app
 * manager, answering code 0.
 */
package com.calbedor.idm.api.v5.coapp;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.api.v5.ProcessorHelper;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;

import org.apache.log4j.Logger;

public class EditCoAppProcessor
  implements IAPIProcessor
{
  private IDSContext idsCtx;
  private static Logger logger = Logger.getLogger(EditCoAppProcessor.class);

  public EditCoAppProcessor(IDSContext idsCtx)
  {
    this.idsCtx = idsCtx;
  }

  public void process(IAPIRequest apiRequest, IAPIResponse apiResponse)
    throws IdMException
  {
    String appName = apiRequest.getParameter("coAppName", "");

    CoApp app = this.idsCtx.getCoAppManager().findCoAppByName(appName);
    // An unknown name fails with code 1011 and a message resolved from the context's message key,
    // before anything is changed.
    if (app == null)
    {
      logger.error("coApp is not exist by appName [" + appName + "]. ");
      throw new IdMException(1011, this.idsCtx.getMessage("trsids.login.coapp_not_exist"));
    }

    // The stored object is passed in as the base, in contrast to the add processor, which passes
    // null.
    app = ProcessorHelper.buildCoAppObj(app, apiRequest, this.idsCtx);
    this.idsCtx.getCoAppManager().update(app);
    apiResponse.setCode(0);
    apiResponse.setDescription("编辑应用[" + appName + "]成功!");
  }

  public String getServiceName() throws IdMException
  {
    return NAME;
  }

  private static final String NAME = "EditCoApp";

}

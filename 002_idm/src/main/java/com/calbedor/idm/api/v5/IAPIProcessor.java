/*
 * Contract for one API service: it names its service and fills a response from a request.
 */
package com.calbedor.idm.api.v5;

import com.calbedor.idm.exception.IdMException;

public interface IAPIProcessor {
	abstract public void process(IAPIRequest request, IAPIResponse response) throws IdMException;
	
	abstract public String getServiceName() throws IdMException;
}

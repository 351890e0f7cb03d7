/*
 * Serves one page of bills that match equality filters. process reads the filter string and the
 * paging parameters, clamps the paging values, and turns the string into a SearchFilter through
 * buildSearchFilter. It then asks the payment service for a PagedList and hands the page, the
 * paging values it used and the list's item total to buildAPIResponse. buildAPIResponse puts them
 * into the response properties; no code or description is set here.
 */
package com.calbedor.idm.api.v5.order;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.StringHelper;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class QPagedUserBillsByFilterProcessor implements IAPIProcessor {
    private IDSContext idsCtx;

    private static final Logger LOG = Logger.getLogger(QPagedUserBillsByFilterProcessor.class);

    private static final String NAME = "qPagedUserBillsByFilter";

    public QPagedUserBillsByFilterProcessor(IDSContext idsCtx) {
        this.idsCtx = idsCtx;
    }

    @Override
    public void process(IAPIRequest apiRequest, IAPIResponse apiResponse) throws IdMException {
        // Defaults to "", so an absent parameter gives a filter with no conditions.
        String searchFilters = apiRequest.getParameter("searchFilters", "");
        // startPos defaults to 0 and pageSize to 15 when absent. The debug line below logs these
        // values before clamping, so it can show values that are replaced a few lines later.
        int startPos = apiRequest.getParameterAsInt("startPos", 0);
        int maxResult = apiRequest.getParameterAsInt("pageSize", 15);
        if (LOG.isDebugEnabled()) {
            LOG.debug(new StringBuilder("searchFilter:")
                    .append(searchFilters).append(",startPos:")
                    .append(startPos).append(",maxResult:")
                    .append(maxResult).toString());
        }
        // A zero or negative page size falls back to 15 and a negative offset to 0; for example
        // pageSize=-3 and startPos=-10 become 15 and 0. Large values pass through unchanged.
        if(maxResult <= 0){
            maxResult = 15;
        }
        if(startPos < 0){
            startPos = 0;
        }
        SearchFilter searchFilter = buildSearchFilter(searchFilters);
        searchFilter.setStartPos(startPos);
        searchFilter.setMaxResults(maxResult);
        PagedList bills = idsCtx.getServiceContext().getPaymentService().pagedListBills(apiRequest.getAPIRequestContext(),
                searchFilter);
        // The clamped values, not the raw request ones, are echoed back, so the client sees the
        // paging that was actually applied.
        buildAPIResponse(apiResponse, startPos, maxResult, bills, bills.getItemTotal());
    }

    private SearchFilter buildSearchFilter(String searcherFilterStr) {
        SearchFilter sf = new SearchFilter();
        // Each entry String2Map yields becomes at most one equality condition; no other kind of
        // condition is built here.
        Map<String, Object> searcherFilterAsMap = StringHelper.String2Map(searcherFilterStr);

        for(String key: searcherFilterAsMap.keySet()){
            Object value = searcherFilterAsMap.get(key);
            // Entries whose value is null or whose text is empty are skipped, so a key sent with
            // an empty value adds no condition instead of matching empty values.
            if(null == value || StringHelper.isEmpty(value.toString())){
                continue;
            }
            sf.addEqCondition(key, value);
        }
        return sf;
    }

    private void buildAPIResponse(IAPIResponse apiResponse, int startPos, int maxResult, PagedList billsOfOnePage, int total) {
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("bills", billsOfOnePage);
        properties.put("startPos", startPos);
        // The request supplies this value as pageSize, but it is returned under the key maxResult.
        properties.put("maxResult", maxResult);
        properties.put("total", total);

        if (LOG.isDebugEnabled()) {
            LOG.debug(new StringBuilder("get billsOfOnePage[")
                    .append(billsOfOnePage).append("], startPos[")
                    .append(startPos).append("], maxResult[").append(maxResult)
                    .append("], total[").append(total).append("].").toString());
        }

        apiResponse.setProperties(properties);
    }

    @Override
    public String getServiceName() throws IdMException {
        return NAME;
    }
}

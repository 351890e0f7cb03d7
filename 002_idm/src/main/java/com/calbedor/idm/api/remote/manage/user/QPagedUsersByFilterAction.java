/*
 * Serves a paged user search for remote callers. The request supplies a filter string, a start
 * offset and a page size, and the filter text is parsed into SearchItems before the user search
 * service returns one page. Each user on that page is passed through the user gateway manager's
 * transfer for the calling co-app. The transferred users are put into a new PagedList that keeps
 * the search's current page and total. That list is written as a "response" XML document with one
 * entry per user and the user's direct groups, followed by StartPos, MaxResult and Total.
 */
package com.calbedor.idm.api.remote.manage.user;

import com.calbedor.idm.api.remote.ActionResponseHelper;
import com.calbedor.idm.api.remote.GenericAction;
import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.service.user.SearchItem;
import com.calbedor.idm.model.service.user.SearchItems;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.hibernate.util.StringHelper;

/**
 * 
 * 功能：查询IdM用户action
 * 
 */
public class QPagedUsersByFilterAction extends GenericAction {
    private static final Logger logger = Logger.getLogger(
    QPagedUsersByFilterAction.class);

    private static final String SERVICE_NAME = "qPagedUsersByFilter";

    private static final String SERVICE_VERSION = "1.0";

    private static final String SERVICE_SCHEMA = "";
    
    /**
     * doService:查询IdM用户<br/>
     * 
     * @param request
     * @return String
     * 
     * @throws IdMException
     */
    public String doService(HttpServletRequest request) throws IdMException {
        String searchFilters = super.getParameter(request, "searchFilters");
        int startPos = super.getParameterAsInt(request, "startPos", 0);
        int maxResult = super.getParameterAsInt(request, "pageSize", 15);//默认一页最多是15条
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("searchFilter:")
                    .append(searchFilters).append(",startPos:").append(startPos)
                    .append(",maxResult:").append(maxResult).toString());
        }
        
        // The clamping runs after the debug log, so the log shows the raw values. A pageSize of 0
        // or -5 becomes 15, and a startPos of -3 becomes 0, before the search runs.
        if (maxResult <= 0) {
            maxResult = 15;
        }

        if (startPos < 0) {
            startPos = 0;
        }

        SearchItems sts = this.buildSearchItems(searchFilters);
        // The search always uses the fixed arguments "EveryOne", true and "ids_internal"; only the
        // filter, offset and page size come from the request.
        PagedList users = idmServer.getModelService().getServiceContext()
                .getUserSearchService()
                .pagedUsers(sts, "EveryOne",true , "ids_internal" , startPos , maxResult);

        List userList = new ArrayList();
        for (Object object : users.getItems()) {
            // Each user on the page is replaced by what transfer returns for this co-app name and
            // "apiRead", so the response is built from the transferred objects rather than the raw
            // search results.
            String coAppName = this.getCoAppName(request);
            User user = (User) object;
            user = idmServer.getModelService().getUserGatewayManager()
                    .transfer(user, "coApp", coAppName,
                            "apiRead");
            userList.add(user);
        }
        // The current page and item total come from the search result, while the page size is the
        // clamped maxResult, so Total in the response counts all matches, not only this page.
        users = new PagedList(users.getCurrPage(), maxResult,
                users.getItemTotal(), userList);
        return getResponseXML(createUsersResponseXML(users, startPos, maxResult)
                .getRootElement());
    }
    
    /**
     * buildSearchItems:将网页传来的查询信息封装进sts<br/>
     * 
     * @param searchFilter 网页的查询信息
     *            名称:方式:查询内容，多个条件以;分隔。如userName:like:abc
     * @return SearchItems 查询条件
     */
    private SearchItems buildSearchItems(String searchFilter) {
        // 构造查询器
        SearchItems sts = new SearchItems();
        // A null or empty filter yields an empty SearchItems, which is passed to the search
        // unchanged.
        if (!StringHelper.isEmpty(searchFilter)) {
            // 解析查询内容
            String[] conditions = searchFilter.split(";");
            // For example, "userName:like:abc;status:=:1" yields a fuzzy item on userName and then
            // an exact item on status.
            for (int i = 0; i < conditions.length; i++) {
                // Each condition must be name:op:value. One with fewer than three parts (an empty value
                // included) is skipped, and parts after the third are ignored.
                String[] condition = conditions[i].split(":");
                if (condition.length < 3) {
                    continue;
                }
                SearchItem st = null;
                String op = condition[1]; // 查询方式
                String key = condition[0]; // 查询条件名称
                String value = condition[2]; // 查询内容
                // The literal "N/A" stands for a single-space value, so "title:=:N/A" becomes an
                // exact search for " ".
                if (value.equals("N/A")) { // N/A 转换为空格
                    value = " ";
                }
                // Only the key changes here and the value is kept: "actived:=:0" becomes an exact
                // item with key "suspend" and value "0", and "actived:=:1" becomes key "start"
                // with value "1".
                if ("actived".equals(key)) {// actived 转换为 suspend/start
                    key = "0".equals(value) ? "suspend" : "start";
                }

                // 模糊查询
                if ("like".equals(op)) {
                    st = new SearchItem(key, value, true);
                }

                // 精确查询
                if ("=".equals(op)) {
                    st = new SearchItem(key, value, false);
                }

                if ("in".equals(op)) {
                    st = new SearchItem(key, value, "in");
                }

                // st stays null for any operator other than "like", "=" or "in", for example
                // "age:>:30", so that condition is dropped without an error.
                if (st != null) {
                    sts.addSearchItem(st);
                }
            }
            return sts;
        } else {
            return sts;
        }
    }
    
    /**
     * createUsersResponseXML:构造用户列表返回的Xml数据<br/>
     * 
     * @param users
     * @return Document
     * @throws IdMException
     */
    private Document createUsersResponseXML(PagedList users, int startPos  , 
            int maxResult) throws IdMException {
        Document document = DocumentHelper.createDocument();
        Element rootElement = document.addElement("response");
        rootElement.addAttribute("type",
                "entry");
        // One entry is emitted for each of the getThisPageTotal() items, in list order. For each
        // item its direct groups are loaded, and createUserResponse adds the user's element under
        // the root.
        int total = users.getThisPageTotal();
        for (int i = 0; i < total; i++) {
            User user = (User) users.getItems().get(i);
            // 根据User查每个用户的直接所属组织
            List groups = this.idmServer.getModelService().getServiceContext().
                getGroupService().listDirectGroupsByUser(user);
            this.createUserResponse(rootElement, user ,groups);
        }
        // These three summary elements are appended after all user entries; StartPos and MaxResult
        // echo the clamped request values.
        ActionResponseHelper.buildXMLData("StartPos", String.valueOf(startPos), rootElement);
        ActionResponseHelper.buildXMLData("MaxResult", String.valueOf(maxResult), rootElement);
        ActionResponseHelper.buildXMLData("Total", String.valueOf(users.getItemTotal()), rootElement);
        return document;
    }

    @Override
    protected String getSequenceId() {
        return "";
    }
    
    @Override
    public String getServiceType() {
        return SERVICE_NAME;
    }

    @Override
    protected String getServiceSchema() {
        return SERVICE_SCHEMA;
    }

    @Override
    protected String getServiceVersion() {
        return SERVICE_VERSION;
    }
}

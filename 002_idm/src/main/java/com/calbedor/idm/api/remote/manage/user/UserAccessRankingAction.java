/*
 * Returns the users with the highest dayLoginTimes as XML. A SearchFilter limited to ten rows from
 * offset 0 and ordered by dayLoginTimes descending is run through the user service. A null or
 * empty result gives the empty response; otherwise each user becomes a User element in list order.
 */
package com.calbedor.idm.api.remote.manage.user;

import com.calbedor.idm.api.remote.ActionResponseHelper;
import com.calbedor.idm.api.remote.GenericAction;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 
 * 功能：获取用户登录次数排行信息的远程接口
 * 
 */
public class UserAccessRankingAction extends GenericAction {
    private static final Logger logger = Logger
            .getLogger(UserAccessRankingAction.class);
    
    public static final String SERVICE_NAME = "userAccessRanking";

    public static final String SERVICE_VERSION = "1.0";

    public static final String SERVICE_SCHEMA = "";

    /**
     * doService:执行远程接口<br/>
     * 
     * @param request
     * @return String
     * 
     * @throws IdMException
     */
    public String doService(HttpServletRequest request) throws IdMException {
        // 获取登录用户的排行，固定取登录次数最多的前10名用户排行信息
        if (logger.isDebugEnabled()) {
            logger.debug("query all applications!");
        }
        //只需要前10名用户排行信息
        SearchFilter sf = SearchFilter.newSearchFilter(0, 10);
        // The descending order on dayLoginTimes is what makes the first ten rows the ten highest
        // counts; the row limit alone would not select by count.
        sf.addDescOrder("dayLoginTimes");
        List users = this.idmServer.getModelService().getServiceContext().
            getUserService().findByFilter(sf);

        // Both null and an empty list lead to getEmptyResponseXML rather than to a response with
        // no User elements.
        if (users == null || users.size() == 0) {
            logger.info("the database has not user!");
            return getEmptyResponseXML();
        }
        return getResponseXML(createUsersResponseXML(users).getRootElement());
    }
 
    /**
     * createUsersResponseXML:构造用户登录次数排行返回的Xml数据<br/>
     * 
     * @param users
     * @return Document
     */
    private Document createUsersResponseXML(List users) {
        Document document = DocumentHelper.createDocument();
        Element rootElement = document.addElement("response");
        rootElement.addAttribute("type",
                "entry");
        
        // Element order follows list order, so the first User element holds the highest count.
        // Each element carries userId, userName and dayLoginTimes as child data.
        for (int i = 0; i < users.size(); i++) {
            User user = (User)users.get(i);
            Element element1 = rootElement.addElement("User");
            ActionResponseHelper.buildXMLData("userId", String.valueOf(user.getUserId()), element1);
            ActionResponseHelper.buildXMLData("userName", user.getUserName(), element1);
            ActionResponseHelper.buildXMLData("dayLoginTimes", String.valueOf(user.getDayLoginTimes()), element1);
        }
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

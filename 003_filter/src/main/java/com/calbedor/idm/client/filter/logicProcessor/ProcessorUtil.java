/*
 * Static helpers that decode Base64 values taken from incoming requests. The two header helpers
 * decode with the charset named in the encoding header and return that result. They also log the
 * same value decoded as UTF-8 and as GBK at info level, to help diagnose charset mismatches.
 * getParameter restores plus signs lost during form decoding, then Base64-decodes the value as
 * UTF-8; the GBK decoding it also computes is only logged at debug level.
 */
package com.calbedor.idm.client.filter.logicProcessor;

import com.calbedor.idm.util.Base64Util;
import com.calbedor.idm.util.StringHelper;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * 客户端收到的流程中一些公用的方法
 */
public class ProcessorUtil {
    private static final Logger LOG = Logger.getLogger(ProcessorUtil.class);
    /**
     * 获取请求头中UserName的值
     * @param req 
     * @return 返回转码成指定编码的用户名。
     */
    public static String getUserNameFromRequestHeader(HttpServletRequest req){
        //用户名是base64转码之后的密文。
        String userNameBase64 = req.getHeader("userName");
        //请求头的编码类型
        String encoding = req.getHeader("encoding");
        //按照指定的编码类型解码
        String userName=Base64Util.decode(userNameBase64,encoding);
        // Logged at info level on every call, with the raw value and three decodings. Only the
        // decoding that uses the header charset is returned.
        LOG.info(new StringBuffer("get user sync http request, userNameBase64:").append(userNameBase64).append(", ").append("decode userName by headerEncoding:").append(
                userName).append(", ").append("decode userName by UTF-8:").append(
                Base64Util.decode(userNameBase64, "UTF-8")).append(", ").append("decode username by GBK:").append(
                (Base64Util.decode(userNameBase64, "GBK"))).toString());

        return userName;
    }
    /**
     * 获取请求头中groupName的值
     * @param req 
     * @return 返回转码成指定编码的组名。
     */
    public static String getGroupNameFromRequestHeader(HttpServletRequest req){
        // The encoding header chooses the charset for the returned name, the same way as for user
        // names.
        String groupNameBase64 = req.getHeader("groupName");
        String encoding = req.getHeader("encoding");
        String groupName=Base64Util.decode(groupNameBase64,encoding);
        // The UTF-8 and GBK decodings are for the log only and are computed on every call.
        LOG.info(new StringBuffer("get group sync http request, groupNameBase64:").append(groupNameBase64).append(", ").append("decode groupName by headerEncoding:").append(
                groupName).append(", ").append("decode groupName by UTF-8:").append(
                Base64Util.decode(groupNameBase64, "UTF-8")).append(", ").append("decode groupName by GBK:").append(
                (Base64Util.decode(groupNameBase64, "GBK"))).toString());
        return groupName;
    }
    /**
     * 获取请求参数按Base64（UTF-8）解码后的值。
     * @param request
     * @param name
     * @return
     */
    public static String getParameter(HttpServletRequest request,String name){
        // A parameter that is absent returns null, which keeps it apart from one that is present
        // but empty.
        if (!request.getParameterMap().containsKey(name)) {
            return null;
        }
        String parameterValue = null;
        parameterValue = request.getParameter(name);
        if(LOG.isDebugEnabled()){
            LOG.debug(new StringBuffer("original userxml in requset:").append(parameterValue).toString());
        }
        //还原被转义或被替换成空格的加号
        parameterValue=StringHelper.replaceStr(parameterValue, "%2B", "+");
        // Form decoding turns a raw + into a space, so ab+c= arrives as ab c= and is restored to
        // ab+c=. Base64 text contains no spaces, so every space can be mapped back.
        parameterValue=StringHelper.replaceStr(parameterValue, " ", "+");
        String decodeParameterValueUTF8 = null;
        String decodeParameterValueGBK = null;
        decodeParameterValueUTF8 = Base64Util.decode(parameterValue,"UTF-8");
        // The GBK decoding happens on each call, but it is only used by the debug line below.
        decodeParameterValueGBK = Base64Util.decode(parameterValue,"GBK");
        
        if(LOG.isDebugEnabled()){
            LOG.debug(new StringBuffer("utf-8 value:").append(decodeParameterValueUTF8).append("----------, gbk value:").append(decodeParameterValueGBK).toString());
        }
        // Only the UTF-8 decoding is returned.
        return decodeParameterValueUTF8;
    }
}

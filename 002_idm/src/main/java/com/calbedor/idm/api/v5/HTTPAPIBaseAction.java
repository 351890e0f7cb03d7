/*
 * Shared base for the HTTP API actions. It logs incoming requests and copies request parameters
 * into an APIRequest. For co-apps with an encryption algorithm, it decrypts and digest-checks the
 * incoming "data" parameter and encrypts outgoing results. Inbound the order is decrypt,
 * Base64-decode, then digest over the decoded text; encryptResponseInfo mirrors it with digest
 * over the plain result, Base64-encode, encrypt, joined as "digest&cipher". setContext must run
 * before encryptResponseInfo or doAction, since both read idsCtx.
 */
package com.calbedor.idm.api.v5;

import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.Base64Util;
import com.calbedor.idm.util.DesEncryptUtil;
import com.calbedor.idm.util.StringHelper;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * http api的base action
 */
public class HTTPAPIBaseAction {

    private static final Logger LOG = Logger
            .getLogger(HTTPAPIBaseAction.class);

    /**
     * Set only through setContext and null until then.
     */
    protected IDSContext idsCtx;

    public void setContext(IDSContext idsCtx) {
        this.idsCtx = idsCtx;
    }

    /**
     * 输出原始请求
     * 
     * @param request
     *            请求
     */
    protected void recordOriginalRequest(HttpServletRequest request) {

        // Headers and parameters are gathered only when debug logging is on, so nothing is built
        // otherwise; each entry ends with a comma, e.g. "host=a,accept=x,".
        if (LOG.isDebugEnabled()) {
            StringBuffer headers = new StringBuffer();
            for (Enumeration emu = request.getHeaderNames(); emu != null
                    && emu.hasMoreElements();) {
                Object element = emu.nextElement();
                if (element == null) {
                    continue;
                }
                String headerStr = element.toString();
                if (StringHelper.isEmpty(headerStr)) {
                    continue;
                }
                headers.append(headerStr);
                headers.append("=");
                headers.append(new StringBuilder().append(
                        request.getHeader(headerStr)).append(",").toString());
            }
            LOG.debug(new StringBuilder()
                    .append("original httpRequest headers:[")
                    .append(headers.toString()).append("]!").toString());
        }

        StringBuffer params = null;
        if (LOG.isDebugEnabled()) {
            params = new StringBuffer();
            Map parameterAsMap = request.getParameterMap();
            for (Object key2 : parameterAsMap.keySet()) {
                String key = (String) key2;
                // getParameter returns only the first value of a multi-valued parameter, so a
                // request with a=1 and a=2 is logged as "a=1,".
                String value = request.getParameter(key);
                params.append(new StringBuilder().append(key).append("=")
                        .append(value).toString());
                params.append(",");
            }
            LOG.debug(new StringBuilder()
                    .append("original httpRequest params [")
                    .append(params.toString()).append("]!").toString());
        }
    }

    protected void loadParamsToAPIRequest(Map<String, Object> needDecryptParams,
            CoApp coApp, String charset, APIRequest apiRequest,
            boolean isDefaultBase64Decode) throws IdMException {
        // Without a co-app, or with one that has no algorithm, parameters are taken as sent and
        // optionally Base64-decoded; only co-apps with an algorithm need the encrypted "data"
        // parameter.
        if (coApp == null) {// 没有认证过
            notEncryptAPIReqeust(needDecryptParams, charset, apiRequest,
                    isDefaultBase64Decode);
            return;
        }
        if (StringHelper.isEmpty(coApp.getAlgorithm())) {// 不用加密算法
            notEncryptAPIReqeust(needDecryptParams, charset, apiRequest,
                    isDefaultBase64Decode);
            return;
        }
        // data=c28d247a7f54452c830fe663de812af1&d/ABYKoEsKStktsvfXTQEw==
        // 解密，并做摘要校验
        Object valueObj = needDecryptParams.get("data");
        // A missing "data" parameter ends the request with code 7001 rather than falling back to
        // plain parameters.
        if (valueObj == null) {
            throw new IdMException(
                    APIv5ResponseCode.API_RESPONSE_CODE_ERR_PARAMETERS_TEMP,
                    "\u65e0\u6240\u9700\u8981\u7684\u52a0\u5bc6\u6570\u636e\uff01");
        }
        String value = valueObj.toString();
        String plainFullDatas = decryptRequest(value, coApp, charset);
        Map<String, String> afterDecodeParamsMap = StringHelper.String2Map(
                plainFullDatas);
        // If the decrypted text yields no map, the method returns without adding any parameter and
        // without raising an error.
        if (afterDecodeParamsMap == null) {
            return;
        }
        String plaintext = "";
        for (String key : afterDecodeParamsMap.keySet()) {
            String plainValue = afterDecodeParamsMap.get(key);
            plaintext = new StringBuilder().append(plaintext).append(key)
                    .append(":").append(plainValue).append(";").toString();
            // The literal text "null" becomes an empty string, but the debug text built just above
            // still records it as "null".
            if ("null".equals(plainValue)) {
                plainValue = "";
            }
            //规范要求，某些参数要往实体对象设置
            if ("clientIP".equals(key)) {
                // clientIP and coSessionId are also set on the request's own fields, and they are
                // still added as ordinary parameters below.
                apiRequest.setClientIP(plainValue);
            }
            if ("coSessionId".equals(key)) {
                apiRequest.setCoSessionId(plainValue);
            }
            apiRequest.addParameter(key, plainValue);
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug(new StringBuilder().append(
                    "get params from http request plaintext=[")
                    .append(plaintext).append("]!").toString());
        }
    }

    /**
     * 解密请求
     * @param coApp
     * @param charset
     * @return
     * @throws IdMException 
     */
    protected String decryptRequest(String value, CoApp coApp,
            String charset) throws IdMException {
        // The value must split into exactly two pieces, digest first and ciphertext second; e.g.
        // "abc&XYZ==" gives digest "abc" and ciphertext "XYZ==", while a value with no "&" fails
        // with 7001.
        String[] digestAndValue = StringHelper.split(value, "&");
        if (digestAndValue.length != 2) {// 加密格式不正确
            throw new IdMException(APIv5ResponseCode.
                    API_RESPONSE_CODE_ERR_PARAMETERS_TEMP,
                    "\u52a0\u5bc6\u53c2\u6570\u683c\u5f0f\u4e0d\u5408\u6cd5\uff01");
        }
        String digest = digestAndValue[0];
        String encrytyedValue = digestAndValue[1];
        if (LOG.isDebugEnabled()) {
            LOG.debug(new StringBuilder().append(
                    "original data=[").append(value).append("],client digest=[")
                    .append(digest).append("],encryptedValue=[")
                    .append(encrytyedValue).append("]").toString());
        }
        // Decryption comes before Base64 decoding, and the digest is checked on the decoded text,
        // the reverse of the digest, encode, encrypt order in encryptResponseInfo.
        String afterDecryptValue = algorithmDecrypt(encrytyedValue,
                coApp.getAlgorithm(), coApp.getSecretKey());
        if (LOG.isDebugEnabled()) {
            LOG.debug(new StringBuilder().append("afterDecryptValue=[")
                    .append(afterDecryptValue).append("]").toString());
        }
        String afterBase64DecodeValue = base64Decode(charset,
                afterDecryptValue);
        if (LOG.isDebugEnabled()) {
            LOG.debug(new StringBuilder().append(
                    "afterBase64DecodeValue=[").append(afterBase64DecodeValue)
                    .append("]").toString());
        }
        boolean isLegal = verifyDigest(digest, afterBase64DecodeValue,
                coApp.getDigestAlgorithm());
        // A digest mismatch ends the request with code 7005, and so does an empty digest algorithm
        // on the co-app, because verifyDigest then returns false.
        if (!isLegal) {
            throw new IdMException(APIv5ResponseCode.
                    API_RESPONSE_CODE_ILLEGALITY_DIGEST,
                    "\u6d88\u606f\u6458\u8981\u4e0d\u4e00\u81f4\uff0c\u65e0\u6cd5\u7ee7\u7eed\u63d0\u4f9b\u670d\u52a1\uff01");
        }
        return afterBase64DecodeValue;
    }

    /**
     * 不需要加密的请求
     * @param needDecryptParams
     * @param charset
     * @param apiRequest
     * @param isDefaultBase64Decode
     */
    private void notEncryptAPIReqeust(Map<String, Object> needDecryptParams,
            String charset, APIRequest apiRequest,
            boolean isDefaultBase64Decode) {
        // Both strings only feed the debug line at the end, each entry appended as "key:value;"
        // before and after decoding.
        String beforeBaseDecode = "";
        String afterBaseDecode = "";
        for (String key : needDecryptParams.keySet()) {
            Object valueObj = needDecryptParams.get(key);
            // A null value is skipped, so its key is not added to the request at all.
            if (valueObj == null) {
                continue;
            }
            String value = valueObj.toString();
            beforeBaseDecode = new StringBuilder().append(beforeBaseDecode)
                    .append(key).append(":").append(value).append(";")
                    .toString();
            // With decoding on, each value is Base64-decoded using the given charset, or UTF-8
            // when the charset is empty.
            if(isDefaultBase64Decode) {
                value = base64Decode(charset, value);
            }
            
            afterBaseDecode = new StringBuilder().append(afterBaseDecode)
                    .append(key).append(":").append(value).append(";")
                    .toString();
            if ("null".equals(value)) {
                value = "";
            }
            apiRequest.addParameter(key, value);
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug(new StringBuilder()
                    .append("before base64 decode :[")
                    .append(beforeBaseDecode).append("]!after base64 decode [")
                    .append(afterBaseDecode).append("]").toString());
        }
    }

    /**
     * An empty charset falls back to UTF-8; any other charset name is handed to Base64Util as
     * given.
     */
    private String base64Decode(String charset, String value) {
        String afterBase64Decode = "";
        if(StringHelper.isEmpty(charset)) {
            afterBase64Decode = Base64Util.decodeWithoutFilterXSS(
                    value, "UTF-8");
        } else {
            afterBase64Decode = Base64Util.decodeWithoutFilterXSS(value, charset);
        }
        return afterBase64Decode;
    }

    /**
     * 数据解密算法
     * TODO 暂时统一采用des解密算法
     * @param value 加密的数据（原始）
     * @param detectEncryAlgorithm 加密算法（原始）
     * @param secretKey 密钥（原始）
     * @return result 未加密的数据(加密前的原始数据)
     */
    private String algorithmDecrypt(String value, String detectEncryAlgorithm,
            String secretKey) {
        // Only the exact, case-sensitive name "DES" triggers decryption; any other name, such as
        // "des" or "AES", returns the value untouched, and that value goes straight on to Base64
        // decoding.
        if ("DES".equals(detectEncryAlgorithm)) {
            return DesEncryptUtil.decrypt(value, secretKey);
        }
        return value;
    }

    /**
     * 摘要校验
     * @param digest 摘要
     * @param originalValue 待摘要数据（原始）
     * @param digestAlgorithm 摘要算法（原始）
     * @return result 摘要匹配
     * @throws IdMException 
     */
    private boolean verifyDigest(String digest, String originalValue,
            String digestAlgorithm) throws IdMException {
        // An empty digest algorithm makes verification fail instead of skipping it.
        if (StringHelper.isEmpty(digestAlgorithm)) {
            LOG.error("failed verify digest , because digestAlgorithm is emtpy !");
            return false;
        }
        // The server recomputes the digest from the decoded text and compares it as a string with
        // the client's digest, so both sides must produce the same text form that
        // StringHelper.toString gives.
        String digestOfServer = createDigest(originalValue, digestAlgorithm);
        if (LOG.isDebugEnabled()) {
            LOG.debug(
                    new StringBuilder().append("client digset=[")
                            .append(digest).append("],server digest=[")
                            .append(digestOfServer).append("],digestAlgorithm=[")
                            .append(digestAlgorithm)
                            .append("],originalValue=[")
                            .append(originalValue).append("]").toString());
        }
        //摘要对比成功
        if (digestOfServer.equals(digest)) {
            return true;
        }
        return false;
    }

    /**
     * 加密返回给api请求者数据
     * @param result
     * @return
     */
    protected String encryptResponseInfo(String result, String coAppName,
            String serviceName, String type) {
        CoApp coApp = null;
        // A lookup failure, an unknown co-app or a co-app without an algorithm returns the result
        // unchanged, so only co-apps with an algorithm get the "digest&cipher" form.
        try {
            coApp = idsCtx.getServiceContext().getCoAppService().
                    findCoAppByName(coAppName);
        } catch(IdMException e) {
            return result;
        }
        if(coApp == null) {// 不需要加密处理
            return result;
        }
        String algorithm = coApp.getAlgorithm();
        if (StringHelper.isEmpty(algorithm)) {
            return result;
        }
        String digestAlgorithm = coApp.getDigestAlgorithm();
        // The digest is taken over the plain result before any encoding, matching decryptRequest,
        // which checks the digest after decrypting and decoding.
        String digest = createDigest(result, digestAlgorithm);
        if (LOG.isDebugEnabled()) {
            LOG.debug(new StringBuilder().append(
                    "original result=[").append(result).append("],digest=[")
                    .append(digest).append("]").toString());
        }
        String resultAfterBase64Encode = Base64Util.encode(result,
                "UTF-8");
        if (LOG.isDebugEnabled()) {
            LOG.debug(new StringBuilder().append(
                    "after base64 encode resultAfterBase64Encode=[")
                    .append(resultAfterBase64Encode).append("]").toString());
        }
        String resultAfterEncrypted = "";
        // If the UTF-8 conversion fails, resultAfterEncrypted stays empty and the reply becomes
        // the digest followed by a bare "&".
        try {
            resultAfterEncrypted = encryptResult(resultAfterBase64Encode,
                    coApp.getAlgorithm(), coApp.getSecretKey());
            if (LOG.isDebugEnabled()) {
                LOG.debug(new StringBuilder().append(
                        "after encrypted resultAfterEncrypted=[")
                        .append(resultAfterEncrypted).append("]").toString());
            }
        } catch (UnsupportedEncodingException e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("to encrypt response use algorithm charset is illegality !",
                        e);
            }
        }
        // Digest and ciphertext are joined with "&", the layout decryptRequest splits on; e.g.
        // digest "ab12" and cipher "9f0e" give "ab12&9f0e".
        String finalResult = new StringBuilder().append(digest).append("&")
                .append(resultAfterEncrypted).toString();
        if (LOG.isDebugEnabled()) {
            LOG.debug(new StringBuilder().append(
                    "the final result contain digest [").append(finalResult)
                    .append("]").toString());
        }
        return finalResult;
    }

    private String encryptResult(String digestAndValue,
            String algorithm, String secretKey)  throws UnsupportedEncodingException {
        // DES output is hex text of the encrypted UTF-8 bytes; any other algorithm name returns
        // the Base64 text unencrypted.
        if ("DES".equals(algorithm)) {
            return DesEncryptUtil.encryptToHex(
                    digestAndValue.getBytes("UTF-8"), secretKey);
        } 
        return digestAndValue;
    }

    /**
     * create digest.
     * 
     * @param digestAlgorithm
     *            digest algorithm
     * @param str
     *            string which will be to digest
     * @return digest
     */
    private String createDigest(String str, String digestAlgorithm) {

        MessageDigest md = null;
        try {
            // getInstance expects a standard JCA name such as "MD5" or "SHA-1"; an unknown name
            // leaves md null, which is logged below and returns an empty digest.
            md = MessageDigest.getInstance(digestAlgorithm);
            md.update(str.getBytes(
                    "UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("to create response digest algorithm is illegality !",
                        e);
            }
        } catch (UnsupportedEncodingException e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("to create response digest charset is illegality !",
                        e);
            }
        }
        if (md == null) {
            LOG.error(new StringBuilder().append("create digest failed by digestAlgorithm [")
                    .append(digestAlgorithm).append("] , str [")
                    .append(str).append("] !").toString());
            return "";
        } else {
            return StringHelper.toString(md.digest());
        }
    }

    protected IAPIResponse doAction(String apiName, APIRequest apiRequest) throws IdMException {
        APIServer apiServer = idsCtx.getApiServer();
        String coAppName = apiRequest.getCoAppName();
        // The co-app is found through the co-app manager here, while encryptResponseInfo looks it
        // up through the service context's co-app service.
        CoApp coApp = idsCtx.getCoAppManager().findCoAppByName(coAppName);
        IAPIResponse resp = null;
        //如果协同应用配置了密钥,则在这里校验密钥
        if (coApp != null && !coApp.isValidSecretKey(apiRequest.getSecretKey())) {
            LOG.warn(new StringBuilder().append("to use the api [").append(apiName)
                    .append("] failed coAppName [").append(coAppName)
                    .append("] , because the secretKey is inconformity !").toString());
            resp = buildGlobalErrResp(APIv5ResponseCode.API_RESPONSE_CODE_ERR_PARAMETERS,
                    "\u5bc6\u94a5\u4e0d\u5408\u6cd5\uff01");
        } else {
            resp = apiServer.process(apiName, apiRequest, new APIResponse());
        }
        return resp;
    }

    /**
     * 构建全局错误的IAPIResponse
     */
    private IAPIResponse buildGlobalErrResp(int errorCode, String desc) {
        // The error is returned as a normal response naming this action as its error class, not
        // thrown, so callers handle it like any API result.
        APIResponse response = new APIResponse();
        response.setCode(errorCode);
        response.setDescription(desc);
        response.setErrorClassName(this);
        return response;
    }
}

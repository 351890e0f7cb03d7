// Stand-in for the maker's extended weibo4j example (the published jar's class has only main()): the
// authorization-code exchange for a given site, done with weibo4j's own Oauth client.
package weibo4j.examples.oauth2;

import weibo4j.Oauth;
import weibo4j.http.AccessToken;
import weibo4j.model.WeiboException;
import weibo4j.util.WeiboConfig;

public class OAuth4Code {

	public static AccessToken requestAccessToken(String authorizeURL, String accessTokenURL, String clientId,
			String clientSecret, String redirectURI, String responseType, String code) throws WeiboException {
		WeiboConfig.updateProperties("authorizeURL", authorizeURL);
		WeiboConfig.updateProperties("accessTokenURL", accessTokenURL);
		WeiboConfig.updateProperties("client_ID", clientId);
		WeiboConfig.updateProperties("client_SERCRET", clientSecret);
		WeiboConfig.updateProperties("redirect_URI", redirectURI);
		return new Oauth().getAccessTokenByCode(code);
	}
}

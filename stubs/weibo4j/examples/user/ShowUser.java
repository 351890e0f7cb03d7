// Stand-in for the maker's extended weibo4j example (the published jar's class has only main()): reads a
// user of the site at baseURL with weibo4j's own Users client.
package weibo4j.examples.user;

import weibo4j.Users;
import weibo4j.model.User;
import weibo4j.model.WeiboException;
import weibo4j.util.WeiboConfig;

public class ShowUser {

	public static User getUserInfo(String baseURL, String accessToken, String userId) throws WeiboException {
		WeiboConfig.updateProperties("baseURL", baseURL);
		Users users = new Users();
		users.setToken(accessToken);
		return users.showUserById(userId);
	}
}

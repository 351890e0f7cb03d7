// Stand-in for the maker's library (com.calbedor.crypt): makes no key; every generation is refused.
package com.calbedor.crypt;

public class KeyAPI {
	private static final KeyAPI INSTANCE = new KeyAPI();

	public static KeyAPI getInstance() {
		return INSTANCE;
	}

	public String generateDemo(String sign, String p1, String p2, String p3, String p4)
			throws KeyException {
		throw new KeyException("19505 key generation is not available (stand-in)");
	}
}

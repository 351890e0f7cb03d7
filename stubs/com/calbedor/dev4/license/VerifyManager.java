// Stand-in for the maker's library (com.calbedor.dev4.license): looks the key up through the registered
// finder and refuses every key it finds; writes no key.
package com.calbedor.dev4.license;

import com.calbedor.crypt.KeyException;
import com.calbedor.dev4.exception.LicenseException;
import com.calbedor.idm.util.MacAddrUtil;

import java.util.ArrayList;
import java.util.List;

public class VerifyManager {
	private final List<IKeyFinder> finders = new ArrayList<IKeyFinder>();
	private final List<IKeyVerifier> verifiers = new ArrayList<IKeyVerifier>();

	public void registerPrimaryKeyFinder(IKeyFinder finder) {
		finders.add(0, finder);
	}

	public void registerPrimaryKeyVerifier(IKeyVerifier verifier) {
		verifiers.add(0, verifier);
	}

	public void registerKeyVerifier(IKeyVerifier verifier) {
		verifiers.add(verifier);
	}

	public String listKeyFinderClass() {
		return classNames(finders);
	}

	public String listKeyVeriferClass() {
		return classNames(verifiers);
	}

	/**
	 * Registered verifiers are never called here; finders are asked in list order, primary first,
	 * and the first key found is refused.
	 */
	public LicenseInfo verify() throws LicenseException {
		for (IKeyFinder finder : finders) {
			if (finder.findKey() != null)
				throw refused();
		}
		throw new LicenseException("no key found by " + listKeyFinderClass());
	}

	public void writeKey(String key) throws LicenseException {
		throw refused();
	}

	public String generateMachineCode() {
		return MacAddrUtil.getPrimaryMacInHex();
	}

	private static LicenseException refused() {
		return new LicenseException(new KeyException("19505 key refused (stand-in verifier)"));
	}

	private static String classNames(List<?> list) {
		List<String> names = new ArrayList<String>();
		for (Object o : list)
			names.add(o.getClass().getName());
		return names.toString();
	}
}

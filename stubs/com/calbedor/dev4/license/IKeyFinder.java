// Stand-in for the maker's library (com.calbedor.dev4.license): finds the stored key.
package com.calbedor.dev4.license;

public interface IKeyFinder {
	/** @return the stored key, or null if there is none */
	String findKey();
}

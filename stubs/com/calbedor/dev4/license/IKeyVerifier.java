// Stand-in for the maker's library (com.calbedor.dev4.license): type of the registered key verifiers.
package com.calbedor.dev4.license;

public interface IKeyVerifier {
}

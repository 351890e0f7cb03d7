// Stand-in for the maker's library (com.calbedor.dev4.license): base type of a verified licence.
package com.calbedor.dev4.license;

public class LicenseInfo {
}

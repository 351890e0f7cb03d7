/*
 * Lists the hardware addresses of this machine's non-loopback network interfaces as hex strings.
 * It uses them to pick a primary machine code or to check a given code. Each call queries the
 * interfaces again; nothing is cached.
 */
package com.calbedor.idm.util;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 本机网卡物理地址(机器码)
 */
public class MacAddrUtil {

	private static final Logger LOG = Logger.getLogger(MacAddrUtil.class);

	/** 首个非回环网卡的物理地址(小写十六进制); 没有时返回null */
	public static String getPrimaryMacInHex() {
		List<String> macs = getMacsInHex();
		return macs.isEmpty() ? null : macs.get(0);
	}

	/** 机器码须是本机某块网卡的物理地址 */
	public static boolean isValidMachineCode(String machineCode) {
		// The input is trimmed and lowercased first, so "  AB01 " matches a stored "ab01".
		return machineCode != null && getMacsInHex().contains(machineCode.trim().toLowerCase());
	}

	private static List<String> getMacsInHex() {
		List<String> macs = new ArrayList<String>();
		try {
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			// getNetworkInterfaces may return null when no interfaces are found, so an empty list
			// is iterated in that case.
			for (NetworkInterface ni : nis == null ? new ArrayList<NetworkInterface>() : Collections.list(nis)) {
				byte[] mac = ni.getHardwareAddress();
				if (!ni.isLoopback() && mac != null && mac.length > 0) {
					macs.add(StringHelper.toString(mac));
				}
			}
		} catch (Exception e) {
			// On error, the addresses gathered so far are still returned.
			LOG.error("fail to get mac address", e);
		}
		return macs;
	}
}

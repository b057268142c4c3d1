/*
 * Walks the device's network interfaces and answers true at the first one that is up and not
 * loopback; a null list or a SocketException means false. An interface being up says nothing of
 * whether any host can be reached.
 */
package com.garlaRel;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class NetworkChecker {
	private NetworkChecker() {
	}

	/**
	 * True when a network interface other than loopback is up.
	 */
	public static boolean isConnected() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException e) {
			// No interface can be read: offline
		}
		return false;
	}
}

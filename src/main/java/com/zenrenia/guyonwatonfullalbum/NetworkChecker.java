/*
 * Checks for a usable network by listing the device's interfaces and stopping at the first that is
 * up, is not loopback and has at least one address.
 */
package com.zenrenia.guyonwatonfullalbum;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class NetworkChecker {
    private NetworkChecker() {
    }

    /**
     * @return  True when a network interface other than loopback is up and has an address.
     */
    public static boolean isAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()
                        && networkInterface.getInetAddresses().hasMoreElements()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // Failure to list the interfaces counts as no network.
            e.printStackTrace();
        }
        return false;
    }
}

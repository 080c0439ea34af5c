/*
 * Wraps OkHttp's system resolver and reorders its result so IPv4 addresses come before all others.
 */
package com.jaltano;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Dns;

/**
 * Resolves through the system DNS and puts IPv4 addresses ahead of the others.
 */
public class Ipv4FirstDns implements Dns {

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        List<InetAddress> result = new ArrayList<>();
        for (InetAddress address : Dns.SYSTEM.lookup(hostname)) {
            if (address instanceof Inet4Address) {
                // Inserting at index 0 reverses the IPv4 addresses among themselves: for a system
                // result [A4, B6, C4] the list becomes [C4, A4, B6].
                result.add(0, address);
            } else {
                result.add(address);
            }
        }
        return result;
    }
}

package com.ixrivex.space.util;

import java.util.regex.Pattern;

public class IPAddressValidator {
    private static final Pattern IPV4 = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

    /**
     * True for a dotted IPv4 address such as 192.168.1.10 (no leading zeros, no spaces).
     */
    public static boolean isIPv4(String ip) {
        return ip != null && IPV4.matcher(ip).matches();
    }
}

/*
 * Reports whether the device's Wi-Fi hotspot is on and, if so, finds an address to show for it.
 * The on/off check calls a hidden WifiManager method by reflection. getHotspotStatusAndIp scans
 * network interfaces only after that check passes. Both scanners return on the first match as a
 * two-element list, with a display label first and the address text second. Null means nothing
 * matched or an exception occurred.
 */
package com.ixrivex.space.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;

import androidx.core.content.ContextCompat;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HotspotUtils {

    /**
     * 检测 wifi热点 是否开启
     */
    public static boolean isWifiHotspotEnabled(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        try {
            // The method is looked up by name because it is not in the public SDK. If it is absent
            // or inaccessible, or the service is null, the exception is caught and the result is
            // false.
            @SuppressLint("PrivateApi")
            Method method = wifiManager.getClass().getDeclaredMethod("isWifiApEnabled");
            method.setAccessible(true);
            return (Boolean) method.invoke(wifiManager);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * 获取热点IP的另一种方法，通过检查所有网络接口。
     */
    public static List<String> getHotspotIpFromInterfaces( Context context ) {

        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                // Interfaces are taken in enumeration order, and only those that are up and named
                // with a "wlan" prefix count. The first non-loopback address, IPv4 or IPv6, ends
                // the search.
                if (intf.isUp() && intf.getName().startsWith("wlan")) {
                    List<InetAddress> addresses = Collections.list(intf.getInetAddresses());
                    for (InetAddress addr : addresses) {
                        if (!addr.isLoopbackAddress()) {
                            List<String> ipNameList = new ArrayList<>();
                            // Without fine-location permission, a fixed prompt label takes the
                            // host name's place. getHostName may perform a reverse lookup.
                            if ( ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
                                    != PackageManager.PERMISSION_GRANTED) {
                                ipNameList.add( "WIFI名称点击授权" );
                            }else{
                                ipNameList.add( addr.getHostName() );
                            }
                            ipNameList.add( addr.getHostAddress() );
                            return ipNameList;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when no up wlan interface has a non-loopback address, or after a caught
        // exception.
        return null;
    }



    /**
     * 获取热点IP的另一种方法，通过检查所有网络接口。
     */
    public static List<String> getHotspotIpAddress(Context context) {

        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (intf.isUp() && intf.getName().startsWith("wlan")) {
                    List<InetAddress> addresses = Collections.list(intf.getInetAddresses());
                    for (InetAddress addr : addresses) {
                        // IPv6 addresses are skipped here, so an interface with only IPv6
                        // addresses yields no result. The label is a fixed string in both
                        // branches.
                        if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                            List<String> ipNameList = new ArrayList<>();
                            if ( ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
                                    != PackageManager.PERMISSION_GRANTED) {
                                ipNameList.add( "WIFI名称点击授权" );
                            }else{
                                ipNameList.add( "使用本机热点"  );
                            }

                            ipNameList.add( addr.getHostAddress() );
                            return ipNameList;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 获取 wifi热点 IP 地址、返回空值 代表热点没开启或未找到地址
     */
    public static List<String> getHotspotStatusAndIp(Context context) {
        // Null covers both a hotspot that is off and one that is on with no IPv4 address found, so
        // callers cannot tell these apart.
        if (isWifiHotspotEnabled(context)) {
            return getHotspotIpAddress(context);
        } else {
            return null ;
        }
    }
}

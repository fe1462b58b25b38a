/*
 * Decides what access level a network client gets, using the stored user with id 1 and its master
 * settings, and reports the current Wi-Fi connection.
 */
package com.ixrivex.space.model;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.ixrivex.space.data.table.data.DPlayUser;
import com.ixrivex.space.httpserver.CtxWrapper;
import com.ixrivex.space.udpserver.UdpSendReceive;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class UserModel extends BaseModel{

    /**
     * @return  -1 无权操作 0管理员 1:主人 2 访客
     */
    public static int  getUserAskModel(CtxWrapper ctxWrapper){
        // Only the first entry of the ask list is compared with the caller's remote host address.
        // A match gives 1; any other caller gets 2 when guests are enabled and -1 otherwise. An
        // empty list also gives -1, and with master mode off every caller gets 0.
        DPlayUser user = DPlayUser.data(1L);
        if (user.getEnableMaster()){
            final List<String> askIpList = user.getUserMaster().getAskIpList();
            if (!askIpList.isEmpty()){
                String ipAddress = ((InetSocketAddress) ctxWrapper.getCtx().channel().remoteAddress()).getAddress().getHostAddress();
                if (askIpList.get(0).equals(ipAddress)){
                    return 1;
                }else{
                    if (user.getUserMaster().getEnableGuest()){
                        return 2;
                    }
                }

            }

        }else{
            return 0;
        }
        return -1;
    }

    public static List<String> getWiFiIPAddress(Context context){

        // Filled in the order SSID, dotted IP address, then the Wi-Fi state number as text. The
        // list stays empty when no WifiManager or connection info is available.
        List<String> wifiInfo =new ArrayList<>();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null && wifiManager.getConnectionInfo() != null) {
            String netName  = wifiManager.getConnectionInfo().getSSID();
           wifiInfo.add(netName);
            String wifiIpAddress = Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
            wifiInfo.add(wifiIpAddress);
            wifiInfo.add(String.valueOf(wifiManager.getWifiState()));
            // Each call that finds connection info also stores the address in
            // UdpSendReceive.localIP as a side effect.
            UdpSendReceive.localIP=wifiIpAddress;
        }
        return wifiInfo;
    }
}

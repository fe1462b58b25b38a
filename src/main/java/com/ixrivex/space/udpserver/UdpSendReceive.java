/*
 * LAN host discovery over UDP port 18888. broadcast sends one text datagram to broadcastAddress.
 * receive listens forever on all interfaces, parses each datagram as DHostname JSON and stores the
 * result in DHostname.data() keyed by the sender's IP. A known IP keeps its existing id, and a new
 * IP gets a fresh one. After each stored announcement, it reports the number of known hosts as an
 * analytics event when the user's permissions allow it.
 */
package com.ixrivex.space.udpserver;

import android.app.Activity;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixrivex.space.data.RM;
import com.ixrivex.space.data.table.tmp.DHostname;
import com.ixrivex.space.permisson.UserPermissions;
import com.ixrivex.space.util.AppManager;
import com.ixrivex.space.util.DateTime;
import com.umeng.analytics.MobclickAgent;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.HashMap;

public class UdpSendReceive {
    private static final int PORT = 18888;
    public static String localIP = "0.0.0.0";
    /** Where announcements go: the limited broadcast address unless a run points it elsewhere. */
    public static String broadcastAddress = "255.255.255.255";

    public static void broadcast(String broadcastMessage) throws Exception {
        DatagramSocket socket = new DatagramSocket();
        socket.setBroadcast(true);

        // The message is encoded with the platform default charset, the same charset receive uses
        // to decode it.
        byte[] buffer = broadcastMessage.getBytes();

        // A literal IP is parsed without a lookup, and a hostname is resolved.
        InetAddress address = InetAddress.getByName(broadcastAddress);

        DatagramPacket packet
                = new DatagramPacket(buffer, buffer.length, address, PORT);
        // Each call sends one datagram from a new socket on an ephemeral port and waits for no
        // reply.
        socket.send(packet);
        socket.close();
    }

    public static void receive() throws Exception {
        // The socket binds PORT on the wildcard address. If the port is already taken, the
        // constructor throws and receive ends at once.
        DatagramSocket socket = new DatagramSocket(PORT, InetAddress.getByName("0.0.0.0"));
        socket.setBroadcast(true);
        // receive() wakes every 2 seconds. Timeouts and messages that are not valid DHostname JSON
        // are skipped, so the loop only ends when another exception propagates.
        socket.setSoTimeout(2000);

        System.out.println("Listening for broadcast messages on port " + PORT);

        while (true) {
            try {
                // A datagram longer than 10240 bytes is cut to that size before parsing.
                byte[] buffer = new byte[10240];
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);

                String message = new String(packet.getData(), 0, packet.getLength());
                ObjectMapper objectMapper = new ObjectMapper();
                String ip = packet.getAddress().getHostAddress();
                // This looks up an existing record by sender address. In both branches, any id or
                // ip in the message is overwritten by the stored or new id and by the packet's
                // source address.
                DHostname saveObj = DHostname.data(ip);
                DHostname d;
                if (saveObj == null) {
                    d = objectMapper.readValue(message, DHostname.class);
                    d.setId(RM.M().createID(DHostname.class));
                    d.setIp(ip);
                } else {
                    d = objectMapper.readValue(message, DHostname.class);
                    d.setId(saveObj.getId());
                    d.setIp(ip);
                }
                // its 10-second life counts from this announcement
                d._infoLastVisit = DateTime.time();
                // put replaces any earlier object for this IP, so the map holds one record per
                // sender address.
                DHostname.data().put(ip, d);

                // The event is sent on every announcement received, not just for new hosts.
                // Because the sender was just stored, the count is normally at least 1.
                int playerCount = DHostname.data().size();
                if (playerCount > 0) {
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("player", playerCount);
                    Activity topActivity =  AppManager.M().currentActivity();
                    // The permission check and the event both use the activity that is currently
                    // in front.
                    if (UserPermissions.isCanUseUmeng(topActivity)) {
                        MobclickAgent.onEventObject(topActivity, "found_multiplayer", map);
                    }
                }
            } catch (SocketTimeoutException e) {
                // no packet within the timeout; keep listening
            } catch (JsonProcessingException e) {
                // not a host announcement; keep listening
            }

        }
    }
}

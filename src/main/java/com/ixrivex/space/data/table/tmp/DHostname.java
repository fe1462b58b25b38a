/*
 * Describes a host record kept in the in-memory tmp store and looked up through a map built on its
 * "IP" property. Besides the IP it carries a display name, an Android ID and HTTP, HTTPS and
 * WebSocket ports. getMineHostname builds a record for the local device from its brand, model and
 * Android ID, and takes the three ports from play user 1.
 */
package com.ixrivex.space.data.table.tmp;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrivex.space.data.memory.Memory;
import com.ixrivex.space.data.table.DMap;
import com.ixrivex.space.data.table.DSuper;
import com.ixrivex.space.data.table.data.DPlayUser;
import com.ixrivex.space.util.DeviceInfo;
import com.ixrivex.space.util.MyDeviceInfo;

import lombok.Getter;
import lombok.Setter;

public class DHostname extends DSuper {
	public DHostname() {
		_infoLifeCycle = 10;
	}

    @Getter
    @Setter
    @JsonProperty("IP")
	private String ip;

	@Getter
	@Setter
	@JsonProperty("Name")
	private String name;

	@Getter
	@Setter
	@JsonProperty("AndroidID")
	private String androidID;

    @Getter
    @Setter
    private int httpPort;

    @Getter
    @Setter
    private int httpsPort;

    @Getter
    @Setter
    private int wsPort;


	public static DMap data() {
		return Memory.tmp.getCollection(DHostname.class).getMap (DHostname.class, "IP");
	}

	/**
	 * The argument is used as the key of the map that data() builds on "IP", so it must be the IP
	 * value rather than the display name.
	 */
	public static DHostname data (String hostName) {
		return (DHostname) data().get(hostName);
	}

	/**
	 * The ip field is never set here, so the returned record has a null IP until a caller fills it
	 * in.
	 */
	public static DHostname getMineHostname(Context context) {
		String brand = DeviceInfo.getDeviceBrand();
		String model = DeviceInfo.getDeviceModel();
        String androidID = MyDeviceInfo.getAndroidID(false);

        // Id 1 is the PlayUser row that DataBaseMgr.onCreate seeds with port 8080, HTTPS port 8443
        // and WebSocket port 18080.
        DPlayUser user = DPlayUser.data(1L);

        DHostname hostname = new DHostname();
        hostname.setName(brand + " " + model);
        hostname.setAndroidID(androidID);
        hostname.setHttpPort(user.getPort());
        hostname.setHttpsPort(user.getHttpsPort());
        hostname.setWsPort(user.getWsPort());

        return hostname;
    }
}

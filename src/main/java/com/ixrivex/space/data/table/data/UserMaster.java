/*
 * Holds a guest switch, a list of IP strings named askIpList and a nested UserGuest object, as a
 * plain holder whose setters only assign.
 */
package com.ixrivex.space.data.table.data;

import java.util.List;

public class UserMaster {
    private boolean enableGuest;
    /**
     * Null until set; the getter hands out the same list instance.
     */
    private List<String> askIpList;
    private UserGuest userGuest;

    public List<String> getAskIpList() {
        return askIpList;
    }
    public void setAskIpList(List<String> askIpList) {
        this.askIpList = askIpList;
    }

    public boolean getEnableGuest() {
        return enableGuest;
    }
    public void setEnableGuest(boolean enableGuest) {
        this.enableGuest = enableGuest;
    }

    public UserGuest getUserGuest() {
        return userGuest;
    }
    public void setUserGuest(UserGuest userGuest) {
        this.userGuest = userGuest;
    }
}

/*
 * Carries one event-bus message as mutable fields: code says what kind of event it is,
 * fragmentUid, position and eventID add routing detail, and msg holds an optional payload of any
 * type. The constructor sets every field but msg, so msg stays null until setMsg is called.
 */
package com.ixrivex.space.util.eventbus;

public class Event {

    private int code;
    private long fragmentUid;
    private int position;
    private int eventID;
    /**
     * Receivers cast this to the type their code expects, so a sender must store exactly that type
     * or the receiver's cast fails.
     */
    private Object msg;


    public Event(int code, long fragmentUid, int position, int eventID) {

        this.code = code;
        this.fragmentUid = fragmentUid;
        this.position = position;
        this.eventID = eventID;
    }

    public int getCode() {
        return code;
    }
    public void setCode(int code) {
        this.code = code;
    }

    public long  getFragmentUid() {
        return this.fragmentUid;
    }
    public int getPosition() {
        return position;
    }
    public void setPosition(int position) {
        this.position = position;
    }

    public void setFragmentUid(long  fragmentUid) {
        this.fragmentUid = fragmentUid;
    }

    public int getEventID() {
        return eventID;
    }
    public void setEventID(int eventID) {
        this.eventID = eventID;
    }

    public void setMsg(Object msg) {
        this.msg = msg;
    }
    public Object getMsg() {
        return this.msg;
    }
}

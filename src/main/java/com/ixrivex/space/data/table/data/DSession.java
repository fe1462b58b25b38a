/*
 * Login session record pairing a random session id with an expiry time. It is looked up by its
 * sessionId column rather than by numeric id.
 */
package com.ixrivex.space.data.table.data;

import com.ixrivex.space.data.RM;
import com.ixrivex.space.data.memory.Memory;
import com.ixrivex.space.data.table.DSuper;
import com.ixrivex.space.util.DateTime;

import java.util.UUID;

public class DSession extends DSuper {
    private String sessionId;
    private long expire;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
        modify();
    }

    public long getExpire() {
        return expire;
    }

    public void setExpire(long expire) {
        this.expire = expire;
        modify();
    }

    public static DSession data(String sessionId){
        return Memory.data.getCollection(DSession.class).get(sessionId, "sessionId", DSession.class);
    }

    /**
     * Builds a session with a new record id from createID, a random UUID and an expiry 86400
     * seconds after DateTime.time(). The session is only returned; it is not put into any
     * collection here.
     */
    public static DSession makeNewCookie(){
        DSession dSession = new DSession();
        dSession.setId(RM.M().createID(DSession.class));
        dSession.setSessionId(UUID.randomUUID().toString());
        // expires after 24 hours
        dSession.setExpire(DateTime.time() + 86400L);
        return dSession;
    }
}

/*
 * Contract for a handler called with a DPlayUser, a CtxWrapper and a Context; implementations may
 * throw any Exception.
 */
package com.ixrivex.space.interfaces;

import android.content.Context;

import com.ixrivex.space.data.table.data.DPlayUser;
import com.ixrivex.space.httpserver.CtxWrapper;

public interface InterfaceAppHandler {
    void doOnRequest(DPlayUser dPlayUser, CtxWrapper wrapper, Context context) throws Exception;
}

// Stand-in: no registry serves this class under this name. It is the extendable base of
// text.search.AuthBase, and s() builds the error reply that app.webbridge.BridgeCallDispatcher sends.
package com.google.android.gms.internal.auth;

import android.util.Log;

import java.util.ArrayList;

public class j {
    /** The error reply: the error's class name, its message, and its cause (or its stack) as details. */
    public static ArrayList<Object> s(Throwable error) {
        ArrayList<Object> reply = new ArrayList<>();
        reply.add(error.getClass().getSimpleName());
        reply.add(error.getMessage());
        reply.add(error.getCause() != null ? error.getCause().toString() : Log.getStackTraceString(error));
        return reply;
    }
}

// Stand-in for the framework's SessionHolder.
package com.ralnoro.framework.commons.holders;

/**
 * Holds the session id of the request that the current thread handles.
 */
public final class SessionHolder {

    private static final ThreadLocal<String> session = new ThreadLocal<String>();

    private SessionHolder() {
    }

    public static String get() {
        return session.get();
    }

    public static void set(String sessionId) {
        session.set(sessionId);
    }
}

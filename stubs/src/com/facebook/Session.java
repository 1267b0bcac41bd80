/*
 * Stand-in for the Facebook SDK 3 Session: the process-wide active session and its state. The
 * stand-in signs nobody in, so a new session stays CREATED until it is closed; no token is kept.
 */
package com.facebook;

import android.content.Context;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session sActiveSession;

    private SessionState mState = SessionState.CREATED;

    public Session(Context context) {
    }

    public static synchronized Session getActiveSession() {
        return sActiveSession;
    }

    public static synchronized void setActiveSession(Session session) {
        sActiveSession = session;
    }

    public boolean isOpened() {
        return mState == SessionState.OPENED;
    }

    public boolean isClosed() {
        return mState == SessionState.CLOSED;
    }

    public void closeAndClearTokenInformation() {
        mState = SessionState.CLOSED;
    }
}

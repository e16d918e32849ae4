// Stand-in for the services platform's session state event.
package com.ralnoro.services.session;

/**
 * A state change of a session; 2 is destroyed.
 */
public class SessionContextStateChangedEvent {

    private final SessionContextInterface sessionContext;
    private final int stateChange;

    public SessionContextStateChangedEvent(SessionContextInterface sessionContext, int stateChange) {
        this.sessionContext = sessionContext;
        this.stateChange = stateChange;
    }

    public SessionContextInterface getSessionContext() {
        return sessionContext;
    }

    public int getStateChange() {
        return stateChange;
    }
}

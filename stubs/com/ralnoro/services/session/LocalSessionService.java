// Stand-in for the services platform's local session service: keeps its sessions in memory.
package com.ralnoro.services.session;

import com.ralnoro.services.user.UserContextInterface;

import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Makes and registers sessions. A session is destroyed once no lock is held on it.
 */
public class LocalSessionService implements SessionServiceInterface {

    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();

    public SessionContextInterface newSessionContext(UserContextInterface user) {
        Session session = new Session(UUID.randomUUID().toString(), user);
        sessions.put(session.entityKey, session);
        return session;
    }

    public SessionContextInterface getSessionContext(String entityKey) {
        return sessions.get(entityKey);
    }

    private class Session implements SessionContextInterface {
        private final String entityKey;
        private final UserContextInterface user;
        private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
        private final Set<Object> locks = new HashSet<Object>();
        private boolean destroyPending;
        private boolean destroyed;

        Session(String entityKey, UserContextInterface user) {
            this.entityKey = entityKey;
            this.user = user;
        }

        public String getEntityKey() {
            return entityKey;
        }

        public UserContextInterface getUserContext() {
            return user;
        }

        public synchronized Object getAttribute(String name) {
            checkAlive();
            return attributes.get(name);
        }

        public synchronized void setAttribute(String name, Object value) {
            checkAlive();
            attributes.put(name, value);
        }

        public synchronized Object lock(String applicationName) {
            checkAlive();
            Object lock = applicationName + "#" + UUID.randomUUID();
            locks.add(lock);
            return lock;
        }

        public synchronized void unlock(Object lock) throws RemoteException {
            checkAlive();
            locks.remove(lock);
            if (destroyPending && locks.isEmpty()) {
                destroyNow();
            }
        }

        public synchronized boolean isDestroyPending() {
            return destroyPending;
        }

        public synchronized void destroy() throws LockingException, RemoteException {
            checkAlive();
            if (!locks.isEmpty()) {
                destroyPending = true;
                throw new LockingException("Session " + entityKey + " is still locked");
            }
            destroyNow();
        }

        private void destroyNow() throws RemoteException {
            destroyed = true;
            sessions.remove(entityKey);
            for (Object value : attributes.values()) {
                if (value instanceof RemoteSessionContextStateChangedListener) {
                    ((RemoteSessionContextStateChangedListener) value)
                            .contextStateChanged(new SessionContextStateChangedEvent(this, 2));
                }
            }
        }

        private void checkAlive() {
            if (destroyed) {
                throw new IllegalStateException("Session " + entityKey + " is destroyed");
            }
        }
    }
}

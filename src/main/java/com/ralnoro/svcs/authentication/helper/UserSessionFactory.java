package com.ralnoro.svcs.authentication.helper;

import com.ralnoro.framework.commons.holders.SessionHolder;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.connection.PasswordCredential;
import com.ralnoro.services.session.LockingException;
import com.ralnoro.services.session.RemoteSessionContextStateChangedListener;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.session.SessionContextStateChangedEvent;
import com.ralnoro.services.session.SessionServiceInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.services.user.UserInitializationException;
import com.ralnoro.services.user.UserServiceInterface;
import com.ralnoro.svcs.commons.util.EventingMap;
import com.ralnoro.svcs.commons.util.EventingMapEvent;
import com.ralnoro.svcs.commons.util.EventingMapListener;
import com.ralnoro.svcs.commons.util.EventingMapListenerAdapter;
import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.aop.support.NameMatchMethodPointcutAdvisor;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The basic idea here is to create, if necessary, and save
 * out a local session.
 */
public class UserSessionFactory implements FoundationServicesUserSessionFactory,
        InitializingBean {
    // Logger
    private static final Logger logger = Logger.getLogger(UserSessionFactory.class);

    // Sub Key in cache when no sub key supplied
    public static final String DEFAULT_SESSION_ID = "sas.svcs.userSessionFactory.defaultSession";
    // Name under which locks will be created
    private static final String applicationName = "USER-SESSION-FACTORY-LOCK";
    // The key under which we should store the lock object
    private static final String lockObjectKey = UserSessionFactory.class.getName() + ".lockObjectKey";

    // Cache of the sessions we have created
    ConcurrentMap<Object, ConcurrentMap<String, String>> cache = new ConcurrentHashMap<Object, ConcurrentMap<String, String>>(
            50);

    // Maps the EntityKey of the session to the value in the cache, so when
    // cleaning up the cache we don't have to iterate through every entry
    ConcurrentMap<String, Object> reverseCache = new ConcurrentHashMap<String, Object>(
            50);

    // Service used to create the actual session
    TrustedUserFactory trustedUserFactory;
    // The session service we will use
    SessionServiceInterface localSessionService;
    // The user service we will use (if supplied)
    UserServiceInterface localUserService;
    // Domain to use with the user service (if supplied)
    String domain;
    // Recovers the user name and password from the security context (optional)
    PasswordRecoveryUtil passwordRecoveryUtil;
    // Identity cache
    Map<String, String> identityCache;
    // Config service
    ConfigurationServiceInterface configService;
    // Proxied methods of user context - need to use names for this
    String[] proxiedUserContextMethods = new String[] { "getIdentityByDomain",
            "getIdentities", "getIdentitiesByDomain", "requestCredentialList",
            "requestCredentials" };

    // Session service ticket map
    EventingMap<Object, Object> serviceTicketMap;

    // Map Listener which will clean up the cache and destroy child sessions when
    // their parent session is destroyed
    EventingMapListener<Object, Object> mapListener = new MapListener();
    
    // Session listener which will update the local cache when a session is destroyed
    RemoteSessionContextStateChangedListener sessionListener = new SessionListener();

    /**
     * @param serviceTicketMap
     *            the sas.svcs.serviceTicketMap
     */
    @Resource(name = "sas.svcs.serviceTicketMap")
    public void setServiceTicketMap(EventingMap<Object, Object> serviceTicketMap) {
        this.serviceTicketMap = serviceTicketMap;
    }

    /**
     * Set the trusted user factory used to create the sessions
     * 
     * @param sessionFactory
     */
    @Autowired
    public void setTrustedUserFactory(TrustedUserFactory sessionFactory) {
        this.trustedUserFactory = sessionFactory;
    }

    /**
     * Set the local session service used to create and register the sessions
     * 
     * @param sessionService
     *            the local session service
     */
    @Autowired
    public void setLocalSessionService(SessionServiceInterface sessionService) {
        this.localSessionService = sessionService;
    }

    /**
     * Set the local user service used to create the sessions (optional).
     * 
     * @param userService
     *            the local user service
     */
    @Autowired(required = false)
    public void setLocalUserService(UserServiceInterface userService) {
        this.localUserService = userService;
    }

    /**
     * Domain to use with the user service (only relevant if using user service).
     * 
     * @param domain
     *            the domain
     */
    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * Setter for passwordRecoveryUtil
     * 
     * @param passwordRecoveryUtil
     */
    @Autowired(required = false)
    public void setPasswordRecoveryUtil(PasswordRecoveryUtil passwordRecoveryUtil) {
        this.passwordRecoveryUtil = passwordRecoveryUtil;
    }

    /**
     * @param identityCache
     *            the identityCache to set
     */
    public void setIdentityCache(Map<String, String> identityCache) {
        this.identityCache = identityCache;
    }

    /**
     * @param configService
     *            the config service to set
     */
    @Autowired(required = false)
    public void setConfigService(ConfigurationServiceInterface configService) {
        this.configService = configService;
    }

    /**
     * Set the list of method names on user context to proxy.
     * 
     * @param names
     *            list of names
     */
    public void setProxiedUserContextMethodNames(String[] names) {
        this.proxiedUserContextMethods = names;
    }

    /**
     * Set the EventingMapListener added to the service ticket map.
     * 
     * @param mapListener
     */
    public void setMapListener(EventingMapListener<Object, Object> mapListener) {
        // This must be called before afterPropertiesSet, because the listener is registered only
        // at that point.
        this.mapListener = mapListener;
    }

    /**
     * If we have an identity cache and a session id, then proxy the user context
     * with an interceptor which adds the identity information.
     * 
     * @param userContext
     *            the user context
     * @return userContext possibly proxied with an interceptor
     * @throws ServiceException
     * @throws RemoteException
     */
    UserContextInterface attachProxy(UserContextInterface userContext) throws ServiceException, RemoteException {
        // Get session id
        String session = SessionHolder.get();
        // Identities are cached per session id, so without one there is nothing to key the cache
        // on.
        if (null == session) {
            if (logger.isDebugEnabled()) {
                logger.debug("Could not attach identity proxy because there was no session in the session holder");
            }
            return userContext;
        }

        // If no identity cache, then just return the user context
        if (null == identityCache) {
            if (logger.isDebugEnabled()) {
                logger.debug("No identity cache to attach to user context");
            }
            return userContext;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Attempting to proxy user context for session " + session);
        }

        // Create a session specific cache (need to store it somewhere so it persists)
        CredentialCacheManager cacheManager = new FixedKeyCredentialCacheManager(
                identityCache, session);

        // Create the interceptor
        UserContextIdentityInterceptor identityAdvice = new UserContextIdentityInterceptor(
                cacheManager, userContext);

        // Create the proxy
        ProxyFactory pf = new ProxyFactory(userContext);

        // Filter so only the desired methods are proxied
        NameMatchMethodPointcutAdvisor advisor = new NameMatchMethodPointcutAdvisor(
                identityAdvice);
        // Only these method names are intercepted. All other calls go straight to the target user
        // context.
        advisor.setMappedNames(proxiedUserContextMethods);
        pf.addAdvisor(advisor);

        // Freeze the proxy configuration
        pf.setFrozen(true);

        return (UserContextInterface) pf.getProxy();
    }

    /**
     * 
     * @see com.ralnoro.svcs.authentication.helper.FoundationServicesUserSessionFactory#getLocalSession(SecurityContext, String)
     */
    public SessionContextInterface getLocalSession(SecurityContext securityContext,
            String key) {
        if (null == localSessionService) {
            // This check runs outside the try block, so the NullPointerException reaches the
            // caller unwrapped.
            throw new NullPointerException(
                    "Must set a local session service before using");
        }

        // A null authentication fails here with a raw NullPointerException, because this line is
        // outside the try block.
        Authentication authentication = securityContext.getAuthentication();
        Object authKey = authentication.getCredentials();

        if (logger.isDebugEnabled()) {
            logger.debug("getLocalSession");
        }

        try {
            // Synchronize on the credentials to ensure we are not creating
            // multiple sessions for the same user in a multithreaded environment.
            synchronized (authKey) {
                // Locking on the credentials object keeps lookup and creation serial for one user
                // on this JVM. The lock is by object identity, so two equal but distinct
                // credential objects do not share it; the putIfAbsent in saveLocalSessionContext
                // catches that race. Null credentials make the synchronized statement throw
                // NullPointerException, which surfaces as IllegalStateException.
                ConcurrentMap<String, String> sessions = getSessions(authKey);

                // Find out if there is a local session
                SessionContextInterface sci = getLocalSessionContext(sessions, key);

                // We did not find an appropriate local session or we were
                // unable to get one
                // so create a session.
                if (null == sci) {
                    // This can call getLocalSession again after losing a save race. That re-enters
                    // the same monitor on the same thread, which Java allows because monitors are
                    // reentrant.
                    sci = createLockAndSaveLocalSession(securityContext, key);
                }
                return sci;
            }
        } catch (AuthenticationException e) {
            // Authentication failures are rethrown unchanged so callers can still tell them apart.
            // Every other exception is wrapped in IllegalStateException.
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Unable to find local session...", e);
        }
    }

    /**
     * 
     * @see com.ralnoro.svcs.authentication.helper.FoundationServicesUserSessionFactory
     *      #getLocalSession(org.springframework.security.core.context.SecurityContext)
     */
    @SuppressWarnings("deprecation")
	public SessionContextInterface getLocalSession(SecurityContext securityContext) {
        return getLocalSession(securityContext, null);
    }

    /**
     * 
     * @see com.ralnoro.svcs.authentication.helper.FoundationServicesUserSessionFactory#getLocalSession()
     */
    public SessionContextInterface getLocalSession() {
        // The cast is needed because a bare null would match both getLocalSession(String) and
        // getLocalSession(SecurityContext).
        return getLocalSession((String) null);
    }

    /**
     * 
     * @see com.ralnoro.svcs.authentication.helper.FoundationServicesUserSessionFactory
     *      #getLocalSession(java.lang.String)
     */
    public SessionContextInterface getLocalSession(String key) {
        // Get the security context from the holder
        SecurityContext securityContext = SecurityContextHolder.getContext();
        // Both the context and its authentication must be present. The credentials of that
        // authentication become the cache key.
        if (null != securityContext && null != securityContext.getAuthentication()) {
            return getLocalSession(securityContext, key);
        } else {
            throw new IllegalStateException(
                    "SecurityContextHolder is not populated. "
                            + "There must be a SecurityContext in order to create a "
                            + "derivative session/user.");
        }
    }

    /**
     * @see com.ralnoro.svcs.authentication.helper.LocalUserFactoryInterface#getLocalUser()
     */
    public UserContextInterface getLocalUser() {
        // The cast picks getLocalUser(String) over getLocalUser(SecurityContext), which a bare
        // null would make ambiguous.
        return getLocalUser((String) null);
    }

    /**
     * @see com.ralnoro.svcs.authentication.helper.LocalUserFactoryInterface#getLocalUser(String)
     */
    public UserContextInterface getLocalUser(String key) {
        try {
            // Here every failure is wrapped in IllegalStateException, including
            // AuthenticationException, unlike getLocalSession(SecurityContext, String).
            SessionContextInterface sci = getLocalSession(key);
            return sci.getUserContext();
        } catch (Exception e) {
            throw new IllegalStateException("Unable to find local user...", e);

        }
    }

    /**
     * @see com.ralnoro.svcs.authentication.helper.LocalUserFactoryInterface#getLocalUser(SecurityContext)
     */
    @SuppressWarnings("deprecation")
	public UserContextInterface getLocalUser(SecurityContext securityContext) {
        return getLocalUser(securityContext, null);
    }

    /**
     * @see com.ralnoro.svcs.authentication.helper.LocalUserFactoryInterface#getLocalUser(SecurityContext, String)
     */
    public UserContextInterface getLocalUser(SecurityContext securityContext,
            String key) {
        try {
            SessionContextInterface sci = getLocalSession(securityContext, key);
            return sci.getUserContext();
        } catch (Exception e) {
            throw new IllegalStateException("Unable to find local user...", e);
        }
    }

    /**
     * Saves the sessioncontext in a cache
     * 
     * @param saveAuthKey
     *            the credentials of the authentication, used as the cache key
     * @param key
     *            are they for the sub key for the session, for example, this could
     *            store different sessions for a report and an olap cube.
     * @param sessions
     *            The sessions collection
     * @param sci
     *            SessionContextInterface to save
     */
    private boolean saveLocalSessionContext(Object saveAuthKey, String key,
            ConcurrentMap<String, String> sessions, SessionContextInterface sci)
            throws RemoteException, LockingException, IllegalStateException {
        // If no keyvalue set it to a default
        if (null == key) {
            // This must match the default used in getLocalSessionContext, or a session saved with
            // a null key would never be found again.
            key = DEFAULT_SESSION_ID;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("saveLocalSessionContext: key=" + key + ", entityKey="
                    + sci.getEntityKey());
        }

        String id = sci.getEntityKey();
        // If the key is already taken, another thread saved a session first. Returning false tells
        // the caller to discard its own session and reuse the stored one.
        if (sessions.putIfAbsent(key, id) != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("cache already contains key: " + key + " and has value="
                        + sessions.get(key));
            }
            return false;
        }

        // Place into reverse cache
        reverseCache.put(id, saveAuthKey);
        // The listener is stored under a fresh random name, so it never replaces another attribute
        // such as the lock object. Each saved session gets its own entry.
        sci.setAttribute(UUID.randomUUID().toString(), sessionListener);
        
        return true;

    }

    /**
     * 
     * Get sessions map from cache
     * 
     * @param saveAuthKey
     *                the credentials of the authentication
     * @return map of sessions
     */
    private ConcurrentMap<String, String> getSessions(Object saveAuthKey) {
        ConcurrentMap<String, String> sessions = cache.get(saveAuthKey);
        if (null == sessions) {
            sessions = new ConcurrentHashMap<String, String>();
            ConcurrentMap<String, String> prev;
            // If another thread registered a map for these credentials first, use its map.
            // Otherwise sessions saved into our discarded map would be lost.
            if ((prev = cache.putIfAbsent(saveAuthKey, sessions)) != null) {
                // someone beat us to it, use the existing one and discard our
                // session collection
                sessions = prev;
            }
        }
        return sessions;
    }

    /**
     * Get session from cache
     * @param sessions sessions map
     * @param key
     * @return sessioncontext or null
     */
    private SessionContextInterface getLocalSessionContext(
            ConcurrentMap<String, String> sessions, String key) throws RemoteException {
        // Use default key when a key doesn't exist...
        if (null == key) {
            key = DEFAULT_SESSION_ID;
        }

        String localSessionKey = sessions.get(key);
        SessionContextInterface sci_local = null;
        // A cached entity key may point to a session the service no longer returns.
        if (null != localSessionKey) {
            sci_local = localSessionService.getSessionContext(localSessionKey);
        }
        // got a null or a destroyPending result
        if (null == sci_local || sci_local.isDestroyPending()) {
            // remove the key, unless another request has already replaced the stale entry
            sessions.remove(key, localSessionKey);
            // A stale entry is dropped from both maps, and null is returned so the caller creates
            // a replacement session.
            if (null != sci_local) {
                reverseCache.remove(sci_local.getEntityKey());
            }
            sci_local = null;
        }
        return sci_local;
    }

    /**
     * Create a local session context then save it to cache 
     * @param securityContext
     * @param key
     * @return local session context
     */
    private SessionContextInterface createLockAndSaveLocalSession(
            SecurityContext securityContext, String key) throws RemoteException,
            ServiceException, TrustedAuthenticationException {
        // The order is create and lock, then save. If the save loses the race, the new session is
        // unlocked and destroyed, and the lookup is retried so the stored session is returned.
        SessionContextInterface sci = createAndLockLocalSession(securityContext, key);
        Authentication authentication = securityContext.getAuthentication();
        Object authKey = authentication.getCredentials();
        ConcurrentMap<String, String> sessions = getSessions(authKey);
        if (!saveLocalSessionContext(authKey, key, sessions, sci)) {
            if (logger.isDebugEnabled()) {
                logger
                        .debug("Failed to saveLocalSessionContext, retrying");
            }
            // The losing session is destroyed before the retry so it is not left locked and
            // unreferenced.
            unlockAndDestroyLocalSession(sci);
            sci = getLocalSession(securityContext, key);
        }
        return sci;
    }

    /**
     * Create a local session
     * @param securityContext
     * @param key
     */
    private SessionContextInterface createAndLockLocalSession(
            SecurityContext securityContext, String key) throws RemoteException,
            ServiceException, TrustedAuthenticationException {

        Authentication authentication = securityContext.getAuthentication();
        if (logger.isDebugEnabled()) {
            logger.debug("Creating new SessionContext");
        }
        String userid = LoginHelper.getLoginForAuthentication(authentication);
        PasswordCredential cred = (passwordRecoveryUtil != null) ? passwordRecoveryUtil
                .recoverUserNameAndPassword(securityContext) : null;
        UserContextInterface uci = null;
        try {
            // A user/password login through the user service happens only when recovered
            // credentials, a user service and a domain are all present. Otherwise the trusted
            // factory creates the user from the login name.
            uci = (cred != null) && (localUserService != null) && (domain != null) ?
                    localUserService.newUser(cred.getUserName(), cred.getPassword(),
                            domain)
                    : trustedUserFactory.create(userid);
        } catch (UserInitializationException e) {            
            // Try to leverage 'public' user by handling UserInitializationException
        	uci = PublicUserHelper.handlePublicUser(e, configService, domain);
        }
        
        // The proxy is attached before the session context is created, so the session holds the
        // proxied user context.
        uci = attachProxy(uci);
        SessionContextInterface sci = localSessionService.newSessionContext(uci);
        // The lock object must be kept to unlock later. It is stored as a session attribute so
        // unlockAndDestroyLocalSession can find it from the session alone.
        Object lockObj = sci.lock(applicationName);
        String entityKey=sci.getEntityKey();
        
        // Store the lock object in the session so we can unlock it later
        sci.setAttribute(lockObjectKey, lockObj);

        if (logger.isDebugEnabled()) {
            logger.debug("Created and locked SessionContext " + entityKey +
                    " with lock object " + lockObj);
        }

        return sci;
    }

    /**
     * Remove session from cache and destroy.
     * @param sci
     * @throws RemoteException
     */
    private void unlockAndDestroyLocalSession(SessionContextInterface sci)
            throws RemoteException {
        
        // Get the lock object from the session
        Object lockObj = null;
        try
        {
            // An IllegalStateException from getAttribute means the session is already destroyed,
            // so there is nothing to unlock or destroy.
            lockObj = sci.getAttribute(lockObjectKey);
        }
        catch (IllegalStateException ise)
        {
            // The session is already destroyed.
            if (logger.isDebugEnabled()) {
                logger.debug("Cannot get lock object for SessionContext " + sci.getEntityKey()
                        + " because it has already been destroyed.");
            }            
            return;
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug("Unlocking and destroying SessionContext " + sci.getEntityKey() +
                " with lock object " + lockObj);
        }
        
        // With no lock object stored, unlocking is skipped but destroying is still attempted.
        if (lockObj != null)
        {
            // Unlocking a session context that has already been destroyed
            // throws an IllegalStateException, so wrapped in a try-catch.
            try {
                // unlock the appropriate application name
                sci.unlock(lockObj);
            } catch (IllegalStateException ise) {
                // the session was destroyed behind our back, so simply return
                if (logger.isDebugEnabled()) {
                    logger.debug("Cannot unlock SessionContext " + sci.getEntityKey() + " because it has already been destroyed.");
                }
                return;
            }
        }
        
        try
        {
            // A LockingException means another holder still has a lock. The session is then left
            // alive and the exception is only logged.
            sci.destroy();
        }
        catch (LockingException le)
        {
            // Another application still holds a lock on the session;
            // log and go on
            if (logger.isDebugEnabled()) {
                logger.debug("Cannot destroy SessionContext " + sci.getEntityKey() + " because it is still locked by another application.");
            }            
        }
        catch (IllegalStateException ise)
        {
            // the session was already destroyed behind our back
            if (logger.isDebugEnabled()) {
                logger.debug("Cannot destroy SessionContext " + sci.getEntityKey() + " because it has already been destroyed.");
            }            
        }
    }

    /**
     * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
     */
    public void afterPropertiesSet() throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("Adding MapListener: " + mapListener);
        }
        // serviceTicketMap must have been injected by now, or this throws NullPointerException.
        serviceTicketMap.addListener(mapListener);
    }

    private class MapListener extends EventingMapListenerAdapter<Object, Object> {

        /**
         * @see com.ralnoro.svcs.commons.util.EventingMapListenerAdapter#entryRemoved(com.ralnoro.svcs.commons.util.EventingMapEvent)
         */
        public void entryRemoved(EventingMapEvent<Object, Object> event) {
            // The removed ticket is used directly as a cache key. Sessions are only found when the
            // cached credentials are equal to this ticket, and a non-String key throws
            // ClassCastException here.
            String ticket = (String) event.getKey();
            ConcurrentMap<String, String> sessions = cache.get(ticket);
            if (logger.isDebugEnabled()) {
                logger.debug("entryRemoved: sessions=" + sessions);
            }
            if (sessions!=null) {
                // The cache entry for the ticket is not removed here. It is cleared by
                // SessionListener once a session reports it is destroyed.
                for (String entityKey : sessions.values()) {
                    try {
                        SessionContextInterface sci = localSessionService.getSessionContext(entityKey);
                        // skip session contexts that no longer exist or are being destroyed
                        if (null != sci && !sci.isDestroyPending()) {
                            unlockAndDestroyLocalSession(sci);
                        }
                    } catch (Throwable t) {
                        logger.error("Exception attempting to destroy session: " + entityKey, t);
                    }
                }
            }
        }
        
    }
    
    private class SessionListener implements
            RemoteSessionContextStateChangedListener {
        /**
         * If a session is destroyed, ensure we remove it from the local cache.
         * 
         * @see com.ralnoro.services.session.RemoteSessionContextStateChangedListener#contextStateChanged(com.ralnoro.services.session.SessionContextStateChangedEvent)
         */
        public void contextStateChanged(SessionContextStateChangedEvent event) 
                throws RemoteException {
            // state change 2: the session context was destroyed
            if (2 == event.getStateChange()) {
                SessionContextInterface sci = event.getSessionContext();
                if (sci != null) {
                    String entityKey = sci.getEntityKey();
                    if (entityKey != null) {
                        // Only this session's entry is dropped, so sibling sessions under other
                        // keys stay cached; the user's map goes once it is empty.
                        Object key = reverseCache.remove(entityKey);
                        ConcurrentMap<String, String> sessions = (key != null) ? cache.get(key) : null;
                        if (sessions != null) {
                            sessions.values().remove(entityKey);
                            if (sessions.isEmpty()) {
                                cache.remove(key, sessions);
                            }
                        }
                    }
                }
            }
        }

    }

}

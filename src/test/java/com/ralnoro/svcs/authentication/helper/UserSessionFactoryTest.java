/*
 * Checks a UserSessionFactory built in a Spring context over in-memory session and user services,
 * with the context rebuilt before each test. Each test logs in by putting a ticket into the
 * EventingMap and an authentication that carries the ticket into the thread's
 * SecurityContextHolder, then drives the factory through that login. The tests cover session reuse
 * per ticket and sub key, how failures surface, password and public-user logins, the identity
 * cache keyed by the SessionHolder session id, and the destruction of sessions when a ticket is
 * removed.
 */
package com.ralnoro.svcs.authentication.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.framework.commons.holders.SessionHolder;
import com.ralnoro.services.session.LocalSessionService;
import com.ralnoro.services.session.LockingException;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.LocalUserService;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.services.user.UserInitializationException;
import com.ralnoro.svcs.commons.util.EventingMap;
import com.ralnoro.svcs.config.client.PropertiesConfigurationService;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.aop.support.AopUtils;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.security.core.userdetails.User;

/**
 * Tests of a Spring-wired UserSessionFactory over the stand-in services.
 */
public class UserSessionFactoryTest {

    /**
     * The session attribute that holds the lock object the factory took on a session;
     * destroyedSessionLeavesOnlyItsEntry reads it so it can release that lock.
     */
    private static final String LOCK_KEY = UserSessionFactory.class.getName() + ".lockObjectKey";

    /**
     * Passed to the config service at 468 and changed later by a test (575) to allow public users.
     */
    private final Properties properties = new Properties();
    /**
     * Given to the factory at 473 and read directly by identityCacheAnswersPerSessionId to check
     * its keys.
     */
    private final Map<String, String> identityCache = new ConcurrentHashMap<String, String>();
    private AnnotationConfigApplicationContext context;
    private UserSessionFactory factory;
    private LocalSessionService sessionService;
    private EventingMap<Object, Object> ticketMap;

    @Before
    @SuppressWarnings("unchecked")
    public void wire() {
        LocalUserService users = new LocalUserService();
        users.addUser("alice", "secret");
        context = new AnnotationConfigApplicationContext();
        context.registerBean(LocalSessionService.class);
        context.registerBean(LocalUserService.class, () -> users);
        context.registerBean("sas.svcs.serviceTicketMap", EventingMap.class);
        context.registerBean(PasswordRecoveryUtil.class);
        context.registerBean(PropertiesConfigurationService.class,
                () -> new PropertiesConfigurationService(properties));
        // The factory is built by hand so that it gets the "example" domain and the test's own
        // cache map; the other collaborators are left as beans in the context.
        context.registerBean(UserSessionFactory.class, () -> {
            UserSessionFactory bean = new UserSessionFactory();
            bean.setDomain("example");
            bean.setIdentityCache(identityCache);
            return bean;
        });
        context.refresh();
        factory = context.getBean(UserSessionFactory.class);
        sessionService = context.getBean(LocalSessionService.class);
        ticketMap = context.getBean(EventingMap.class);
    }

    /**
     * Both holders are thread-locals, so clearing them stops one test's login and session id from
     * leaking into the next test run on the same thread.
     */
    @After
    public void close() {
        SecurityContextHolder.clearContext();
        SessionHolder.set(null);
        context.close();
    }

    /**
     * The ticket is mapped before the authentication is set, as the host login does. The
     * two-argument token constructor leaves the token unauthenticated, and a second call replaces
     * the authentication in the same context.
     */
    private void login(Object principal, String ticket) {
        ticketMap.put(ticket, principal);
        SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken(principal, ticket));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void givesOneLockedSessionPerTicketAndKey() throws Exception {
        login("alice", "T1");
        SessionContextInterface session = factory.getLocalSession();
        assertSame(session, factory.getLocalSession());
        // The deprecated overload that takes only a context resolves to the same default session
        // as the no-argument call.
        assertSame(session, factory.getLocalSession(SecurityContextHolder.getContext()));
        SessionContextInterface report = factory.getLocalSession("report");
        assertNotSame(session, report);
        assertSame(report, factory.getLocalSession(SecurityContextHolder.getContext(), "report"));
        assertSame(report.getUserContext(), factory.getLocalUser("report"));
        assertEquals("alice", factory.getLocalUser().getIdentityByDomain("example"));

        // A new ticket for the same user must give a new default session.
        login("alice", "T2");
        assertNotSame(session, factory.getLocalSession());

        // LocalSessionService refuses to destroy a session that still holds a lock, so this
        // LockingException shows the factory keeps a lock on the sessions it hands out.
        try {
            session.destroy();
            fail("the session is not locked");
        } catch (LockingException expected) {
        }
    }

    /**
     * With no authentication, both calls throw IllegalStateException. An empty login makes
     * LocalUserService.create throw TrustedAuthenticationException, which getLocalSession lets
     * through unchanged but getLocalUser wraps as the cause of an IllegalStateException.
     */
    @Test
    public void errorPaths() {
        try {
            factory.getLocalSession();
            fail();
        } catch (IllegalStateException expected) {
        }
        try {
            factory.getLocalUser();
            fail();
        } catch (IllegalStateException expected) {
        }

        login("", "T1");
        try {
            factory.getLocalSession();
            fail();
        } catch (TrustedAuthenticationException expected) {
        }
        try {
            factory.getLocalUser();
            fail();
        } catch (IllegalStateException expected) {
            assertTrue(expected.getCause() instanceof TrustedAuthenticationException);
        }

        factory.setLocalSessionService(null);
        try {
            factory.getLocalSession();
            fail();
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void passwordLoginGoesThroughTheUserService() throws Exception {
        // A UserDetails principal carries a password, so PasswordRecoveryUtil returns a credential
        // for it. LocalUserService.newUser throws ServiceException when the password does not
        // match, and the test expects that failure to reach the caller as IllegalStateException.
        login(new User("alice", "secret", AuthorityUtils.NO_AUTHORITIES), "T1");
        assertEquals("alice", factory.getLocalUser().getIdentityByDomain("example"));

        // A fresh ticket is used so that the session made for T1 is not reused.
        login(new User("alice", "wrong", AuthorityUtils.NO_AUTHORITIES), "T2");
        try {
            factory.getLocalSession();
            fail("a wrong password logged in");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void unknownUserIsThePublicUserOnlyWhenAllowed() throws Exception {
        // "mallory" is unknown, so LocalUserService throws UserInitializationException carrying a
        // user whose name is null. Without the property, that exception stays the cause of the
        // failure.
        login("mallory", "T1");
        try {
            factory.getLocalSession();
            fail();
        } catch (IllegalStateException expected) {
            assertTrue(expected.getCause() instanceof UserInitializationException);
        }

        properties.setProperty(PublicUserHelper.ALLOW_PUBLIC_USERS_PROPERTY, "true");
        // Even with the property set, a null config service makes PublicUserHelper rethrow the
        // exception.
        factory.setConfigService(null);
        try {
            factory.getLocalSession();
            fail("no config service allowed the public user");
        } catch (IllegalStateException expected) {
            assertTrue(expected.getCause() instanceof UserInitializationException);
        }

        factory.setConfigService(context.getBean(PropertiesConfigurationService.class));
        // With the property and a config service both present, the public user is returned, and
        // its identity is null.
        assertNull(factory.getLocalUser().getIdentityByDomain("example"));
    }

    @Test
    public void identityCacheAnswersPerSessionId() throws Exception {
        login("alice", "T1");
        SessionHolder.set("S1");
        UserContextInterface user = factory.getLocalUser();
        assertTrue(AopUtils.isAopProxy(user));
        // The interceptor names this call "getIdentityByDomain[example]", from the method name
        // plus Arrays.toString of the arguments. FixedKeyCredentialCacheManager prefixes that name
        // with its key and ":", so the test checks only the prefix.
        assertEquals("alice", user.getIdentityByDomain("example"));
        assertEquals(1, identityCache.size());
        String cacheKey = identityCache.keySet().iterator().next();
        assertTrue(cacheKey.startsWith("S1"));

        // A new user context of the same session id answers from the cache
        identityCache.put(cacheKey, "cached");
        assertEquals("cached", factory.getLocalUser("report").getIdentityByDomain("example"));

        // Under session id S2 the lookup key changes, so the call misses the cache and the real
        // answer comes back.
        SessionHolder.set("S2");
        assertEquals("alice", factory.getLocalUser("olap").getIdentityByDomain("example"));

        // With no session id, or with no cache map, the factory returns the user context without
        // the caching proxy.
        SessionHolder.set(null);
        assertFalse(AopUtils.isAopProxy(factory.getLocalUser("none")));
        SessionHolder.set("S1");
        factory.setIdentityCache(null);
        assertFalse(AopUtils.isAopProxy(factory.getLocalUser("uncached")));
    }

    @Test
    public void removingTicketDestroysItsSessions() throws Exception {
        login("alice", "T1");
        SessionContextInterface session = factory.getLocalSession();
        SessionContextInterface report = factory.getLocalSession("report");

        // Removing the ticket from the EventingMap must destroy every session made for it.
        // LocalSessionService drops a destroyed session from its map, so looking it up gives null.
        ticketMap.remove("T1");
        assertNull(sessionService.getSessionContext(session.getEntityKey()));
        assertNull(sessionService.getSessionContext(report.getEntityKey()));
        assertNotSame(session, factory.getLocalSession());
    }

    @Test
    public void destroyedSessionLeavesOnlyItsEntry() throws Exception {
        login("alice", "T1");
        SessionContextInterface report = factory.getLocalSession("report");
        SessionContextInterface olap = factory.getLocalSession("olap");

        // Releasing the factory's lock leaves the session with no locks, so destroy runs at once
        // instead of being left pending.
        report.unlock(report.getAttribute(LOCK_KEY));
        report.destroy();
        assertSame(olap, factory.getLocalSession("olap"));
        assertNotSame(report, factory.getLocalSession("report"));

        // The ticket's other session is still destroyed, so the destroyed "report" session did not
        // break the cleanup for the ticket.
        ticketMap.remove("T1");
        assertNull(sessionService.getSessionContext(olap.getEntityKey()));
    }

    /**
     * The session is locked by another application, so destroy throws and LocalSessionService
     * marks it destroy-pending. The next getLocalSession must then drop the stale session and give
     * a new one.
     */
    @Test
    public void destroyPendingSessionIsReplaced() throws Exception {
        // A request with equal but distinct credentials replaces the stale entry between this
        // request's lookup and its removal of that entry.
        final SecurityContext other = new SecurityContextImpl(
                new UsernamePasswordAuthenticationToken("alice", new String("T1")));
        // One-element arrays let the anonymous class below write these values, because a captured
        // local variable must be effectively final.
        final String[] stale = new String[1];
        final SessionContextInterface[] raced = new SessionContextInterface[1];
        factory.setLocalSessionService(new LocalSessionService() {
            public SessionContextInterface getSessionContext(String entityKey) {
                // This fires only on the lookup of the stale key and clears that key first, so the
                // nested call below does not trigger it again.
                if (entityKey.equals(stale[0])) {
                    stale[0] = null;
                    // Made while the outer call is still handling the stale entry, this nested
                    // call uses a different context whose ticket is equal to "T1" but is another
                    // String object. The null key is expected to address the default session,
                    // since the outer call must return the session this call made (668).
                    raced[0] = factory.getLocalSession(other, null);
                }
                return super.getSessionContext(entityKey);
            }
        });
        login("alice", "T1");
        SessionContextInterface session = factory.getLocalSession();
        session.lock("OTHER-APPLICATION");
        try {
            session.destroy();
            fail();
        } catch (LockingException expected) {
        }
        // The stale key is set only after setup, so the lookups made earlier do not trigger the
        // nested call.
        stale[0] = session.getEntityKey();
        SessionContextInterface replaced = factory.getLocalSession();
        assertNotSame(session, replaced);
        assertSame(raced[0], replaced);
    }
}

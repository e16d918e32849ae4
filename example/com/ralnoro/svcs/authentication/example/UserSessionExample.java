/*
 * Builds a Spring context holding an in-memory session service, a user service that knows "alice",
 * a ticket map and a UserSessionFactory. It then acts as a host login would: it maps a service
 * ticket to the user and puts an authentication whose credentials are that ticket into the
 * thread's SecurityContextHolder. With that login in place, it prints the entity keys of the
 * default session (twice) and of the "report" session, and the user's identity in the "example"
 * domain.
 */
package com.ralnoro.svcs.authentication.example;

import com.ralnoro.services.session.LocalSessionService;
import com.ralnoro.services.user.LocalUserService;
import com.ralnoro.svcs.authentication.helper.UserSessionFactory;
import com.ralnoro.svcs.commons.util.EventingMap;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Wires the UserSessionFactory with the stand-in services, as a host would, and
 * gets the local sessions and user of one logged in user.
 */
public class UserSessionExample {

    public static void main(String[] args) throws Exception {
        LocalUserService users = new LocalUserService();
        users.addUser("alice", "secret");
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.registerBean(LocalSessionService.class);
        // The supplier hands Spring the instance that already holds "alice"; registering the class
        // alone would make Spring construct a second LocalUserService with no users.
        context.registerBean(LocalUserService.class, () -> users);
        context.registerBean("sas.svcs.serviceTicketMap", EventingMap.class);
        context.registerBean(UserSessionFactory.class);
        // Every registerBean call must come before refresh, and getBean works only after it: an
        // AnnotationConfigApplicationContext that has not been refreshed throws
        // IllegalStateException from getBean.
        context.refresh();

        // The host's login: the credentials are the user's service ticket
        String ticket = "ST-1-alice";
        context.getBean(EventingMap.class).put(ticket, "alice");
        // The three-argument token constructor marks the authentication as authenticated, and its
        // principal is a plain String rather than a UserDetails, so it carries no password to
        // recover.
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(
                "alice", ticket, AuthorityUtils.NO_AUTHORITIES));

        UserSessionFactory factory = context.getBean(UserSessionFactory.class);
        System.out.println("getLocalSession():         " + factory.getLocalSession().getEntityKey());
        // The tests assert that the same ticket and sub key give back the same session, so this
        // line should print the key above, while the "report" sub key gives a different session.
        System.out.println("getLocalSession() again:   " + factory.getLocalSession().getEntityKey());
        System.out.println("getLocalSession(\"report\"): "
                + factory.getLocalSession("report").getEntityKey());
        System.out.println("getLocalUser():            "
                + factory.getLocalUser().getIdentityByDomain("example"));
        context.close();
    }
}

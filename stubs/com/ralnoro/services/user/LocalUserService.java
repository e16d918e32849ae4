// Stand-in for the services platform's user service and trusted user factory: an in-memory
// directory of users and their passwords.
package com.ralnoro.services.user;

import com.ralnoro.services.ServiceException;
import com.ralnoro.svcs.authentication.helper.TrustedAuthenticationException;
import com.ralnoro.svcs.authentication.helper.TrustedUserFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Makes the user contexts of known users; an unknown user gets the public user.
 */
public class LocalUserService implements UserServiceInterface, TrustedUserFactory {

    private final Map<String, String> passwords = new ConcurrentHashMap<String, String>();

    public void addUser(String name, String password) {
        passwords.put(name, password);
    }

    public UserContextInterface create(String userid) throws UserInitializationException {
        if (null == userid || userid.isEmpty()) {
            throw new TrustedAuthenticationException("No login to trust");
        }
        return find(userid);
    }

    public UserContextInterface newUser(String userName, String password, String domain)
            throws ServiceException {
        UserContextInterface user = find(userName);
        if (!passwords.get(userName).equals(password)) {
            throw new ServiceException("Wrong password for " + userName);
        }
        return user;
    }

    private UserContextInterface find(String name) throws UserInitializationException {
        if (!passwords.containsKey(name)) {
            throw new UserInitializationException("Unknown user " + name, new User(null));
        }
        return new User(name);
    }

    private static class User implements UserContextInterface {
        // null for the public user
        private final String name;

        User(String name) {
            this.name = name;
        }

        public String getIdentityByDomain(String domain) {
            return name;
        }
    }
}

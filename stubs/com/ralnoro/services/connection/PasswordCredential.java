// Stand-in for the services platform's PasswordCredential.
package com.ralnoro.services.connection;

/**
 * A user name and its password.
 */
public class PasswordCredential {

    private final String userName;
    private final String password;

    public PasswordCredential(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}

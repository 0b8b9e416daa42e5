/* Stand-in for Linphone's AuthInfo: a user's credentials for a domain. */
package org.linphone.core;

public class AuthInfo {
    private final String username;

    AuthInfo(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}

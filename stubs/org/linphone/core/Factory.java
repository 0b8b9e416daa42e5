/* Stand-in for Linphone's Factory: makes the core, auth infos and addresses. */
package org.linphone.core;

import android.content.Context;

public class Factory {
    private static final Factory INSTANCE = new Factory();

    public static Factory instance() {
        return INSTANCE;
    }

    public Core createCore(String configPath, String factoryConfigPath, Context context) {
        // Ignores both config paths and the context, unlike Linphone, which loads its settings
        // from them.
        return new Core();
    }

    public AuthInfo createAuthInfo(String username, String userid, String passwd, String ha1, String realm, String domain, String algorithm) {
        return new AuthInfo(username);
    }

    /** Returns null when the text is not a sip: URI. */
    public Address createAddress(String uri) {
        if (uri == null || !uri.startsWith("sip:") || uri.length() == 4) {
            return null;
        }
        String rest = uri.substring(4);
        int at = rest.indexOf('@');
        return at < 0 ? new Address(null, rest) : new Address(rest.substring(0, at), rest.substring(at + 1));
    }
}

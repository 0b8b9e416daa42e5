/* Stand-in for Linphone's Address: a parsed sip:user@domain URI with its transport. */
package org.linphone.core;

public class Address {
    private final String username;
    private final String domain;
    private TransportType transport = TransportType.Udp;

    Address(String username, String domain) {
        this.username = username;
        this.domain = domain;
    }

    public String getUsername() {
        return username;
    }

    public void setTransport(TransportType transport) {
        this.transport = transport;
    }

    /**
     * Gives only sip:, user@, domain and any non-UDP transport, unlike Linphone's, which also
     * includes a display name and port.
     */
    public String asString() {
        String user = username == null ? "" : username + "@";
        return "sip:" + user + domain + (transport == TransportType.Udp ? "" : ";transport=" + transport.name().toLowerCase());
    }
}

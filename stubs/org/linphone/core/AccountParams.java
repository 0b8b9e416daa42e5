/* Stand-in for Linphone's AccountParams: identity, server and whether to register. */
package org.linphone.core;

public class AccountParams {
    private Address identityAddress;
    private Address serverAddress;
    private boolean registerEnabled;

    public void setIdentityAddress(Address address) {
        identityAddress = address;
    }

    public Address getIdentityAddress() {
        return identityAddress;
    }

    public void setServerAddress(Address address) {
        serverAddress = address;
    }

    public Address getServerAddress() {
        return serverAddress;
    }

    public void setRegisterEnabled(boolean enabled) {
        registerEnabled = enabled;
    }

    public boolean isRegisterEnabled() {
        return registerEnabled;
    }
}

/* Stand-in for Linphone's Account: its parameters and registration state. */
package org.linphone.core;

public class Account {
    private final AccountParams params;
    private RegistrationState state = RegistrationState.None;

    Account(AccountParams params) {
        this.params = params;
    }

    public AccountParams getParams() {
        return params;
    }

    public RegistrationState getState() {
        return state;
    }

    void setState(RegistrationState state) {
        this.state = state;
    }
}

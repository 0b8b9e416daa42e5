/* Stand-in for Linphone's CoreListenerStub: a CoreListener that ignores every callback. */
package org.linphone.core;

public class CoreListenerStub implements CoreListener {
    @Override
    public void onAccountRegistrationStateChanged(Core core, Account account, RegistrationState state, String message) {
    }

    @Override
    public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
    }
}

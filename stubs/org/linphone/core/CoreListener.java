/* Stand-in for Linphone's CoreListener: the core's callbacks that the app uses. */
package org.linphone.core;

public interface CoreListener {
    void onAccountRegistrationStateChanged(Core core, Account account, RegistrationState state, String message);

    void onCallStateChanged(Core core, Call call, Call.State state, String message);
}

/*
 * Stand-in for Linphone's Core (org.linphone.core is native code, and its SIP server is not here). It keeps the
 * accounts, auth infos, listeners and calls, and plays the SIP server's part: an account with auth info for its
 * user registers, a placed call rings until it ends, and receiveCall delivers an incoming call.
 */
package org.linphone.core;

import java.util.ArrayList;
import java.util.List;

public class Core {
    private final Config config = new Config();
    private final List<CoreListener> listeners = new ArrayList<>();
    private final List<Account> accounts = new ArrayList<>();
    private final List<AuthInfo> authInfos = new ArrayList<>();
    private Account defaultAccount;
    private Call currentCall;
    private int maxCalls = 1;
    private String userAgent;
    private String videoDevice = "front";
    private Object videoWindow;
    private Object previewWindow;

    public void setIpv6Enabled(boolean enabled) {
        config.setBool("sip", "use_ipv6", enabled);
    }

    /**
     * Ignored in this stub, while Linphone's core checks or skips TLS server certificates by this
     * flag.
     */
    public void verifyServerCertificates(boolean verify) {
    }

    /**
     * Ignored here, unlike Linphone, which checks the certificate's common name by this flag.
     */
    public void verifyServerCn(boolean verify) {
    }

    public void setMaxCalls(int maxCalls) {
        this.maxCalls = maxCalls;
    }

    /**
     * Ignored here, while Linphone turns video capture on or off.
     */
    public void setVideoCaptureEnabled(boolean enabled) {
    }

    /**
     * Ignored here, while Linphone turns video display on or off.
     */
    public void setVideoDisplayEnabled(boolean enabled) {
    }

    public void setEchoCancellationEnabled(boolean enabled) {
    }

    public void setEchoLimiterEnabled(boolean enabled) {
    }

    public void setVideoDevice(String device) {
        videoDevice = device;
    }

    public void setNativeVideoWindowId(Object view) {
        videoWindow = view;
    }

    public void setNativePreviewWindowId(Object view) {
        previewWindow = view;
    }

    public Config getConfig() {
        return config;
    }

    /**
     * Does nothing here, while Linphone's start launches the core's network and media work.
     */
    public void start() {
    }

    public void addListener(CoreListener listener) {
        listeners.add(listener);
    }

    public void removeListener(CoreListener listener) {
        listeners.remove(listener);
    }

    /**
     * Does nothing here, while Linphone's stop shuts the core down.
     */
    public void stop() {
    }

    public void setUserAgent(String name, String version) {
        userAgent = name + "/" + version;
    }

    public AccountParams createAccountParams() {
        return new AccountParams();
    }

    public Account createAccount(AccountParams params) {
        return new Account(params);
    }

    public void addAuthInfo(AuthInfo info) {
        authInfos.add(info);
    }

    public void clearAllAuthInfo() {
        authInfos.clear();
    }

    public void addAccount(Account account) {
        accounts.add(account);
        AccountParams params = account.getParams();
        if (!params.isRegisterEnabled()) {
            return;
        }
        // Registration states reach listeners at once, inside addAccount, whereas Linphone reports
        // them later as the server answers.
        setRegistrationState(account, RegistrationState.Progress, "Registration in progress");
        Address identity = params.getIdentityAddress();
        boolean known = false;
        for (AuthInfo info : authInfos) {
            known |= identity != null && info.getUsername().equals(identity.getUsername());
        }
        if (params.getServerAddress() != null && known) {
            setRegistrationState(account, RegistrationState.Ok, "Registration successful");
        } else {
            setRegistrationState(account, RegistrationState.Failed, "Unauthorized");
        }
    }

    public void setDefaultAccount(Account account) {
        defaultAccount = account;
    }

    public Account getDefaultAccount() {
        return defaultAccount;
    }

    public void clearAccounts() {
        for (Account account : new ArrayList<>(accounts)) {
            if (account.getState() == RegistrationState.Ok) {
                setRegistrationState(account, RegistrationState.Cleared, "Unregistration done");
            }
        }
        accounts.clear();
        defaultAccount = null;
    }

    public CallParams createCallParams(Call call) {
        return new CallParams(call == null ? null : call.getParams());
    }

    public Call inviteAddressWithParams(Address address, CallParams params) {
        if (address == null || currentCall != null && maxCalls <= 1) {
            return null;
        }
        Call call = new Call(this, params, null);
        currentCall = call;
        call.setState(Call.State.OutgoingInit, "Starting outgoing call");
        call.setState(Call.State.OutgoingProgress, "Outgoing call in progress");
        call.setState(Call.State.OutgoingRinging, "Remote ringing");
        return call;
    }

    /** The SIP server delivers an INVITE with these remote parameters (its custom headers). */
    public Call receiveCall(CallParams remoteParams) {
        Call call = new Call(this, new CallParams(remoteParams), remoteParams);
        if (currentCall != null && maxCalls <= 1) {
            call.setState(Call.State.Released, "Busy");
            return call;
        }
        currentCall = call;
        call.setState(Call.State.IncomingReceived, "Incoming call");
        return call;
    }

    public Call getCurrentCall() {
        return currentCall;
    }

    void onCallState(Call call, Call.State state, String message) {
        if (state == Call.State.Released && currentCall == call) {
            currentCall = null;
        }
        for (CoreListener listener : new ArrayList<>(listeners)) {
            listener.onCallStateChanged(this, call, state, message);
        }
    }

    private void setRegistrationState(Account account, RegistrationState state, String message) {
        account.setState(state);
        for (CoreListener listener : new ArrayList<>(listeners)) {
            listener.onAccountRegistrationStateChanged(this, account, state, message);
        }
    }
}

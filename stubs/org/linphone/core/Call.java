/* Stand-in for Linphone's Call: walks its State through the core's listeners as it is accepted, updated or ended. */
package org.linphone.core;

public class Call {
    public enum State {
        Idle, IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, Connected, StreamsRunning,
        Paused, PausedByRemote, Updating, UpdatedByRemote, Error, End, Released
    }

    private final Core core;
    private final CallParams remoteParams;
    private CallParams params;
    private State state = State.Idle;

    Call(Core core, CallParams params, CallParams remoteParams) {
        this.core = core;
        this.params = params;
        this.remoteParams = remoteParams;
    }

    public State getState() {
        return state;
    }

    public CallParams getParams() {
        return params;
    }

    public CallParams getRemoteParams() {
        return remoteParams;
    }

    /**
     * Ignored in this stub, while Linphone's call turns its echo canceller on or off.
     */
    public void setEchoCancellationEnabled(boolean enabled) {
    }

    /**
     * Ignored here, unlike Linphone, which toggles the call's echo limiter.
     */
    public void setEchoLimiterEnabled(boolean enabled) {
    }

    public int acceptWithParams(CallParams params) {
        if (state != State.IncomingReceived) {
            return -1;
        }
        this.params = params;
        setState(State.Connected, "Connected");
        setState(State.StreamsRunning, "Streams running");
        return 0;
    }

    public int update(CallParams params) {
        if (state != State.StreamsRunning) {
            return -1;
        }
        setState(State.Updating, "Updating call");
        this.params = params;
        setState(State.StreamsRunning, "Streams running");
        return 0;
    }

    public int terminate() {
        if (state == State.End || state == State.Released) {
            return -1;
        }
        setState(State.End, "Call terminated");
        setState(State.Released, "Call released");
        return 0;
    }

    void setState(State state, String message) {
        this.state = state;
        core.onCallState(this, state, message);
    }
}

/* Stand-in for Linphone's CallParams: video on or off and the custom SIP headers. */
package org.linphone.core;

import java.util.HashMap;
import java.util.Map;

public class CallParams {
    private final Map<String, String> headers = new HashMap<>();
    private boolean videoEnabled;

    CallParams(CallParams from) {
        if (from != null) {
            headers.putAll(from.headers);
            videoEnabled = from.videoEnabled;
        }
    }

    public void addCustomHeader(String name, String value) {
        headers.put(name, value);
    }

    public String getCustomHeader(String name) {
        return headers.get(name);
    }

    public void setVideoEnabled(boolean enabled) {
        videoEnabled = enabled;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }
}

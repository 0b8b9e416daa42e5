/* Stand-in for Tencent TRTC's TXDeviceManager: keeps which camera is in use. */
package com.tencent.liteav.device;

public class TXDeviceManager {
    private boolean frontCamera = true;

    public void switchCamera(boolean frontCamera) {
        this.frontCamera = frontCamera;
    }

    public boolean isFrontCamera() {
        return frontCamera;
    }
}

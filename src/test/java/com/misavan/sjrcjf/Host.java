package com.misavan.sjrcjf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.misavan.sjrcjf.service.LinphoneService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the device does for the app under Robolectric: the one LinphoneService that its activities bind. */
public final class Host {
    public static LinphoneService bindLinphoneService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, LinphoneService.class);
        LinphoneService service = Robolectric.buildService(LinphoneService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
        return service;
    }
}

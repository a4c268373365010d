package org.tormeren.noduserp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PrincipalTest {

    @Test
    public void arrancaCargandoInicio() throws Exception {
        ActivityController<Principal> control = Robolectric.buildActivity(Principal.class).setup();
        Principal app = control.get();
        ShadowWebView web = shadowOf(app.web);
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        System.out.println("Principal cargó: " + web.getLastLoadedUrl());
        System.out.println("User agent: " + app.web.getSettings().getUserAgentString());

        assertEquals(Principal.INICIO, web.getLastLoadedUrl());
        assertTrue(app.web.getSettings().getUserAgentString().endsWith(" NodusERPApp/" + version + " (apk)"));
        assertTrue(app.web.getSettings().getJavaScriptEnabled());
        assertNotNull(web.getJavascriptInterface("NodusAndroid"));

        Bundle estado = new Bundle();
        control.saveInstanceState(estado);
        ActivityController<Principal> otra = Robolectric.buildActivity(Principal.class).setup(estado);
        assertNull(shadowOf(otra.get().web).getLastLoadedUrl());
    }
}

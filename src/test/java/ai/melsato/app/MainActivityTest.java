package ai.melsato.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ai.melsato.host.Host;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before public void boot() throws Exception { Device.boot(); }


    @Test public void startSignInAndConnect() {
        MainActivity a = Host.launch();
        Device.waitFor("sign-in", () -> shadowOf(webView(a)).getLastLoadDataWithBaseURL() != null);
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Object bridge = shadowOf(webView(a)).getJavascriptInterface("MelsaToApp");
        try {
            Object r = bridge.getClass().getMethod("signIn", String.class, String.class, boolean.class).invoke(bridge, "ada@example.com", "lovelace", true);
            System.out.println("signIn -> [" + r + "]");
        } catch (Exception e) { throw new RuntimeException(e); }
        Device.waitFor("choice", () -> Device.shows("Which PC?"));
        System.out.println(Device.texts(a));
        Device.tap("PUMA"); Device.tap("PUMA");
        Device.waitFor("page", () -> webView(a).getVisibility() == android.view.View.VISIBLE && !Device.shows("Connecting"));
        System.out.println("url " + shadowOf(webView(a)).getLastLoadedUrl() + " texts " + Device.texts(a));
        System.out.println(ai.melsato.host.Engine.events());
    }

    static WebView webView(MainActivity a) {
        android.view.ViewGroup root = (android.view.ViewGroup) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        return (WebView) root.getChildAt(0);
    }
}

package eu.c6.c6mobile;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start under its host, Robolectric: not part of the test suite (README: start command). */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        CordovaApp app = Robolectric.buildActivity(CordovaApp.class).setup().get();
        WebView webView = app.findViewById(100);
        System.out.println("CordovaApp loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("User agent: " + webView.getSettings().getUserAgentString());
    }
}

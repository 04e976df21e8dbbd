/*
 * Robolectric tests that build CordovaApp through setup() and check four things: the "url"
 * preference gets a default and is loaded into the web view with id 100; the settings menu and the
 * MenuContext plugin start PreferencesActivity for a result; the page reloads after that result;
 * and a share sent to SendActivity reaches CordovaApp and its plugins. The helpers look up the
 * view with id 100 in two roles, as a plain WebView for the Robolectric shadow and as a
 * SystemWebView that gives access to Cordova's plugin manager.
 */
package eu.c6.c6mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.webkit.WebView;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class CordovaAppTest {

    /**
     * The shadow records the last URL given to the web view, so this shows what CordovaApp loaded
     * without any network access.
     */
    private static String loadedUrl(CordovaApp app) {
        return shadowOf((WebView) app.findViewById(100)).getLastLoadedUrl();
    }

    /**
     * The plugin manager lets tests look up plugins by name or register their own, as the share
     * test does.
     */
    private static PluginManager plugins(CordovaApp app) {
        return ((SystemWebView) app.findViewById(100)).getCordovaWebView().getPluginManager();
    }

    private static void assertOpensPreferences(CordovaApp app) {
        // This call takes the recorded start off the queue, so a later call sees only starts made
        // after it; test 123 relies on that.
        IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(PreferencesActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1, started.requestCode);
    }

    @Test
    public void startStoresTheDefaultUrlAndLoadsIt() {
        // setup() runs create, start and resume, so the start page is already loaded when the
        // assertions run.
        CordovaApp app = Robolectric.buildActivity(CordovaApp.class).setup().get();

        String url = app.getString(R.string.default_url);
        // With nothing stored beforehand, the default URL is written into the shared preferences
        // as well as loaded.
        assertEquals(url, PreferenceManager.getDefaultSharedPreferences(app).getString("url", null));
        assertEquals(url, loadedUrl(app));
        // The check is for a suffix that starts with a space, so " phonegap" is added to the
        // engine's own user agent.
        assertTrue(((WebView) app.findViewById(100)).getSettings().getUserAgentString().endsWith(" phonegap"));
    }

    @Test
    public void startKeepsAndLoadsTheUrlAlreadySet() {
        // commit() writes synchronously, so the value is stored before the activity is built and
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("url", "http://localhost:9090/portal").commit();

        CordovaApp app = Robolectric.buildActivity(CordovaApp.class).setup().get();

        assertEquals("http://localhost:9090/portal", PreferenceManager.getDefaultSharedPreferences(app).getString("url", null));
        assertEquals("http://localhost:9090/portal", loadedUrl(app));
    }

    @Test
    public void settingsMenuItemOpensPreferences() {
        CordovaApp app = Robolectric.buildActivity(CordovaApp.class).setup().get();
        RoboMenu menu = new RoboMenu(app);
        // onCreateOptionsMenu must return true or the menu is not shown.
        assertTrue(app.onCreateOptionsMenu(menu));
        MenuItem settings = menu.findItem(R.id.menu_settings);
        assertEquals("Settings", settings.getTitle());

        assertTrue(app.onOptionsItemSelected(settings));
        assertOpensPreferences(app);
    }

    @Test
    public void closingPreferencesLoadsTheNewUrl() {
        CordovaApp app = Robolectric.buildActivity(CordovaApp.class).setup().get();
        app.onOptionsItemSelected(new RoboMenu(app).add(0, R.id.menu_settings, 0, R.string.menu_settings));
        // peek leaves the start recorded; the same intent is used to build the preferences screen
        // and then to deliver its result.
        Intent opened = shadowOf(app).peekNextStartedActivityForResult().intent;

        PreferencesActivity preferences = Robolectric.buildActivity(PreferencesActivity.class, opened).setup().get();
        EditTextPreference url = (EditTextPreference) preferences.findPreference("url");
        assertEquals(app.getString(R.string.pref_url), url.getTitle());
        assertEquals(app.getString(R.string.pref_cat), url.getParent().getTitle());
        url.setText("http://localhost:9090/other");
        preferences.finish();

        // The result is RESULT_CANCELED with no data, yet the new URL is loaded, so the reload
        // reads the stored preference whatever the result code is.
        shadowOf(app).receiveResult(opened, Activity.RESULT_CANCELED, null);
        assertEquals("http://localhost:9090/other", loadedUrl(app));
    }

    @Test
    public void menuContextOpensPreferencesOnlyForOpen() throws Exception {
        CordovaApp app = Robolectric.buildActivity(CordovaApp.class).setup().get();
        CordovaPlugin menuContext = plugins(app).getPlugin("MenuContext");

        // The callback is null here; "open" returns true and starts the preferences screen.
        assertTrue(menuContext.execute("open", "[]", null));
        assertOpensPreferences(app);

        // "close" returns false, and the null at 123 shows it started nothing.
        assertFalse(menuContext.execute("close", "[]", null));
        assertNull(shadowOf(app).getNextStartedActivityForResult());
    }

    @Test
    public void shareIsHandedToTheAppAndOnToItsPlugins() {
        Intent share = new Intent(Intent.ACTION_SEND).setType("application/pdf");
        share.setClipData(ClipData.newPlainText("shared", "report.pdf"));
        SendActivity send = Robolectric.buildActivity(SendActivity.class, share).setup().get();

        Intent handed = shadowOf(send).getNextStartedActivity();
        assertEquals(CordovaApp.class.getName(), handed.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, handed.getAction());
        // Exact flag equality: REORDER_TO_FRONT brings an existing CordovaApp forward instead of
        // stacking a new one, and SINGLE_TOP delivers the intent through onNewIntent.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP, handed.getFlags());
        assertEquals("report.pdf", handed.getClipData().getItemAt(0).getText());

        ActivityController<CordovaApp> controller = Robolectric.buildActivity(CordovaApp.class).setup();
        // A one-element array, because the anonymous plugin can only capture effectively final
        // locals.
        final Intent[] received = new Intent[1];
        plugins(controller.get()).addService(new PluginEntry("Receiver", new CordovaPlugin() {
            @Override
            public void onNewIntent(Intent intent) {
                received[0] = intent;
            }
        }));
        // newIntent delivers the intent to the running activity; assertSame shows the plugin
        // receives the very ClipData object that was shared.
        controller.newIntent(handed);
        assertSame(handed.getClipData(), received[0].getClipData());
    }
}

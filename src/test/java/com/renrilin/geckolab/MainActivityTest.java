/*
 * Tests MainActivity, a GeckoView browser with a switchable uBlock extension, a toolbar (back,
 * address, reload, power, menu), a menu of shortcuts and tools, and secondary sessions shown in
 * dialogs. The tests cover address normalisation, the saved filter state, per-site desktop mode,
 * load and permission policies, engine events, and cleanup on destroy. The static helpers here
 * (idle, start, closeButton, bar, menu) are shared with the service tests. Most tests reach their
 * state through start(), then drive views or the session's delegates directly and drain the main
 * looper before checking.
 */
package com.renrilin.geckolab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSession.NavigationDelegate.LoadRequest;
import org.mozilla.geckoview.GeckoSession.PermissionDelegate.ContentPermission;
import org.mozilla.geckoview.GeckoSessionSettings;
import org.mozilla.geckoview.WebExtension;
import org.mozilla.geckoview.WebRequestError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Runs everything posted to the main looper, so asynchronous engine and extension callbacks
     * settle before assertions.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MainActivity start() {
        // setup takes the activity through resume and making it visible; the idle then lets posted
        // startup work finish.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** The "Volver al navegador" button of a secondary session's dialog. */
    static Button closeButton(Dialog dialog) {
        // Takes the content view's first child and then that child's first child, so the dialog's
        // layout must keep this button first.
        return (Button) ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    /** The toolbar row: 0 back, 1 address, 2 reload, 3 power, 4 menu. */
    static View bar(MainActivity activity, int index) {
        // Child 1 of the toolbar is the row holding the buttons listed above.
        return ((LinearLayout) activity.toolbar.getChildAt(1)).getChildAt(index);
    }

    static void menu(MainActivity activity, int item) {
        bar(activity, 4).performClick();
        // Items seen in these tests: 0 and 1 open shortcut sites, 2 the extension dashboard, 3 the
        // about dialog, 4 site controls, 5 the connection mode dialog and 6 desktop mode.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    static String shown(MainActivity activity) {
        // The URI the engine session reports, not the address field's text.
        return activity.session.getCurrentUri();
    }

    static String status(MainActivity activity) {
        return activity.status.getText().toString();
    }

    @Test
    public void startInstallsTheFilterInItsSavedStateAndLoadsHome() {
        MainActivity activity = start();
        assertEquals("uBlock · ON", status(activity));
        assertEquals("ON", activity.power.getText().toString());
        assertTrue(activity.extension.metaData.enabled);
        assertEquals("https://m.youtube.com/", shown(activity));
    }

    @Test
    public void goOnTheKeyboardNavigatesOnlyOnceStartedUp() {
        MainActivity early = Robolectric.buildActivity(MainActivity.class).create().get();
        early.address.setText("example.org");
        early.address.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("Espera a que termine de iniciar uBlock", ShadowToast.getTextOfLatestToast());
        MainActivity activity = start();
        activity.address.setText("example.org");
        activity.address.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("https://example.org", shown(activity));
    }

    @Test
    public void navigateNormalizesAndRefuses() {
        MainActivity activity = start();
        // Input is trimmed and its case kept. Text with a space, or with a colon but no http(s)
        // scheme, becomes a DuckDuckGo search with %20 for space and %3A for colon.
        activity.navigate("  http://Example.org/a ");
        assertEquals("http://Example.org/a", shown(activity));
        activity.navigate("gatos negros");
        assertEquals("https://duckduckgo.com/?q=gatos%20negros", shown(activity));
        activity.navigate("cita 10:30");
        assertEquals("https://duckduckgo.com/?q=cita%2010%3A30", shown(activity));
        activity.navigate("a.b c");
        assertEquals("https://duckduckgo.com/?q=a.b%20c", shown(activity));
        // ftp and scheme-relative addresses are refused with a toast. Blank input is ignored,
        // leaving the previous page shown.
        activity.navigate("ftp://example.org");
        assertEquals("Usa una URL HTTP/HTTPS", ShadowToast.getTextOfLatestToast());
        // Resetting makes the next assertion prove a new toast appeared.
        ShadowToast.reset();
        activity.navigate("//example.org");
        assertEquals("Usa una URL HTTP/HTTPS", ShadowToast.getTextOfLatestToast());
        activity.navigate("   ");
        assertEquals("https://duckduckgo.com/?q=a.b%20c", shown(activity));
    }

    @Test
    public void backReloadAndSystemBackFollowTheEngine() {
        MainActivity activity = start();
        // Back with no history stays put. Reload puts the current URL back into the address field
        // over typed text.
        bar(activity, 0).performClick();
        assertEquals("https://m.youtube.com/", shown(activity));
        activity.navigate("https://example.org/");
        activity.address.setText("typed");
        bar(activity, 2).performClick();
        assertEquals("https://example.org/", activity.address.getText().toString());
        bar(activity, 0).performClick();
        assertEquals("https://m.youtube.com/", shown(activity));
        activity.navigate("https://example.org/");
        // In full screen, the first system back only leaves full screen. The next goes back in
        // history, and with no history left the activity finishes.
        activity.session.getContentDelegate().onFullScreen(activity.session, true);
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.toolbar.getVisibility());
        assertEquals("https://example.org/", shown(activity));
        activity.onBackPressed();
        assertEquals("https://m.youtube.com/", shown(activity));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void powerSwitchesTheFilterSavesItAndReloads() {
        MainActivity activity = start();
        activity.address.setText("typed");
        // While switching, the power button shows "…". Afterwards the off state is saved under
        // "enabled", the page reloads and the address field is reset, and a restarted activity
        // reads OFF.
        activity.power.performClick();
        assertEquals("…", activity.power.getText().toString());
        idle();
        assertEquals("uBlock · OFF", status(activity));
        assertFalse(activity.extension.metaData.enabled);
        assertFalse(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("enabled", true));
        assertEquals("https://m.youtube.com/", activity.address.getText().toString());
        MainActivity restarted = start();
        assertEquals("uBlock · OFF", status(restarted));
        assertFalse(restarted.extension.metaData.enabled);
    }

    @Test
    public void aFailedSwitchKeepsTheOldStateAndSaysSo() {
        MainActivity activity = start();
        // An extension the engine does not know makes the switch fail. The double click yields one
        // failure toast, and both the button and the saved state stay ON.
        activity.extension = new WebExtension("resource://elsewhere/", "unknown@example.org", true);
        activity.power.performClick();
        activity.power.performClick();
        idle();
        assertEquals("No se pudo cambiar el estado", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("ON", activity.power.getText().toString());
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("enabled", true));
    }

    @Test
    public void menuShortcutsAndAbout() {
        MainActivity activity = start();
        menu(activity, 1);
        assertEquals("https://open.spotify.com/", shown(activity));
        menu(activity, 0);
        assertEquals("https://m.youtube.com/", shown(activity));
        menu(activity, 3);
        assertEquals("Prueba de motor completo", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void dashboardPopupsAndNewTabsOpenSecondarySessionsThatClose() {
        MainActivity activity = start();
        // The dashboard opens the options page in a secondary session. Closing its dialog closes
        // that session and makes the main session the active tab again.
        menu(activity, 2);
        GeckoSession options = activity.secondary.get(0);
        assertEquals(activity.extension.metaData.optionsPageUrl, options.getCurrentUri());
        closeButton(ShadowDialog.getLatestDialog()).performClick();
        idle();
        assertTrue(activity.secondary.isEmpty());
        assertFalse(options.isOpen());
        assertEquals(activity.session, MainActivity.runtime.getWebExtensionController().getActiveTab());
        // Options page, new tab, popup open and popup toggle each add a secondary session, four in
        // all. The new tab's result resolves to the session at index 1, and dismissing the latest
        // dialog removes one.
        activity.extension.getTabDelegate().onOpenOptionsPage(activity.extension);
        GeckoSession[] tab = new GeckoSession[1];
        activity.extension.getTabDelegate().onNewTab(activity.extension,
            new WebExtension.CreateTabDetails("https://example.org/")).accept(value -> tab[0] = value, null);
        activity.extension.getActionDelegate().onOpenPopup(activity.extension, null);
        activity.extension.getActionDelegate().onTogglePopup(activity.extension, null);
        assertEquals(4, activity.secondary.size());
        assertEquals(activity.secondary.get(1), tab[0]);
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        assertEquals(3, activity.secondary.size());
    }

    @Test
    public void siteControlsClickThePrimaryTabsAction() {
        MainActivity activity = start();
        // Before the engine reports a browser action for the main session, site controls only
        // shows a toast. After that report, the item opens one secondary session.
        menu(activity, 4);
        assertEquals("Espera a que esté disponible el panel del sitio", ShadowToast.getTextOfLatestToast());
        WebExtension.ActionDelegate engine = activity.session.getWebExtensionController().getActionDelegate(activity.extension);
        engine.onBrowserAction(activity.extension, activity.session, new WebExtension.Action(activity.extension));
        engine.onBrowserAction(activity.extension, new GeckoSession(), null);
        menu(activity, 4);
        assertEquals(1, activity.secondary.size());
    }

    @Test
    public void desktopModeIsSavedPerSiteAndAppliedOnEveryNavigation() {
        MainActivity activity = start();
        // Desktop mode is saved per site, so "youtube.com" covers both the www and m hosts.
        // Another site navigates with the mobile user agent, and about:blank has no site to save
        // for.
        menu(activity, 6);
        assertEquals("Guardado para youtube.com: modo escritorio", ShadowToast.getTextOfLatestToast());
        assertEquals("https://www.youtube.com/", shown(activity));
        assertEquals("uBlock · ON · PC", status(activity));
        GeckoSessionSettings settings = activity.session.getSettings();
        assertEquals(GeckoSessionSettings.USER_AGENT_MODE_DESKTOP, settings.getUserAgentMode());
        assertEquals(GeckoSessionSettings.VIEWPORT_MODE_DESKTOP, settings.getViewportMode());
        activity.navigate("example.org");
        assertEquals(GeckoSessionSettings.USER_AGENT_MODE_MOBILE, settings.getUserAgentMode());
        activity.session.getNavigationDelegate().onLocationChange(activity.session, "https://m.youtube.com/x", null, false);
        assertEquals("uBlock · ON · PC", status(activity));
        activity.session.getNavigationDelegate().onLocationChange(activity.session, "about:blank", null, false);
        menu(activity, 6);
        assertEquals("Abre primero un sitio web", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theOldGlobalDesktopPreferenceIsMigratedOnce() {
        Context app = RuntimeEnvironment.getApplication();
        // A desktop flag stored under the old global key is copied to youtube.com on first start.
        // Changing the site entry afterwards wins on the next start, so the copy is not repeated.
        app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putBoolean("desktop", true).commit();
        MainActivity activity = start();
        assertEquals("https://www.youtube.com/", shown(activity));
        activity.siteModes.edit().putBoolean("youtube.com", false).commit();
        assertEquals("https://m.youtube.com/", shown(start()));
    }

    @Test
    public void tappingTheStatusShowsItInADialog() {
        MainActivity activity = start();
        activity.status.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Estado del navegador", shadowOf(dialog).getTitle());
        assertEquals("uBlock · ON", shadowOf(dialog).getMessage());
    }

    @Test
    public void engineEventsShowFullScreenLoadErrorsAndCrashes() {
        MainActivity activity = start();
        GeckoSession.ContentDelegate content = activity.session.getContentDelegate();
        content.onFullScreen(activity.session, true);
        assertEquals(View.GONE, activity.toolbar.getVisibility());
        content.onFullScreen(activity.session, false);
        assertEquals(View.VISIBLE, activity.toolbar.getVisibility());
        // The error code 0x53 is shown in decimal as 83. After a crash, navigation no longer
        // changes the page.
        activity.session.getNavigationDelegate().onLoadError(activity.session, "https://x/", new WebRequestError(0x53));
        assertEquals("Error de carga · 83. Comprueba la red y recarga.", status(activity));
        content.onCrash(activity.session);
        assertEquals("El motor se cerró. Reinicia la app.", status(activity));
        activity.navigate("https://example.org/");
        assertEquals("https://m.youtube.com/", shown(activity));
    }

    /**
     * Captures the value only if the result has completed by the time accept returns; otherwise it
     * returns null.
     */
    static Object decide(GeckoResult<?> result) {
        Object[] value = new Object[1];
        result.accept(answer -> value[0] = answer, null);
        return value[0];
    }

    @Test
    public void onlyWebAndExtensionPagesLoadAndOnlyAutoplayAndAskedDrmAreAllowed() {
        MainActivity activity = start();
        GeckoSession.NavigationDelegate navigation = activity.session.getNavigationDelegate();
        String[] allowed = {"http://a.org/", "about:blank", activity.extension.metaData.optionsPageUrl};
        for (String url : allowed) {
            // http, about:blank and this extension's own pages load. file, javascript and another
            // extension's pages are denied.
            assertEquals(url, AllowOrDeny.ALLOW, decide(navigation.onLoadRequest(activity.session, new LoadRequest(url, 1))));
        }
        for (String url : new String[]{"file:///etc/passwd", "javascript:alert(1)", "moz-extension://other/x.html"}) {
            assertEquals(url, AllowOrDeny.DENY, decide(navigation.onLoadRequest(activity.session, new LoadRequest(url, 1))));
        }
        GeckoSession.PermissionDelegate permissions = activity.session.getPermissionDelegate();
        // Audible autoplay is allowed, DRM over http and unknown permissions are denied, and DRM
        // over https waits on a dialog whose cancel means deny.
        assertEquals(ContentPermission.VALUE_ALLOW, decide(permissions.onContentPermissionRequest(activity.session,
            new ContentPermission("http://a.org/", GeckoSession.PermissionDelegate.PERMISSION_AUTOPLAY_AUDIBLE))));
        assertEquals(ContentPermission.VALUE_DENY, decide(permissions.onContentPermissionRequest(activity.session,
            new ContentPermission("http://a.org/", GeckoSession.PermissionDelegate.PERMISSION_MEDIA_KEY_SYSTEM_ACCESS))));
        assertEquals(ContentPermission.VALUE_DENY, decide(permissions.onContentPermissionRequest(activity.session,
            new ContentPermission("https://a.org/", 0))));
        GeckoResult<Integer> drm = permissions.onContentPermissionRequest(activity.session,
            new ContentPermission("https://a.org/", GeckoSession.PermissionDelegate.PERMISSION_MEDIA_KEY_SYSTEM_ACCESS));
        assertNull(decide(drm));
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertEquals(ContentPermission.VALUE_DENY, decide(drm));
    }

    @Test
    public void notificationPermissionIsAskedOnlyOnce() {
        MainActivity first = start();
        // The first start asks for notification permission, and a second start does not ask again.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(first).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(shadowOf(start()).getLastRequestedPermission());
    }

    @Test
    public void theUrlSurvivesRecreationAndDestroyClosesEverything() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        controller.get().navigate("https://example.org/");
        // The URL survives recreation. Destroy then closes the main and secondary sessions and the
        // dialog and clears the tab delegate, while the power click made just before destroy is
        // not saved.
        controller.recreate();
        idle();
        MainActivity activity = controller.get();
        assertEquals("https://example.org/", shown(activity));
        menu(activity, 2);
        GeckoSession options = activity.secondary.get(0);
        activity.power.performClick();
        controller.destroy();
        idle();
        assertFalse(activity.session.isOpen());
        assertFalse(options.isOpen());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(activity.extension.getTabDelegate());
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("enabled", true));
    }
}

/*
 * Tests BrowserSessionService, whose client registry (`clients`) and `active` flag are static and
 * shared with MainActivity. The activity's resume asks Android to start the service. The service
 * then goes foreground with a stop action, registers a network callback, and holds its wake lock
 * only while clients are hidden. A dialog from the activity menu flips the mode preference, which
 * starts or stops the service. Without clients, with the mode off, or on the stop action, a start
 * stops the service.
 */
package com.renrilin.geckolab;

import static com.renrilin.geckolab.MainActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BrowserSessionServiceTest {
    Application app;

    @Before
    public void noClients() {
        // `clients` and `active` are static, so they are reset before each test. This keeps
        // clients attached by one test from changing another's start and stop outcome.
        BrowserSessionService.clients.clear();
        BrowserSessionService.active = false;
        app = RuntimeEnvironment.getApplication();
    }

    /** The next start of this service that the app asked Android for. */
    Intent started() {
        // Drains the recorded starts in order and skips intents for other services. A call
        // therefore also consumes unrelated starts, and it returns null once the queue is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(BrowserSessionService.class.getName())) return intent;
        }
        return null;
    }

    void mode(boolean on) {
        // Stores the mode flag under BrowserSessionService.PREF in the "shield" preferences;
        // commit writes synchronously, so the next service start or enabled() check sees it.
        app.getSharedPreferences("shield", 0).edit().putBoolean(BrowserSessionService.PREF, on).commit();
    }

    void choose(MainActivity activity, int button) {
        // Menu item 5 opens the mode dialog. The idle lets starts, stops and posted updates from
        // the click run before the caller asserts.
        MainActivityTest.menu(activity, 5);
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    @Test
    public void resumeStartsTheServiceAndTheDialogSwitchesTheMode() {
        // setup runs the activity through resume, and that resume is what requests the service
        // start that started() picks up below.
        ActivityController<MainActivity> browser = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        MainActivity activity = browser.get();
        // With the mode on, the tab keeps media playing while the activity is inactive; the
        // dialog's switch below turns this suspension on and off.
        assertFalse(activity.session.getSettings().getSuspendMediaWhenInactive());
        ServiceController<BrowserSessionService> controller = Robolectric.buildService(BrowserSessionService.class, started());
        BrowserSessionService service = controller.create().startCommand(0, 1).get();
        assertTrue(BrowserSessionService.active);
        assertEquals("Detener modo", shadowOf(service).getLastForegroundNotification().actions[0].title);
        assertTrue(shadowOf(service.connectivity).getNetworkCallbacks().contains(service.callback));
        // The wake lock follows the activity: released while it is shown, held after pause,
        // released again after resume.
        assertFalse(service.wake.isHeld());
        browser.pause();
        idle();
        assertTrue(service.wake.isHeld());
        browser.resume();
        idle();
        assertFalse(service.wake.isHeld());
        choose(activity, AlertDialog.BUTTON_POSITIVE);
        // The message checked is from the dialog shown before the click, so it still reports the
        // mode as on.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
            .startsWith("Mantener conexión: ON\nServicio activo\n"));
        assertFalse(BrowserSessionService.enabled(app));
        assertTrue(activity.session.getSettings().getSuspendMediaWhenInactive());
        assertNotNull(shadowOf(app).getNextStoppedService());
        // Destroying the service here means turning the mode back on must request a fresh start,
        // which started() then finds.
        controller.destroy();
        choose(activity, AlertDialog.BUTTON_POSITIVE);
        assertTrue(BrowserSessionService.enabled(app));
        assertFalse(activity.session.getSettings().getSuspendMediaWhenInactive());
        assertNotNull(started());
        // The neutral button opens this app's system settings page instead of changing the mode.
        choose(activity, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    BrowserSessionService service() {
        return Robolectric.buildService(BrowserSessionService.class).create().get();
    }

    @Test
    public void startCommandStopsWithoutClientsWhenOffAndForTheStopAction() {
        // No client is attached yet, so the start ends in stopSelf whatever the mode.
        BrowserSessionService alone = service();
        alone.onStartCommand(new Intent(), 0, 1);
        assertTrue(shadowOf(alone).isStoppedBySelf());
        // The test object registers itself as the only client, so the next two starts depend only
        // on the mode flag.
        BrowserSessionService.attach(this);
        mode(false);
        BrowserSessionService off = service();
        off.onStartCommand(new Intent(), 0, 1);
        assertTrue(shadowOf(off).isStoppedBySelf());
        assertFalse(BrowserSessionService.active);
        mode(true);
        BrowserSessionService running = service();
        running.onStartCommand(new Intent(), 0, 1);
        assertTrue(BrowserSessionService.active);
        Notification notice = shadowOf(running).getLastForegroundNotification();
        // Replays the notification's first action as Android would deliver it. This turns the mode
        // off and sets the status text at once, but the stop happens only after posted work runs.
        running.onStartCommand(shadowOf(notice.actions[0].actionIntent).getSavedIntent(), 0, 2);
        assertFalse(BrowserSessionService.enabled(app));
        assertEquals("Desactivado por el usuario", BrowserSessionService.status);
        idle();
        assertTrue(shadowOf(running).isStoppedBySelf());
    }

    @Test
    public void cpuIsNeededOnlyWhileEveryAttachedClientIsHidden() {
        // needsCpu is false with no clients, and visibility reported by an object that is not
        // attached is ignored. It becomes true only when every attached client is hidden, and it
        // stays true after a hidden client detaches. Only the last detach stops the service.
        Object first = new Object();
        Object second = new Object();
        assertFalse(BrowserSessionService.needsCpu());
        BrowserSessionService.visible(first, false);
        assertFalse(BrowserSessionService.needsCpu());
        BrowserSessionService.attach(first);
        BrowserSessionService.attach(second);
        BrowserSessionService.visible(first, false);
        assertFalse(BrowserSessionService.needsCpu());
        BrowserSessionService.visible(second, false);
        assertTrue(BrowserSessionService.needsCpu());
        BrowserSessionService.detach(app, second);
        assertTrue(BrowserSessionService.needsCpu());
        assertNull(shadowOf(app).getNextStoppedService());
        BrowserSessionService.detach(app, first);
        assertNotNull(shadowOf(app).getNextStoppedService());
    }
}

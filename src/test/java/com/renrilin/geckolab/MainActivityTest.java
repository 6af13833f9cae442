package com.renrilin.geckolab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The "Volver al navegador" button of a secondary session's dialog. */
    static Button closeButton(Dialog dialog) {
        return (Button) ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    @Test
    public void startInstallsTheFilterInItsSavedStateAndLoadsHome() {
        MainActivity activity = start();
        assertEquals("uBlock · ON", activity.status.getText().toString());
        assertEquals("ON", activity.power.getText().toString());
        assertTrue(activity.extension.metaData.enabled);
        assertEquals("https://m.youtube.com/", activity.session.getCurrentUri());
    }
}

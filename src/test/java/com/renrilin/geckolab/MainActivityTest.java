package com.renrilin.geckolab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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

    @Test
    public void startInstallsTheFilterInItsSavedStateAndLoadsHome() {
        MainActivity activity = start();
        assertEquals("uBlock · ON", activity.status.getText().toString());
        assertEquals("ON", activity.power.getText().toString());
        assertTrue(activity.extension.metaData.enabled);
        assertEquals("https://m.youtube.com/", activity.session.getCurrentUri());
    }
}

package com.ixvoro.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.ixvoro.stubs.AccountApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before public void stand() throws Exception {
        Screen.stand();
    }

    @Test public void signsInThroughTheAccountAppAndOpensTheInbox() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("account-bridge", Context.MODE_PRIVATE).edit().putBoolean("paused", true).commit();
        AccountApp.install(context);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.settle(activity);
        assertTrue(Screen.texts(activity).contains("Se connecter"));
        Screen.tap(activity, "Se connecter");
        assertFalse(context.getSharedPreferences("account-bridge", Context.MODE_PRIVATE).getBoolean("paused", false));
        String screen = Screen.texts(activity);
        assertTrue(screen, screen.contains("Boîte de réception"));
        assertTrue(screen, screen.contains("Réunion de lundi"));
        assertEquals(4, activity.adapter.messages.length());
    }
}

package com.ixvoro.stubs;

import android.webkit.WebSettings;

import androidx.webkit.WebSettingsCompat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's WebView provider, which Robolectric lacks: the algorithmic darkening
 * switch is recorded instead of reaching a provider that is not there.
 */
@Implements(WebSettingsCompat.class)
public class ShadowWebSettingsCompat {
    public static volatile Boolean darkening;

    @Implementation
    protected static void setAlgorithmicDarkeningAllowed(WebSettings settings, boolean allow) {
        darkening = allow;
    }
}

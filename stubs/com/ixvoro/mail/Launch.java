package com.ixvoro.mail;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.ixvoro.stubs.AccountApp;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, as a launcher would: MainActivity in Robolectric (standing in for the device) against
 * the stand-in servers. It shows the sign-in screen, signs in through the account-app stand-in
 * and shows the mailbox; each screen's texts are printed and its picture saved as
 * target/start-*.png. Run by the README's start command (mvn test -Dtest=Launch).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class Launch {
    @Test public void start() throws Exception {
        Screen.stand();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        Screen.settle(activity);
        show(activity, "sign-in");
        AccountApp.install(activity);
        Screen.tap(activity, "Se connecter");
        show(activity, "mailbox");
    }

    private static void show(MainActivity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(822, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1782, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 822, 1782);
        Bitmap picture = Bitmap.createBitmap(822, 1782, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start-" + name + ".png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== " + name + " (target/start-" + name + ".png) ===\n" + Screen.texts(activity));
    }
}

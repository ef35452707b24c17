/*
 * One test starts the app the way a launcher would and follows each screen it opens. It waits
 * until the current screen has started nothing new for 3 seconds, or for 5 seconds from the start
 * if none ever opens. Then it prints the last screen's class name and texts and draws its window
 * into target/screen.png. Native graphics mode makes the Canvas drawing produce real pixels.
 */
package com.tutk.mediasdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command: the app under Robolectric against the server stand-in. It launches the
 * manifest's launcher activity, follows the screens it opens, prints the texts on the last one and
 * saves a screenshot to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        System.out.println("Server stand-in at " + AppTestSupport.SERVER.url());
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent's component names the launcher activity. Its class is loaded by name
        // and built with that same intent.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity screen = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class), launcher).setup().get();
        // Each new screen resets this deadline to 3 s later, so the loop ends only after a quiet
        // spell.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            // Idling runs the main thread's queued work, which is where a screen starts the next
            // one.
            shadowOf(Looper.getMainLooper()).idle();
            // peek leaves the started intent in place for launchNext to pick up.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            if (next != null) {
                screen = AppTestSupport.launchNext("next screen");
                end = System.currentTimeMillis() + 3000;
            }
            Thread.sleep(50);
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        System.out.print(AppTestSupport.screenText(screen));
        View view = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the screenshot covers the whole
        // window.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory does not exist. The try-with-resources
        // closes the file even if compress fails.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }
}

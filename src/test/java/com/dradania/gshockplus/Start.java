package com.dradania.gshockplus;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command: the app started as Android starts it, with the watch stand-in in
 * range and paired earlier, and the G'MIX app installed. Prints the screen in front and saves it
 * as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * Runs the test through JUnit so it can be started as a plain program; the exit code is 0 only
     * when the test passed, so a script can tell a failure apart.
     */
    public static void main(String[] aArgs) {
        org.junit.runner.Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        AppRun.installGMix();
        standin.TwitterStandIn.start();
        // The phone's SMS, contacts and calendar apps, with nothing in them yet.
        org.robolectric.Robolectric.setupContentProvider(standin.SmsProviderStandIn.class, standin.SmsProviderStandIn.AUTHORITY);
        org.robolectric.Robolectric.setupContentProvider(standin.ContactsProviderStandIn.class, standin.ContactsProviderStandIn.AUTHORITY);
        org.robolectric.Robolectric.setupContentProvider(standin.CalendarProviderStandIn.class, standin.CalendarProviderStandIn.AUTHORITY);
        AppRun run = new AppRun(new standin.WatchStandIn()).paired().launch();
        run.idle(3000);
        run.waitConnected(60000);
        run.idle(1000);
        Activity front = run.front();
        View root = front.getWindow().getDecorView();
        System.out.println("== " + front.getClass().getSimpleName() + " (" + run.service.getConnectionState() + ")");
        System.out.print(AppRun.texts(root));
        // Measured and laid out at exactly 480×800, the same size as the bitmap, so the drawing
        // fills it with no edge left blank.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory; this throws if the target directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/screen.png");
    }
}

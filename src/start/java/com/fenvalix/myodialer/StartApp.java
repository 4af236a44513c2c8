package com.fenvalix.myodialer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command's launcher, kept out of the test run by its name. Robolectric, the app's host
 * here, creates MyoDialerApp from the manifest; this class plays the phone's and Android's part,
 * prints what the main screen shows and saves a screenshot of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private static final String SCREENSHOT = "target/myodialer.png";

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The phone has Bluetooth LE, which the Myo needs.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

        // setup() runs onCreate through onResume and shows the window. By then MyoDialer has
        // already asked for MyoService.
        MyoDialer activity = Robolectric.buildActivity(MyoDialer.class).setup().get();
        // Robolectric only records startService, so the service is built by hand from that same
        // intent.
        Intent service = shadowOf(app).getNextStartedService();
        // Start command with no flags and start id 1, as for a first start.
        MyoService myoService = Robolectric.buildService(MyoService.class, service).create().startCommand(0, 1).get();
        // Hub's events and whatever the service posted run only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Notification: " + shadowOf(shadowOf(myoService).getLastForegroundNotification()).getContentText());

        View screen = activity.getWindow().getDecorView();
        System.out.println("Main screen of " + app.getString(R.string.app_name) + ":");
        printTexts(screen);

        // The size comes from the laid-out decor view. A width or height of 0 would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(SCREENSHOT)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + SCREENSHOT);
    }

    private static void printTexts(View view) {
        // Hidden views and everything below them are skipped. For example, the panel left GONE
        // prints nothing.
        if (!view.isShown()) {
            return;
        }
        // A TextView with empty text prints nothing, and a TextView's children are never visited.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

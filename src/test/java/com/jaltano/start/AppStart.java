package com.jaltano.start;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.jaltano.standin.Exchange;
import com.jaltano.standin.ExchangeServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (scripts/start.sh): starts the stand-in exchange on this machine and points the
 * app's host setting at it, boots the app under Robolectric as Android would, the manifest's
 * Application first, then the LAUNCHER activity, follows the activities it starts, and saves a
 * picture of each screen in target/start/. Not a test (surefire runs it only when named).
 *
 * System properties: start.activity (a class name to open instead of the launcher),
 * start.extras (k=v,k=v: string extras), start.tap (a view id name to click on the first screen
 * that holds it, before its picture),
 * start.follow (how many started activities to follow, default 3).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private static ExchangeServer server;

    /** Before the Application is created: the host setting is read while it starts. */
    @BeforeClass
    public static void startServers() throws Exception {
        server = new ExchangeServer(Exchange.seeded()).start(0);
        System.setProperty("jaltano.host", "http://" + server.host());
    }

    @AfterClass
    public static void stopServers() throws Exception {
        server.stop();
    }

    @Test
    public void start() throws Exception {
        Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // the user grants the storage permission the launcher asks for
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File out = new File(System.getProperty("start.out", "target/start"));
        out.mkdirs();
        String name = System.getProperty("start.activity", "");
        Intent intent;
        if (name.isEmpty()) {
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        } else {
            intent = new Intent().setComponent(new ComponentName(app, name));
        }
        for (String kv : System.getProperty("start.extras", "").split(",")) {
            int eq = kv.indexOf('=');
            if (eq > 0) intent.putExtra(kv.substring(0, eq), kv.substring(eq + 1));
        }
        int follow = Integer.parseInt(System.getProperty("start.follow", "3"));
        String tap = System.getProperty("start.tap", "");
        boolean tapped = tap.isEmpty();
        for (int step = 0; intent != null && step <= follow; step++) {
            Activity activity = open(intent);
            if (!tapped) {
                // the tap goes to the first screen on the way that holds the view
                View view = activity.findViewById(app.getResources().getIdentifier(tap, "id", app.getPackageName()));
                if (view != null) {
                    view.performClick();
                    idle();
                    tapped = true;
                }
            }
            save(activity, new File(out, step + "-" + activity.getClass().getSimpleName() + ".png"));
            ShadowActivity shadow = shadowOf(activity);
            Intent next = shadow.getNextStartedActivity();
            intent = next != null && next.getComponent() != null ? next : null;
        }
        if (!tapped) throw new IllegalArgumentException("no screen on the way holds a view with id " + tap);
    }

    @SuppressWarnings("unchecked")
    private static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        System.out.println("start: opened " + type.getName());
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    private static void save(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        int w = root.getWidth() > 0 ? root.getWidth() : 1080, h = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("start: saved " + file);
    }
}

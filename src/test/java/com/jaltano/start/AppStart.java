package com.jaltano.start;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.jaltano.StandInTest;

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
 * System properties: start.activity (a class name to open instead of the launcher, or "all": each
 * activity the manifest registers, one after another, with the extras its starters give it from
 * src/test/resources/start/*.properties, each left to the background before the next opens, listing those
 * that throw; start.only, a regular expression,
 * keeps those whose class name it finds),
 * start.extras (k=v;;k=v: a string, or k=@type value: @int, @long, @boolean, @double, or a class
 * name, generics allowed, with the value in JSON, handed on as Parcelable or Serializable, or @bundle
 * with a JSON object of extras in these forms),
 * start.login (identity:password: logs in to the stand-in first, as the login screen does),
 * start.tap (a view id name to click on the first screen that holds it, before its picture),
 * start.follow (how many started activities to follow, default 3).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends StandInTest {

    @Test
    public void start() throws Exception {
        Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // the user grants the storage permission the launcher asks for
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File out = new File(System.getProperty("start.out", "target/start"));
        out.mkdirs();
        String login = System.getProperty("start.login", "");
        if (!login.isEmpty()) login(login);
        String name = System.getProperty("start.activity", "");
        if (name.equals("all")) {
            openAll(app, out);
            return;
        }
        Intent intent;
        if (name.isEmpty()) {
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        } else {
            intent = new Intent().setComponent(new ComponentName(app, name));
        }
        putExtras(intent, System.getProperty("start.extras", ""));
        int follow = Integer.parseInt(System.getProperty("start.follow", "3"));
        String tap = System.getProperty("start.tap", "");
        boolean tapped = tap.isEmpty();
        for (int step = 0; intent != null && step <= follow; step++) {
            Activity activity = open(intent).get();
            if (!tapped) {
                // the tap goes to the first screen on the way that holds the view
                View view = activity.findViewById(app.getResources().getIdentifier(tap, "id", app.getPackageName()));
                if (view != null) {
                    tap(view);
                    settle();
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

    /** Logs in as LoginActivity does once the server has answered. */
    private static void login(String identityAndPassword) {
        int colon = identityAndPassword.indexOf(':');
        logIn(identityAndPassword.substring(0, colon), identityAndPassword.substring(colon + 1));
        System.out.println("start: logged in as " + identityAndPassword.substring(0, colon));
    }

    public static void putExtras(Intent intent, String extras) {
        for (String kv : extras.split(";;")) {
            int eq = kv.indexOf('=');
            if (eq <= 0) continue;
            String key = kv.substring(0, eq).trim(), value = kv.substring(eq + 1).trim();
            if (!value.startsWith("@")) {
                intent.putExtra(key, value);
                continue;
            }
            int space = value.indexOf(' ');
            String type = value.substring(1, space);
            String json = value.substring(space + 1);
            switch (type) {
                case "int": intent.putExtra(key, Integer.parseInt(json)); break;
                case "long": intent.putExtra(key, Long.parseLong(json)); break;
                case "boolean": intent.putExtra(key, Boolean.parseBoolean(json)); break;
                case "double": intent.putExtra(key, Double.parseDouble(json)); break;
                case "bundle": {
                    // a JSON object whose members are extras in these same forms
                    Intent inner = new Intent();
                    for (java.util.Map.Entry<String, com.google.gson.JsonElement> member
                            : com.google.gson.JsonParser.parseString(json).getAsJsonObject().entrySet()) {
                        putExtras(inner, member.getKey() + "=" + member.getValue().getAsString());
                    }
                    intent.putExtra(key, inner.getExtras());
                    break;
                }
                default:
                    Object object = new com.google.gson.Gson().fromJson(json, typeOf(type));
                    if (object instanceof android.os.Parcelable) intent.putExtra(key, (android.os.Parcelable) object);
                    else intent.putExtra(key, (java.io.Serializable) object);
            }
        }
    }

    /** A class name, or a generic one such as java.util.ArrayList<com.jaltano.model.Asset>. */
    private static java.lang.reflect.Type typeOf(String name) {
        int lt = name.indexOf('<');
        try {
            if (lt < 0) return Class.forName(name);
            String[] args = name.substring(lt + 1, name.length() - 1).split(",");
            java.lang.reflect.Type[] types = new java.lang.reflect.Type[args.length];
            for (int i = 0; i < args.length; i++) types[i] = typeOf(args[i].trim());
            return com.google.gson.reflect.TypeToken.getParameterized(Class.forName(name.substring(0, lt)), types).getType();
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The extras each activity's starters give it, for the "all" run. */
    public static java.util.Properties startExtras() throws Exception {
        java.util.Properties extras = new java.util.Properties();
        File[] files = new File("src/test/resources/start").listFiles((dir, n) -> n.endsWith(".properties"));
        if (files != null) {
            for (File file : files) {
                try (java.io.Reader reader = new java.io.InputStreamReader(new java.io.FileInputStream(file),
                        java.nio.charset.StandardCharsets.UTF_8)) {
                    extras.load(reader);
                }
            }
        }
        return extras;
    }

    private static void openAll(Application app, File out) throws Exception {
        StringBuilder failed = new StringBuilder();
        java.util.Properties extras = startExtras();
        java.util.regex.Pattern only = java.util.regex.Pattern.compile(System.getProperty("start.only", ""));
        for (android.content.pm.ActivityInfo info : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_ACTIVITIES).activities) {
            if (!only.matcher(info.name).find()) continue;
            try {
                Intent intent = new Intent().setComponent(new ComponentName(app, info.name));
                putExtras(intent, extras.getProperty(info.name, ""));
                ActivityController<? extends Activity> controller = open(intent);
                save(controller.get(), new File(out, controller.get().getClass().getSimpleName() + ".png"));
                // the user leaves it: the app goes to the background, and the next screen is a return to the
                // foreground, when the app reloads what it keeps (the transfer accounts the selectors read)
                controller.pause().stop();
                settle();
            } catch (Throwable e) {
                Throwable cause = e;
                while (cause.getCause() != null) cause = cause.getCause();
                failed.append(info.name).append(": ").append(cause).append('\n');
                e.printStackTrace();
            }
        }
        if (failed.length() > 0) throw new AssertionError("activities that throw on opening:\n" + failed);
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        settle();
        System.out.println("start: opened " + type.getName());
        return controller;
    }

    /** Runs the main looper for 5 s of its time, longer than idle(): the launcher goes on after its splash. */
    private static void settle() {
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

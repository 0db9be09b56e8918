package com.talvovo.devotion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/**
 * Starts the app the way its host would, under Robolectric: the manifest's launcher activity (or
 * the one named by -Dstart.activity=CLASS, or the intent given as -Dstart.intent=URI in
 * Intent.toUri form, e.g. "#Intent;component=com.talvovo.devotion/.ui.activities.MainActivity;i.page=0;end"),
 * then every activity it starts in turn, letting the main looper and background tasks settle in
 * between. It prints the activity it ends on and the texts it shows and writes a PNG of its window
 * to -Dstart.png (default target/start-app.png).
 * <p>
 * Run: mvn -B -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.talvovo.devotion.StartApp
 * (its name keeps it out of the test pattern of a normal "mvn test").
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // As on a device, a spinner reports its selection when laid out, not inside setSelection.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        Result result = new JUnitCore().run(Request.method(StartApp.class, "start"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Intent intent = firstIntent();
        ActivityController<? extends Activity> current = launch(intent);
        for (int quiet = 0; quiet < 20; ) {
            settle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) {
                quiet++;
                continue;
            }
            quiet = 0;
            Class<? extends Activity> target = activityClass(next);
            if (target == null) {
                System.out.println("Started (no activity of the app takes it): " + next);
                continue;
            }
            ActivityController<? extends Activity> previous = current;
            current = launch(next);
            if (previous.get().isFinishing()) {
                previous.pause().stop().destroy();
            } else {
                previous.pause().stop();
            }
        }
        Activity activity = current.get();
        System.out.println("Activity: " + activity.getClass().getName());
        System.out.println("Texts:");
        printTexts(activity.getWindow().getDecorView());
        File png = new File(System.getProperty("start.png", "target/start-app.png"));
        writeScreenshot(activity.getWindow().getDecorView(), png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static Intent firstIntent() throws Exception {
        String uri = System.getProperty("start.intent");
        if (uri != null && !uri.isEmpty()) {
            return Intent.parseUri(uri, 0);
        }
        String name = System.getProperty("start.activity");
        if (name != null && !name.isEmpty()) {
            return new Intent().setClassName(RuntimeEnvironment.getApplication(), name);
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("The manifest names no launcher activity");
        }
        return launcher.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        if (name == null) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            if (info == null) return null;
            name = info.activityInfo.name;
        }
        return (Class<? extends Activity>) Class.forName(name);
    }

    private static ActivityController<? extends Activity> launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = activityClass(intent);
        System.out.println("Starting " + cls.getName() + " with " + intent);
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /**
     * Runs what is due on the main looper, moving its clock on a little so posted and delayed work
     * runs, and gives background threads (AsyncTask, OkHttp) time to post their results.
     */
    private static void settle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Texts of the views that are on screen (a pager's neighbouring pages are not).
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && view.getGlobalVisibleRect(new Rect())) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                System.out.println("  " + text.toString().trim().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static void writeScreenshot(View decor, File png) throws Exception {
        int width = decor.getWidth() > 0 ? decor.getWidth() : 720;
        int height = decor.getHeight() > 0 ? decor.getHeight() : 1280;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        if (png.getParentFile() != null) png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

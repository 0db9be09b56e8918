/*
 * Shared setup for main-screen tests. installBible copies the bundled Bible into place, and
 * runTasksInline and idle make AsyncTask work and posted main-thread work run when the test asks.
 * networkOn reports a Wi-Fi connection, and startMain launches MainActivity through its own start
 * method. rowWithText and textOf then read what the laid-out screen shows.
 */
package com.talvovo.devotion;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talvovo.devotion.data.reader.BookMeta;
import com.talvovo.devotion.ui.activities.MainActivity;
import com.talvovo.devotion.util.AssetUtils;
import com.talvovo.devotion.util.BookPaths;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * What the main screen's tests share: the Bible installed as the splash screen installs it, the
 * main screen started through MainActivity.start, and AsyncTasks run in step with the main looper.
 */
public final class MainTestHost {

    private MainTestHost() {
    }

    public static void installBible() throws Exception {
        BookMeta kjv = BookMeta.getKJV();
        String filename = BookPaths.getBookRelativePath(kjv);
        // The asset bibles/<relative path> is written under that file name into the folder
        // BookPaths gives for the book type.
        AssetUtils.copyAssetToFile("bibles/" + filename, BookPaths.getBookTypeDir(kjv).getAbsolutePath(), filename);
    }

    public static void runTasksInline() {
        // doInBackground then runs on the calling thread at execute time, while its result is
        // still posted to the paused main looper and waits for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    public static void networkOn() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Attaches Wi-Fi capabilities to the network the shadow reports as active, so code
        // checking the active network's capabilities sees a Wi-Fi transport.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Starts the main screen on a page the way SplashActivity and the widget do. */
    public static ActivityController<MainActivity> startMain(int page) {
        MainActivity.start(RuntimeEnvironment.getApplication(), page);
        // Under Robolectric the start is only recorded; building the activity from that intent
        // keeps the extras the real launch would carry.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Lets work posted during create and resume, such as task results, finish before the test
        // looks.
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays the list out and returns its row that shows the text. */
    public static View rowWithText(RecyclerView list, String text) {
        // A fixed 720 by 4000 px layout binds only the rows that fit; rows beyond that are never
        // children, and null is returned for them.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (hasText(list.getChildAt(i), text)) return list.getChildAt(i);
        }
        return null;
    }

    /** All texts the view shows, one per line. */
    public static String textOf(View view) {
        StringBuilder sb = new StringBuilder();
        // Depth first; a TextView with empty text still adds an empty line.
        if (view instanceof TextView) sb.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(textOf(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    private static boolean hasText(View view, String text) {
        // Exact match of the whole text by characters only, so spans are ignored and a substring
        // does not count.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}

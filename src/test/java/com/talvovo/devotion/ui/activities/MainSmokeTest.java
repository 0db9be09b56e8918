package com.talvovo.devotion.ui.activities;

import android.content.Intent;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainSmokeTest {
    @Test
    public void startsOnToday() {
        MainActivity.start(RuntimeEnvironment.getApplication(), 0);
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, i).setup();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("started: " + shadowOf(c.get()).getNextStartedActivity());
        System.out.println("page: " + ((androidx.viewpager.widget.ViewPager) c.get().findViewById(com.talvovo.devotion.R.id.view_pager)).getCurrentItem());
    }
}

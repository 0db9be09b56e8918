package com.talvovo.devotion.database;

import static org.robolectric.Shadows.shadowOf;
import android.os.Looper;
import com.google.firebase.storage.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataScratchTest {
    @Test
    public void dump() throws Exception {
        System.out.println(com.talvovo.devotion.App.getInstance());
        UploadTask t = FirebaseStorage.getInstance().getReference().child("fonts/en/a.ttf").putBytes(new byte[]{1,2,3});
        final long[] n = {0};
        t.addOnSuccessListener(s -> n[0] = s.getTotalByteCount());
        while (!t.isComplete()) Thread.sleep(10);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("uploaded " + n[0] + " " + t.isSuccessful() + " " + t.getException());
    }
}

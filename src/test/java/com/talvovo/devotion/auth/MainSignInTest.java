/*
 * Runs the sign-in path from the bookmarks page under Robolectric. The test seeds a remote
 * bookmark and a user mode in FirebaseDatabase, starts MainActivity on its bookmarks page, fires
 * the pull-to-refresh listener while signed out and checks that SignInHubActivity was requested.
 * It then hands a GoogleSignInAccount built from JSON back as that request's result; after the
 * looper idles, App must hold the signed-in uid and mode, the remote bookmark must show in the
 * list, and refreshing must have stopped.
 */
package com.talvovo.devotion.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.firebase.database.FirebaseDatabase;
import com.talvovo.devotion.App;
import com.talvovo.devotion.MainTestHost;
import com.talvovo.devotion.R;
import com.talvovo.devotion.data.reader.BookMeta;
import com.talvovo.devotion.data.reader.BookmarkUser;
import com.talvovo.devotion.ui.activities.MainActivity;
import com.talvovo.devotion.ui.fragments.BookmarksFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Sign-in from the bookmarks page: the Google sign-in screen can't run here, so the test hands the
 * main screen the result that screen returns, and the app takes it from there.
 */
@RunWith(RobolectricTestRunner.class)
public class MainSignInTest {

    /**
     * Builds a three-part token shaped as header.payload.signature: header and payload are
     * base64url without padding, joined by dots, with a fixed last part; only the sub and email
     * claims are filled, from the arguments.
     */
    private static String idToken(String uid, String email) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String payload = "{\"sub\":\"" + uid + "\",\"email\":\"" + email + "\"}";
        return b64.encodeToString("{\"alg\":\"RS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".c2ln";
    }

    @Test
    public void aDeliveredSignInResultSignsInAndSyncsTheBookmarks() throws Exception {
        // The remote data is written and flushed by MainTestHost.idle before MainActivity starts,
        // so the sync after sign-in can find it.
        MainTestHost.runTasksInline();
        MainTestHost.installBible();
        App.setBooks(BookMeta.getDefaultBooks());
        MainTestHost.networkOn();
        BookmarkUser remote = new BookmarkUser("JHN", 43, "John", 3, 16, "For God so loved the world");
        remote.updateTime();
        // The remote id r1 and uid uid-7 match the path the bookmark is written to below.
        remote.remoteId = "r1";
        remote.uid = "uid-7";
        remote.synced();
        FirebaseDatabase.getInstance().getReference("bookmarks").child("uid-7").child("r1").setValue(remote);
        FirebaseDatabase.getInstance().getReference("users").child("uid-7").child("mode").setValue(2);
        MainTestHost.idle();

        // Finds the bookmarks page among the attached fragments; if none is attached page stays
        // null and the next line throws.
        MainActivity main = MainTestHost.startMain(1).get();
        BookmarksFragment page = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof BookmarksFragment) page = (BookmarksFragment) f;
        }
        SwipeRefreshLayout refresh = page.getView().findViewById(R.id.swipe_refresh_layout);
        RecyclerView list = page.getView().findViewById(android.R.id.list);
        // Signed out, the remote bookmark is not listed.
        assertEquals(null, MainTestHost.rowWithText(list, remote.getTitle()));

        // pull to refresh while signed out asks for the Google sign-in screen
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // The refresh listener is private in SwipeRefreshLayout, so it is read by reflection as
        // mListener and called directly, as a swipe would.
        listener.setAccessible(true);
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        ShadowActivity.IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SignInHubActivity.class.getName(), signIn.intent.getComponent().getClassName());

        // The account JSON carries the token from idToken for uid-7 and an expiry one hour past
        // now, in seconds.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"1007\",\"tokenId\":\""
                + idToken("uid-7", "reader@example.com") + "\",\"email\":\"reader@example.com\","
                + "\"expirationTime\":\"" + (System.currentTimeMillis() / 1000 + 3600) + "\","
                + "\"grantedScopes\":[\"email\",\"profile\"],\"obfuscatedIdentifier\":\"o7\"}");
        // Delivers RESULT_OK to the very request the refresh started, with the account under the
        // googleSignInAccount extra.
        shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", account));
        MainTestHost.idle();

        // The uid becomes the selection code and the mode 2 written under users/uid-7/mode becomes
        // the selection id.
        assertEquals("uid-7", App.getSelectionCode());
        assertEquals(2, App.getSelectionId());
        assertNotNull(MainTestHost.rowWithText(list, remote.getTitle()));
        assertFalse(refresh.isRefreshing());
    }
}

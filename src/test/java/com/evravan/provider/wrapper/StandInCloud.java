package com.evravan.provider.wrapper;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.evravan.cloud.standin.CloudStandInProvider;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Shared fixture: registers the cloud stand-in and puts the run's rows into it. */
public final class StandInCloud {

    private StandInCloud() {
    }

    public static Context start() {
        Robolectric.setupContentProvider(CloudStandInProvider.class, CloudStandInProvider.AUTHORITY);
        return RuntimeEnvironment.getApplication();
    }

    /** Inserts one row into the path from column, value pairs (the columns' types apply); returns its id. */
    public static long insert(String path, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], pairs[i + 1] == null ? null : String.valueOf(pairs[i + 1]));
        }
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(Uri.parse(Wrapper.CLOUD_PROVIDER + "/" + path), values);
        return Long.parseLong(uri.getLastPathSegment());
    }

    /** Adds a user, opens its session and marks it logged on, as the box does at sign-in. */
    public static int logOn(String username, String first, String last, int globalState) {
        Context context = RuntimeEnvironment.getApplication();
        int uid = UsersWrapper.addUser(context, username, first, last, "secret");
        UsersWrapper.logOnUser(context, uid, UsersWrapper.USER_ACCOUNT_TYPE_COMIGO, "secret", globalState, false);
        return uid;
    }

    /** Runs the main looper (and the time it is asked to wait) until the condition holds. */
    public static void settle(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("condition not reached");
        }
    }
}

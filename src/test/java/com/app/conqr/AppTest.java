/*
 * Base class for the Robolectric tests of the app's screens. Before each test it registers
 * Picasso's provider, places the public folders inside external storage and empties FileProvider's
 * static folder cache. The tests then seed state through signIn, put or upload, start and click
 * activities, and read results back from the database, the prefs, views, toasts and started
 * intents. Each helper that starts asynchronous work runs the main looper before its result is
 * used. Gallery and installCamera register a media-store provider and a camera activity for the
 * screens that pick or take pictures.
 */
package com.app.conqr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.gson.Gson;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import app.model.UserAccount;

/**
 * What the jobs' tests share: the host's part (providers a device would create), a signed-in user as
 * the sign-in screens leave one, and short ways to run the main looper and read the database.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Context context;

    @Before
    public void setUpHost() throws ReflectiveOperationException {
        context = RuntimeEnvironment.getApplication();
        // Registered under Picasso's provider authority, because Picasso takes its context from
        // this provider when screens load images.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.app.conqr.com.squareup.picasso");
        // On a device the public folders lie inside external storage, which the FileProviders share.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // FileProvider caches each authority's folders statically; a device process starts with
        // none, and so does each test here (its folders are new).
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // Reflection is needed because sCache is private; setAccessible lets get(null) read the
        // static map.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /**
     * Makes an e-mail account, its users/<uid> record and the cached "currentUser" that every sign-in
     * route leaves behind, and returns it with its userId.
     */
    protected UserAccount signIn(String email, String username, String phone) {
        // Every account uses the same password. The new account becomes the current user, which is
        // why getUid works after idle.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret123");
        idle();
        UserAccount user = new UserAccount(username, email);
        user.phone = phone;
        user.userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        put("users/" + user.userId + "/username", username);
        put("users/" + user.userId + "/email", email);
        // A null phone writes null, which leaves the Realtime Database path empty, so read returns
        // null for it.
        put("users/" + user.userId + "/phone", phone);
        // commit writes synchronously, so the next activity started already finds the cached user.
        prefs().edit()
                .putString("currentUser", new Gson().toJson(user)).commit();
        return user;
    }

    protected static <T extends Activity> T start(Class<T> activity, Intent intent) {
        // setup runs create, start, postCreate, resume and visible, and idle then runs whatever
        // those steps posted.
        T started = Robolectric.buildActivity(activity, intent).setup().get();
        idle();
        return started;
    }

    protected Intent intent(Class<? extends Activity> activity) {
        return new Intent(context, activity);
    }

    /** Runs what is due on the main looper. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the given time pass on the main looper (animations, delayed posts, Picasso). */
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static void put(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
    }

    /** The value stored at path (null, a String, Long, Boolean or Map), read as the app reads it. */
    protected static Object read(String path) {
        // A one-slot array lets the anonymous listener store the value that the method returns
        // after idle.
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // The value is taken only after idle. A value not delivered by then comes back as null,
        // the same as an empty path.
        idle();
        return value[0];
    }

    /** The prefs where sign-in caches the user and a group's member count. */
    protected SharedPreferences prefs() {
        return context.getSharedPreferences("currentUserInfo", Context.MODE_PRIVATE);
    }

    /** The user that sign-in cached in the "currentUserInfo" prefs. */
    protected UserAccount cachedUser() {
        // If "currentUser" is absent, fromJson gets null and returns null. After logout or
        // deletion the key holds the string "null", which also parses to null.
        return new Gson().fromJson(prefs().getString("currentUser", null), UserAccount.class);
    }

    /** Stores the bytes as a Storage object and returns its download URL. */
    protected static String upload(String path, byte[] bytes) {
        FirebaseStorage.getInstance().getReference(path).putBytes(bytes);
        idle();
        // getResult is read right after idle, so the upload and the URL lookup must have finished
        // by then, or getResult throws.
        return FirebaseStorage.getInstance().getReference(path).getDownloadUrl().getResult().toString();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static Intent nextStarted(Activity activity) {
        // Removes the intent it returns from the queue and returns null once none are left.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The host's media store: a gallery pick (any content://media Uri) is the given file. */
    protected static void galleryHolds(File picture) {
        // The static field is shared by every Gallery instance, so the latest call decides the
        // file that every query returns.
        Gallery.picture = picture;
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
    }

    public static class Gallery extends ContentProvider {
        static File picture;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA,
                    OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            // Every query returns this one row, whatever the Uri or projection: the file's path,
            // its name and its size in bytes.
            cursor.addRow(new Object[]{picture.getPath(), picture.getName(), picture.length()});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        /**
         * Every Uri is reported as a PNG image.
         */
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The host's camera app, which the screens look for before they take a picture. */
    protected void installCamera() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        camera.activityInfo.applicationInfo = new ApplicationInfo();
        // Only makes ACTION_IMAGE_CAPTURE resolve to an activity, so screens that check for a
        // camera app before taking a picture go ahead.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // performClick runs the click listener at once, and idle then runs whatever that listener
        // posted.
        view.performClick();
        idle();
    }
}

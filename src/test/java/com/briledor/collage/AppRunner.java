package com.briledor.collage;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.android.providers.media.MediaProvider;
import com.melbera.camera.R;

import imagesearch.ImageSearchServer;

import butterknife.internal.DebouncingOnClickListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import storeserver.StoreServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's runner: it plays the host's part only. It starts the store server's stand-in
 * on a free loopback port and points the app's store address at it, starts the launcher activity of the
 * manifest under Robolectric, lets each screen run for a while, saves a picture of it under
 * target/screens/ (as it starts and once it has settled), prints its name and follows the activity it starts.
 * It registers the stand-in media provider, which serves the placeholder pictures of stubs/media, and
 * starts the stand-in picture search server (the editor's background search). Where a
 * screen starts nothing by itself, it taps the views named in -Dtaps (view id names, comma-separated) in
 * turn, as a user would, and saves the screen after each tap.
 * Run: mvn -q test -Dtest=AppRunner, or mvn -q test -Dtest=AppRunner -Dtaps=lly_gallery for the gallery
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {
    private static final int MAX_SCREENS = 8;

    @Test
    public void start() throws Exception {
        registerMediaProvider();
        StoreServer store = StoreFixture.serve();
        ImageSearchServer search = ImageSearchServer.start(RuntimeEnvironment.getApplication().getString(R.string.search_server_url));
        try {
            run(launcherIntent());
        } finally {
            store.stop();
            search.stop();
        }
    }

    private void run(Intent intent) throws Exception {
        String[] taps = System.getProperty("taps", "").split(",");
        int tapped = 0;
        for (int i = 0; i < MAX_SCREENS && intent != null; i++) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            String name = (i + 1) + "-" + cls.getSimpleName();
            System.out.println("screen " + (i + 1) + ": " + cls.getName());
            settle(100);
            save(activity, name + "-start");
            settle(3000);
            save(activity, name);
            intent = nextStarted(activity);
            while (intent == null && tapped < taps.length) {
                String tap = taps[tapped++].trim();
                int id = activity.getResources().getIdentifier(tap, "id", activity.getPackageName());
                View view = id != 0 ? activity.findViewById(id) : null;
                if (view == null) {
                    break;
                }
                System.out.println("  tap " + tap);
                view.performClick();
                settle(1500);
                save(activity, name + "-" + tap);
                intent = nextStarted(activity);
            }
        }
    }

    private static Intent nextStarted(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null) {
            System.out.println("  started outside the app: " + intent);
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return intent;
    }

    /** The host's media provider: the stand-in serving the pictures of stubs/media. */
    static MediaProvider registerMediaProvider() {
        return Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    /**
     * ButterKnife drops a click while its static debounce flag is off; the runnable that turns it on
     * again is posted to the main looper, which Robolectric clears when a test ends. A test that
     * clicks bound views starts with the flag on, as a new process has it.
     */
    public static void enableBoundClicks() throws Exception {
        Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.set(null, true);
    }

    /** The MAIN/LAUNCHER activity the manifest declares. */
    public static Intent launcherIntent() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        ResolveInfo info = found.get(0);
        return main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }

    /** Runs the main looper for the given time while background threads do their part. */
    public static void settle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static File save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bm = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bm));
        File dir = new File("target/screens");
        dir.mkdirs();
        File out = new File(dir, name + ".png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return out;
    }
}

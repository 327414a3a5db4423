package com.briledor.collage;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.melbera.camera.cache.CachePaths;
import com.melbera.camera.download.VideoDownloadManager;
import com.melbera.camera.store.activity.ReturnTargetRegistry;
import com.melbera.camera.store.adflow.StoreDownloader;
import com.melbera.camera.store.download.DownloadManager;
import com.melbera.camera.store.module.StoreModuleManager;
import com.melbera.camera.store.module.StoreOnlineBean;
import com.melbera.camera.ui.entrance.EntranceActivity;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import storeserver.StoreServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the store tests share: a fresh process's store (no module list, no listeners, no Glide),
 * the store server's stand-in with its data set, the home screen as the launcher opens it, and
 * the names a grid shows.
 */
public final class StoreFixture {

    private StoreFixture() {
    }

    /** The app's singletons as a new process has them: Robolectric keeps statics between tests. */
    public static void reset() throws Exception {
        for (Class<?> singleton : new Class<?>[]{StoreModuleManager.class, DownloadManager.class, StoreDownloader.class, VideoDownloadManager.class, ReturnTargetRegistry.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Glide.tearDown();
        AppRunner.enableBoundClicks();
    }

    /**
     * The host's part of FileDownloader, which Robolectric lacks: its download service, bound in this
     * process, and free space on the disk of the app's video cache.
     */
    public static void hostFileDownloader() {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, FileDownloadService.SeparateProcessService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(),
                Robolectric.setupService(FileDownloadService.SeparateProcessService.class).onBind(bind));
        ShadowStatFs.registerStats(CachePaths.VIDEO_DIR, 1000, 1000, 1000);
    }

    /** Runs the main looper, while background threads do their part, until done holds (at most 10 s). */
    public static void settleUntil(BooleanSupplier done) throws InterruptedException {
        settleUntil(10_000, done);
    }

    /** As settleUntil(done), waiting at most the given time, in steps of 100 ms. */
    public static void settleUntil(int millis, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < millis / 100 && !done.getAsBoolean(); i++) {
            AppRunner.settle(100);
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("still waiting after " + millis / 1000 + " s");
        }
    }

    /** A copy of the served item with one field set otherwise (lockMain, downloadOnGP, versioncode...). */
    public static StoreOnlineBean with(StoreOnlineBean bean, String field, Object value) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(bean);
        StoreOnlineBean copy = (StoreOnlineBean) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        Field f = StoreOnlineBean.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(copy, value);
        return copy;
    }

    /** The served item named name (from the feed, else the categories). */
    public static StoreOnlineBean item(String name) {
        for (StoreOnlineBean module : StoreModuleManager.getInstance().getModules()) {
            StoreOnlineBean found = find(module, name);
            if (found != null) {
                return found;
            }
        }
        throw new AssertionError("no item " + name);
    }

    private static StoreOnlineBean find(StoreOnlineBean module, String name) {
        if (module.getType() == StoreOnlineBean.TYPE_ITEM && name.equals(module.getName())) {
            return module;
        }
        for (StoreOnlineBean child : module.getChildModules()) {
            StoreOnlineBean found = find(child, name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Serves the shipped data set on a free loopback port and points the store address at it. */
    public static StoreServer serve() throws Exception {
        reset();
        StoreServer server = StoreServer.start(new File(StoreServer.DATA_DIR), 0);
        StoreModuleManager.setServerUrl(server.getUrl());
        return server;
    }

    /** A change to the data set's module list (the JSON object of store/modules.json). */
    public interface ModulesEdit {
        void apply(JSONObject list) throws Exception;
    }

    /**
     * Serves the data set's module list changed by edit (its images left out) on a free loopback
     * port and points the store address at it.
     */
    public static StoreServer serveModules(ModulesEdit edit) throws Exception {
        reset();
        File root = Files.createTempDirectory("store").toFile();
        Path list = new File(root, "store/modules.json").toPath();
        Files.createDirectories(list.getParent());
        JSONObject json = new JSONObject(new String(Files.readAllBytes(
                new File(StoreServer.DATA_DIR, "store/modules.json").toPath()), StandardCharsets.UTF_8));
        edit.apply(json);
        Files.write(list, json.toString().getBytes(StandardCharsets.UTF_8));
        StoreServer server = StoreServer.start(root, 0);
        StoreModuleManager.setServerUrl(server.getUrl());
        return server;
    }

    /**
     * A test's store server as a rule: the test starts it (serve, or keep for one it started itself)
     * where it did; after the test and its own @After methods the rule stops it and forgets the store address.
     */
    public static final class Served extends ExternalResource {
        private StoreServer server;

        /** Serves the shipped data set (StoreFixture.serve) until the test ends. */
        public StoreServer serve() throws Exception {
            return keep(StoreFixture.serve());
        }

        /** Serves the changed module list (StoreFixture.serveModules) until the test ends. */
        public StoreServer serveModules(ModulesEdit edit) throws Exception {
            return keep(StoreFixture.serveModules(edit));
        }

        /** Stops the given server when the test ends. */
        public StoreServer keep(StoreServer started) {
            server = started;
            return started;
        }

        @Override
        protected void after() {
            if (server != null) {
                server.stop();
            }
            StoreModuleManager.setServerUrl(null);
        }
    }

    /** The home screen the launcher opens (through the splash), once its splash has run. */
    public static EntranceActivity startHome() throws Exception {
        Intent launch = AppRunner.launcherIntent();
        Activity splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        Intent home = shadowOf(splash).getNextStartedActivity();
        EntranceActivity activity = Robolectric.buildActivity(EntranceActivity.class, home).setup().get();
        AppRunner.settle(3000);
        return activity;
    }

    /** The first fragment of the given type among the activity's fragments. */
    public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The next activity of the app the activity started (the permission dialog and the like left out). */
    public static Intent nextStarted(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null) {
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return intent;
    }

    /** The texts of the given TextView in the list's laid-out items, in adapter order. */
    public static List<String> texts(RecyclerView list, int textViewId) {
        TreeMap<Integer, String> byPosition = new TreeMap<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            View text = child.findViewById(textViewId);
            if (text instanceof TextView) {
                byPosition.put(list.getChildAdapterPosition(child), ((TextView) text).getText().toString());
            }
        }
        return new ArrayList<>(byPosition.values());
    }
}

package com.briledor.collage;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.resource.gif.GifBitmapProvider;
import com.madgag.gif.fmsware.AnimatedGifEncoder;
import com.melbera.camera.R;
import com.melbera.camera.image.emoji.EmojiManager;
import com.melbera.camera.model.EmojiBean;
import com.melbera.camera.model.BitmapBean;
import com.melbera.camera.preference.AppPrefs;
import com.melbera.camera.preference.PrefStore;
import com.melbera.camera.ui.collage.CollageActivity;
import com.melbera.camera.ui.collage.CollageVideoView;
import com.melbera.camera.ui.collage.MagazineChildRectfView;
import com.melbera.camera.ui.collage.freestyle.FreeStyleContainerView;
import com.melbera.camera.ui.gallery.GalleryActivity;
import com.melbera.camera.ui.share.ShareActivity;
import com.melbera.camera.ui.stash.container.ContainerView;
import com.melbera.camera.util.MediaInfoUtil;
import com.melbera.camera.widget.gif.GifFrameCache;
import com.ox.media.VideoFrames;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Arrays;
import java.util.List;

import static com.briledor.collage.ScreenPixels.pixel;
import static com.briledor.collage.ScreenPixels.screen;
import static com.briledor.collage.ScreenPixels.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Animated collages: GIFs picked in the gallery (written with the served animated-gif-lib into the
 * stand-in media provider's camera folder) and MP4 videos (written with the served jcodec) in the
 * grid editor, saved to video, and the share screen's video to GIF. The save folder is the camera
 * folder of the media provider (Robolectric keeps the public DCIM folder outside the external
 * storage folder the provider serves, which a device does not).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowMediaScanner.class)
public class AnimatedCollageTest {
    private static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF, YELLOW = 0xFFFFFF00,
            CYAN = 0xFF00FFFF, MAGENTA = 0xFFFF00FF;

    private File camera;
    private String saveFolder;

    @Before
    public void setUp() throws Exception {
        // no store module list from an earlier test: with a template for the picture count the
        // editor would open on its magazine tab
        StoreFixture.reset();
        AppRunner.registerMediaProvider();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        // the preferences outlive the test in this process: the folder is put back after it
        saveFolder = AppPrefs.getPhotoSaveLocation();
        AppPrefs.setPhotoSaveLocation(camera.getPath());
        // the host disk has room
        ShadowStatFs.registerStats("/", 100000, 50000, 50000);
        // red, green, blue a tenth of a second each; yellow, cyan 0.15 s each
        writeGif(new File(camera, "IMG_07.gif"), 100, RED, GREEN, BLUE);
        writeGif(new File(camera, "IMG_08.gif"), 150, YELLOW, CYAN);
    }

    @After
    public void tearDown() {
        AppPrefs.setPhotoSaveLocation(saveFolder);
        // ButterKnife's buttons take one tap until the main looper runs (a static switch)
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void twoGifsPickedInTheGalleryAnimateInTheGridAndOnTheFreestyleCanvas() throws Exception {
        CollageActivity editor = pickInGallery("IMG_07.gif", "IMG_08.gif");
        List<View> cells = cells(editor);
        assertEquals(2, cells.size());
        assertTrue(((MagazineChildRectfView) cells.get(0)).hasGifPlayer());
        Bitmap before = screen(editor, "animated-grid-1");
        idle(100);
        Bitmap after = screen(editor, "animated-grid-2");
        assertFalse(before.sameAs(after));
        // the first GIF goes from one of its colours to the next
        int first = pixel(before, cells.get(0), 0.5f, 0.5f), next = pixel(after, cells.get(0), 0.5f, 0.5f);
        assertTrue(first != next && isOneOf(first, RED, GREEN, BLUE) && isOneOf(next, RED, GREEN, BLUE));

        editor.findViewById(R.id.menu_background_layout).performClick();
        AppRunner.settle(600);
        View canvas = editor.findViewById(R.id.free_style_layout);
        assertEquals(View.VISIBLE, canvas.getVisibility());
        assertTrue(((FreeStyleContainerView) canvas).hasGifBean());
        before = screen(editor, "animated-freestyle-1");
        idle(100);
        assertFalse(before.sameAs(screen(editor, "animated-freestyle-2")));
    }

    @Test
    public void videosPlayInTheirCellsAllAtOnceOrInTurnAndMute() throws Exception {
        // 0.6 s of red, green, blue; 0.8 s of yellow, cyan, magenta, cyan
        CollageActivity editor = openEditor(video("one.mp4", RED, GREEN, BLUE), video("two.mp4", YELLOW, CYAN, MAGENTA, CYAN));
        List<View> cells = cells(editor);
        CollageVideoView one = (CollageVideoView) cells.get(0);
        CollageVideoView two = (CollageVideoView) cells.get(1);
        // both play at once: a fifth of a second on, both show their second colour
        restartAndWait(editor, 300 + 250);
        Bitmap playing = screen(editor, "video-playall");
        assertColour(GREEN, pixel(playing, one, 0.5f, 0.5f));
        assertColour(CYAN, pixel(playing, two, 0.5f, 0.5f));

        // one after another: the second waits on its first frame until the first has ended
        editor.findViewById(R.id.video_mode_layout).performClick();
        assertEquals(editor.getString(R.string.collage_video_mode_inorder), GalleryTest.text(editor, R.id.video_mode_text));
        idle(300 + 250);
        Bitmap first = screen(editor, "video-inorder-first");
        assertColour(GREEN, pixel(first, one, 0.5f, 0.5f));
        assertColour(YELLOW, pixel(first, two, 0.5f, 0.5f));
        assertEquals(0, two.getPlayPosition());
        idle(600);
        Bitmap second = screen(editor, "video-inorder-second");
        assertColour(CYAN, pixel(second, two, 0.5f, 0.5f));
        assertTrue(two.getPlayPosition() > 0);

        // the sound button mutes every video, the cell menu's voice row one
        editor.findViewById(R.id.video_sound_layout).performClick();
        assertTrue(one.isMuted() && two.isMuted());
        tap(editor, one, 600);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.voice_off_layout).getVisibility());
        assertEquals("VOICE OFF", GalleryTest.text(editor, R.id.voice_off_text));
        editor.findViewById(R.id.voice_off_layout).performClick();
        assertFalse(one.isMuted());
        assertTrue(two.isMuted());
        assertEquals("VOICE ON", GalleryTest.text(editor, R.id.voice_off_text));
    }

    @Test
    public void savingAGifCollageAsksOnceThenWritesAVideoTheShareScreenOpens() throws Exception {
        CollageActivity editor = pickInGallery("IMG_07.gif", "IMG_08.gif");
        PrefStore.getGlobalStore().putBoolean2("HasSaveGif", false);
        editor.findViewById(R.id.save).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertEquals(editor.getString(R.string.check_gif_to_video_message), ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the export runs on a pool thread behind the saving cover
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.saving_video_anim_view).getVisibility());
        screen(editor, "animated-saving");
        Intent share = waitForShare(editor);
        assertEquals(4, share.getIntExtra("fromWhere", -1));
        File saved = new File(share.getStringExtra("path"));
        assertEquals(camera, saved.getParentFile());
        assertTrue(saved.getName().endsWith(".mp4"));
        // scanned: the share screen gets the media store uri of a video
        assertTrue(((Uri) share.getParcelableExtra("shareUri")).toString().startsWith("content://media/external/video/"));
        List<Integer> colours = colours(saved, 0.25f, 0.5f);
        assertTrue(colours.size() > 1);
        assertColour(RED, colours.get(0));
        assertTrue(near(colours, GREEN));
        assertTrue(near(colours, BLUE));

        ShareActivity screen = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.share_convert_to_gif_tv).getVisibility());

        // the second save goes straight to the export
        editor.findViewById(R.id.save).performClick();
        assertFalse(confirm.isShowing());
        assertNotNull(waitForShare(editor));
    }

    @Test
    public void aCollageWithAGifStickerSavedAgainShowsItsLatestEdit() throws Exception {
        // red top left, green top right; the GIF sticker in the middle
        Activity gallery = Robolectric.buildActivity(Activity.class).setup().get();
        CollageActivity.launchWithMainEntrance(gallery, new ArrayList<>(Collections.singletonList(
                ScreenPixels.png("quarters", ScreenPixels.quarters(RED, GREEN, BLUE, YELLOW)))), 106, "collage");
        ActivityController<CollageActivity> screen = Robolectric.buildActivity(CollageActivity.class,
                shadowOf(gallery).getNextStartedActivity()).setup();
        CollageActivity editor = settled(screen.get());
        ContainerView stickers = editor.findViewById(R.id.collage_container_view);
        stickers.addBean(new EmojiBean(EmojiManager.TYPE_STICKER, new File(camera, "IMG_08.gif").getPath(), 0, null));
        AppPrefs.markHasSaveGif();
        assertColour(RED, colours(saveVideo(editor), 0.1f, 0.1f).get(0));
        // back from the share screen, the picture mirrored: green at the top left
        screen.pause().stop().restart().start().resume();
        AppRunner.settle(600);
        View cell = cells(editor).get(0);
        tap(editor, new float[]{ScreenPixels.left(cell) + 20, ScreenPixels.top(cell) + 20}, 600);
        editor.findViewById(R.id.mirror_layout).performClick();
        AppRunner.settle(300);
        assertColour(GREEN, colours(saveVideo(editor), 0.1f, 0.1f).get(0));
    }

    @Test
    public void aFailedExportSaysSoAndTheCollagePlaysAgain() throws Exception {
        CollageActivity editor = openEditor(video("clip.mp4", YELLOW, CYAN, MAGENTA), bean(new File(camera, "IMG_07.gif"), 1));
        CollageVideoView clip = (CollageVideoView) cells(editor).get(0);
        // a file where the save folder should be: the composer cannot write the video there
        File blocker = new File(RuntimeEnvironment.getApplication().getFilesDir(), "blocker");
        assertTrue(blocker.createNewFile());
        AppPrefs.setPhotoSaveLocation(new File(blocker, "Camera").getPath());
        editor.findViewById(R.id.save).performClick();
        StoreFixture.settleUntil(30_000, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(editor.getString(R.string.save_video_fail_unkonwn_reason), ShadowToast.getTextOfLatestToast());
        AppRunner.settle(300);
        assertEquals(View.GONE, editor.findViewById(R.id.saving_video_anim_view).getVisibility());
        assertNull(nextShare(editor));
        // the save stopped the cells; they play again
        int position = clip.getPlayPosition();
        Bitmap before = screen(editor, "animated-after-failure");
        idle(100);
        assertFalse(before.sameAs(screen(editor, "animated-after-failure-2")));
        assertTrue(clip.getPlayPosition() != position);
    }

    @Test
    public void videoCollagesSaveByTheRouteTheirContentNeeds() throws Exception {
        // videos alone: the clips composed over the still collage, each filling its cell
        CollageActivity editor = openEditor(video("left.mp4", YELLOW, CYAN, MAGENTA), video("right.mp4", RED, GREEN));
        File saved = saveVideo(editor);
        for (float x : new float[]{0.03f, 0.25f, 0.47f}) {
            List<Integer> left = colours(saved, x, 0.5f);
            assertTrue(near(left, YELLOW) && near(left, CYAN) && near(left, MAGENTA) && !near(left, RED));
        }
        List<Integer> right = colours(saved, 0.97f, 0.97f);
        assertTrue(near(right, RED) && near(right, GREEN) && !near(right, YELLOW));

        // a video and a GIF: the GIF's cell is encoded frame by frame, the clip composed over it
        editor = openEditor(video("clip.mp4", YELLOW, CYAN, MAGENTA), bean(new File(camera, "IMG_07.gif"), 1));
        saved = saveVideo(editor);
        List<Integer> clip = colours(saved, 0.25f, 0.5f);
        assertTrue(near(clip, YELLOW) && near(clip, CYAN) && near(clip, MAGENTA));
        List<Integer> gif = colours(saved, 0.75f, 0.5f);
        assertTrue(near(gif, RED) && near(gif, GREEN) && near(gif, BLUE));

        // and a text: drawn over every frame of the composed video (white, across the GIF's cell)
        editor = openEditor(video("clip.mp4", YELLOW, CYAN, MAGENTA), bean(new File(camera, "IMG_07.gif"), 1));
        editor.findViewById(R.id.ll_collage_text).performClick();
        AppRunner.settle(300);
        ((EditText) editor.findViewById(R.id.text_bar_input)).setText("Hello");
        AppRunner.settle(300);

        saved = saveVideo(editor);
        assertTrue(near(colours(saved, 0.25f, 0.5f), CYAN) && near(colours(saved, 0.75f, 0.5f), GREEN));
        try (MediaInfoUtil.FrameReader reader = new MediaInfoUtil.FrameReader(saved.getPath())) {
            assertTrue(hasWhite(reader.frameAt(0)) && hasWhite(reader.frameAt(500)));
        }
    }

    @Test
    public void theShareScreenTurnsASavedVideoIntoAGif() throws Exception {
        ShareActivity screen = ShareScreenTest.open("content://media/external/video/media/9", 4, video("saved.mp4", RED, GREEN, BLUE));
        screen.findViewById(R.id.share_convert_to_gif_tv).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        StoreFixture.settleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(screen.getString(R.string.image_edit_save_success), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        File[] gifs = camera.listFiles((dir, name) -> name.endsWith(".gif") && !name.startsWith("IMG_"));
        assertEquals(1, gifs.length);
        // the GIF (in the media store: the toast comes with its uri) has the video's frames
        StandardGifDecoder decoder = new StandardGifDecoder(new GifBitmapProvider(new BitmapPoolAdapter()));
        assertEquals(GifDecoder.STATUS_OK, decoder.read(Files.readAllBytes(gifs[0].toPath())));
        assertTrue(decoder.getFrameCount() >= 3);
        decoder.advance();
        assertColour(RED, decoder.getNextFrame().getPixel(20, 20));
        // a second tap only says it is saved
        screen.findViewById(R.id.share_convert_to_gif_tv).performClick();
        assertEquals(screen.getString(R.string.share_save_gif_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aGifTheMediaStoreRefusesSaysSoAndTheNextTapConvertsAgain() throws Exception {
        // a save folder outside the media provider's folder, which takes no GIF from there
        AppPrefs.setPhotoSaveLocation(RuntimeEnvironment.getApplication().getFilesDir().getPath());
        ShareActivity screen = ShareScreenTest.open("content://media/external/video/media/9", 4, video("saved.mp4", RED, GREEN, BLUE));
        screen.findViewById(R.id.share_convert_to_gif_tv).performClick();
        StoreFixture.settleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(screen.getString(R.string.video_edit_save_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        screen.findViewById(R.id.share_convert_to_gif_tv).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        StoreFixture.settleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anAnimatedTemplatesFramesEndTheirDecodeThreadWhenRecycled() throws Exception {
        GifFrameCache frames = new GifFrameCache(RuntimeEnvironment.getApplication().getResources(),
                Arrays.asList("icon_effect", "default_image"), 40, RuntimeEnvironment.getApplication().getPackageName());
        frames.start();
        AppRunner.settle(100);
        Field decode = GifFrameCache.class.getDeclaredField("decodeThread");
        decode.setAccessible(true);
        Thread thread = (Thread) decode.get(frames);
        frames.recycle();
        thread.join(2000);
        assertFalse(thread.isAlive());
    }

    // ---- input ----

    /** An animated GIF of 80 x 80 solid frames, each shown delay ms, repeated forever. */
    static void writeGif(File file, int delay, int... colours) throws Exception {
        AnimatedGifEncoder gif = new AnimatedGifEncoder();
        try (FileOutputStream out = new FileOutputStream(file)) {
            gif.start(out);
            gif.setRepeat(0);
            gif.setDelay(delay);
            for (int colour : colours) {
                BufferedImage frame = new BufferedImage(80, 80, BufferedImage.TYPE_INT_RGB);
                for (int y = 0; y < 80; y++) {
                    for (int x = 0; x < 80; x++) {
                        frame.setRGB(x, y, colour);
                    }
                }
                gif.addFrame(frame);
            }
            gif.finish();
        }
    }

    /** An MP4 of 96 x 64 solid frames at 5 frames a second, in the app's files. */
    private static File video(String name, int... colours) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (VideoFrames.Writer writer = new VideoFrames.Writer(file, 5)) {
            for (int colour : colours) {
                Bitmap frame = Bitmap.createBitmap(96, 64, Bitmap.Config.ARGB_8888);
                frame.eraseColor(colour);
                writer.add(frame);
            }
            writer.finish();
        }
        return file;
    }

    private static BitmapBean bean(File file, int type) {
        BitmapBean bean = ScreenPixels.bean(file);
        bean.type = type;
        return bean;
    }

    // ---- the editor as the gallery opens it ----

    /** Picks the named pictures in the gallery's collage mode and opens the editor with its intent. */
    private static CollageActivity pickInGallery(String... names) throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        GalleryActivity.startSelectToCollage(caller);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, shadowOf(caller).getNextStartedActivity())
                .setup().get();
        AppRunner.settle(1500);
        for (String name : names) {
            GalleryTest.cell(GalleryTest.photos(gallery), name).performClick();
        }
        GalleryTest.tap(gallery, R.id.select_next);
        Intent next = shadowOf(gallery).getNextStartedActivity();
        while (!CollageActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(gallery).getNextStartedActivity();
        }
        return settled(Robolectric.buildActivity(CollageActivity.class, next).setup().get());
    }

    /** Opens the editor with the intent the gallery builds for the given media. */
    private static CollageActivity openEditor(Object... media) throws Exception {
        ArrayList<BitmapBean> beans = new ArrayList<>();
        for (Object item : media) {
            beans.add(item instanceof BitmapBean ? (BitmapBean) item : bean((File) item, 4));
        }
        Activity gallery = Robolectric.buildActivity(Activity.class).setup().get();
        CollageActivity.launchWithMainEntrance(gallery, beans, 106, "collage");
        return settled(Robolectric.buildActivity(CollageActivity.class, shadowOf(gallery).getNextStartedActivity()).setup().get());
    }

    private static CollageActivity settled(CollageActivity editor) throws Exception {
        StoreFixture.settleUntil(() -> editor.bitmapList != null);
        AppRunner.settle(600);
        return editor;
    }

    /** Stops the videos and plays them again from their start (as the play-mode button does), then waits. */
    private static void restartAndWait(CollageActivity editor, long millis) throws Exception {
        editor.findViewById(R.id.video_mode_layout).performClick();
        idle(400);
        editor.findViewById(R.id.video_mode_layout).performClick();
        assertEquals(editor.getString(R.string.collage_video_mode_playall), GalleryTest.text(editor, R.id.video_mode_text));
        idle(millis);
    }

    /** Save, and the video the share screen is opened with, in the save folder. */
    private File saveVideo(CollageActivity editor) throws Exception {
        editor.findViewById(R.id.save).performClick();
        Intent share = waitForShare(editor);
        assertEquals(4, share.getIntExtra("fromWhere", -1));
        File saved = new File(share.getStringExtra("path"));
        assertEquals(camera, saved.getParentFile());
        return saved;
    }

    static Intent waitForShare(Activity editor) throws Exception {
        Intent share = null;
        for (int i = 0; i < 900 && share == null; i++) {
            AppRunner.settle(100);
            share = nextShare(editor);
        }
        assertNotNull(share);
        return share;
    }

    private static Intent nextShare(Activity editor) {
        for (Intent next = shadowOf(editor).getNextStartedActivity(); next != null; next = shadowOf(editor).getNextStartedActivity()) {
            if (ShareActivity.class.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    // ---- views, frames and pixels ----

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static List<View> cells(CollageActivity editor) {
        List<View> cells = new ArrayList<>();
        ViewGroup grid = editor.findViewById(R.id.collage_layout);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i) instanceof MagazineChildRectfView) {
                cells.add(grid.getChildAt(i));
            }
        }
        return cells;
    }

    /** The colour at a point of each frame of a video, read back with jcodec. */
    static List<Integer> colours(File video, float fx, float fy) throws Exception {
        List<Integer> colours = new ArrayList<>();
        try (MediaInfoUtil.FrameReader reader = new MediaInfoUtil.FrameReader(video.getPath())) {
            long[] time = new long[1];
            for (Bitmap frame = reader.next(time); frame != null; frame = reader.next(time)) {
                colours.add(frame.getPixel((int) (fx * frame.getWidth()), (int) (fy * frame.getHeight())));
            }
        }
        return colours;
    }

    /** Whether white shows inside the right cell, above where the watermark goes. */
    private static boolean hasWhite(Bitmap frame) {
        for (int y = frame.getHeight() * 3 / 10; y < frame.getHeight() * 8 / 10; y++) {
            for (int x = frame.getWidth() * 55 / 100; x < frame.getWidth() * 9 / 10; x++) {
                if (distance(frame.getPixel(x, y), 0xFFFFFFFF) < 60) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isOneOf(int colour, int... choices) {
        for (int choice : choices) {
            if (distance(colour, choice) <= 40) {
                return true;
            }
        }
        return false;
    }

    static boolean near(List<Integer> colours, int colour) {
        for (int c : colours) {
            if (distance(c, colour) <= 40) {
                return true;
            }
        }
        return false;
    }

    private static int distance(int a, int b) {
        return Math.abs(((a >> 16) & 0xff) - ((b >> 16) & 0xff)) + Math.abs(((a >> 8) & 0xff) - ((b >> 8) & 0xff))
                + Math.abs((a & 0xff) - (b & 0xff));
    }

    private static void assertColour(int expected, int actual) {
        assertTrue(String.format("%08x is not %08x", actual, expected), distance(expected, actual) <= 40);
    }
}

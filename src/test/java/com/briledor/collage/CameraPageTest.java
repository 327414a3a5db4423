/*
 * Drives the camera page end to end under Robolectric: a one-picture template with a red GIF is
 * installed as if downloaded, the gallery is started in template mode, a tap on a photo cell opens
 * the camera activity, and the shutter's picture is followed into the collage editor. GreenLens
 * replaces Robolectric's camera shadow so that a taken picture is a solid green JPEG. The tests
 * can then tell the captured photo (green) from the template overlay (red) by pixel colour alone.
 * The second test checks the GIF overlay on its own against a preview that loses its size.
 */
package com.briledor.collage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.widget.ListView;

import com.melbera.camera.R;
import com.melbera.camera.camera.GifTemplateContainer;
import com.melbera.camera.controller.ControllerManager;
import com.melbera.camera.filter.FilterUtils;
import com.melbera.camera.gallery.common.GalleryRowItem;
import com.melbera.camera.image.magazine.MagazineImageLoader;
import com.melbera.camera.model.BitmapBean;
import com.melbera.camera.store.module.StoreOnlineBean;
import com.melbera.camera.ui.collage.CollageActivity;
import com.melbera.camera.ui.gallery.GalleryActivity;
import com.melbera.camera.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import storeserver.StoreServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera page as the gallery's one-picture template opens it: the device's camera is
 * Robolectric's, with a lens that sees a green scene.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraPageTest.GreenLens.class)
public class CameraPageTest {

    /**
     * The template's package name; it locates the served APK to copy, and the editor intent must
     * carry it back as its template extra.
     */
    private static final String TEMPLATE = "com.briledor.collage.store.template.soloframe";

    /** Robolectric's camera hands an empty JPEG; this one's is the green scene at the picture size. */
    @Implements(Camera.class)
    public static class GreenLens extends ShadowCamera {
        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // The size comes from the camera's current parameters, so the JPEG matches whatever
            // picture size the app set; the first test relies on a width of 1280.
            Camera.Size size = getParameters().getPictureSize();
            Bitmap scene = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
            scene.eraseColor(Color.GREEN);
            // JPEG at quality 90 is lossy, which is why assertGreen checks channel ranges rather
            // than exact equality; only the jpeg callback is called, never the shutter or raw
            // ones.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            scene.compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), null);
        }
    }

    @Test
    public void templateShootShowsTheTemplateGifAndTakesThePictureIntoTheEditor() throws Exception {
        // Turns ButterKnife's debounce flag on first, so the cell tap and the shutter click below
        // are not dropped.
        AppRunner.enableBoundClicks();
        AppRunner.registerMediaProvider();
        // Granted before any activity is built, so permission checks in the gallery and camera
        // already see it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        installTemplateWithGif();
        // A blank activity plays the caller; the intent startTemplate fires is taken from its
        // shadow and built into the real gallery.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        GalleryActivity.startTemplate(caller, TEMPLATE, 1);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        // Gives the gallery's background loading time to fill the list before a row is read.
        AppRunner.settle(1500);
        ListView list = (ListView) GalleryTest.photos(gallery).getView().findViewById(R.id.list);
        ((GalleryRowItem) list.getChildAt(1)).getCell(0).performClick();

        MainActivity camera = Robolectric.buildActivity(MainActivity.class, shadowOf(gallery).getNextStartedActivity()).setup().get();
        SurfaceView preview = camera.getSurfaceView();
        // Robolectric's fake holder reports no surface on its own; emitting surfaceChanged at the
        // view's own size runs the page's surface callbacks as a device would.
        shadowOf(preview).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, preview.getWidth(), preview.getHeight());
        AppRunner.settle(1000);
        // the preview at the camera's 4:3 across the width, the template's GIF over its middle
        assertEquals(preview.getWidth() * 4 / 3, preview.getHeight());
        // save draws the decor view to a PNG; decoding it back gives pixels to read. A green
        // centre would mean the scene shows through where the overlay belongs.
        Bitmap screen = BitmapFactory.decodeFile(AppRunner.save(camera, "camera-page").getPath());
        assertEquals(Color.RED, screen.getPixel(preview.getWidth() / 2, preview.getHeight() / 2));

        camera.findViewById(R.id.camera_shutter).performClick();
        // Polls until the camera has started something; peek leaves the intent in place for the
        // next line to take.
        StoreFixture.settleUntil(() -> shadowOf(camera).peekNextStartedActivity() != null);
        Intent edit = shadowOf(camera).getNextStartedActivity();
        assertEquals(CollageActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(TEMPLATE, edit.getStringExtra(CollageActivity.IMAGE_TMEPLATE_PKG_NAME));
        List<BitmapBean> beans = GalleryTest.beans(edit);
        // A one-picture template gets exactly one bean.
        assertEquals(1, beans.size());
        Bitmap picture = BitmapFactory.decodeFile(beans.get(0).path);
        assertEquals(1280, picture.getWidth());
        // Any point inside the green scene must still read as green after the JPEG round trip.
        assertGreen(picture.getPixel(640, 480));

        // the editor opens on the template with the picture
        CollageActivity editor = Robolectric.buildActivity(CollageActivity.class, edit).setup().get();
        // bitmapList stays null until the editor has loaded its pictures, so the test waits for
        // it.
        StoreFixture.settleUntil(() -> editor.bitmapList != null);
        assertEquals(1, editor.bitmapList.size());
        Bitmap loaded = editor.bitmapList.get(0);
        assertGreen(loaded.getPixel(loaded.getWidth() / 2, loaded.getHeight() / 2));
        AppRunner.settle(1000);
        // The saved screen is for inspection only; nothing is asserted on it.
        AppRunner.save(editor, "camera-editor");
    }

    @Test
    public void theTemplateGifKeepsShowingItsLastCropWhileThePreviewHasNoSize() {
        // Lays the preview out at 120x160, calls SR twice with the same 30x40 frame, then
        // collapses the preview to 0x0 and calls SR once more; the drawable's bitmap must still be
        // usable afterwards.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SurfaceView preview = new SurfaceView(activity);
        preview.layout(0, 0, 120, 160);
        GifTemplateContainer overlay = new GifTemplateContainer(activity);
        overlay.setPreview(() -> preview);
        Bitmap frame = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
        overlay.SR(frame);
        overlay.SR(frame);
        preview.layout(0, 0, 0, 0);
        overlay.SR(frame);
        assertFalse(((BitmapDrawable) overlay.getDrawable()).getBitmap().isRecycled());
    }

    /** The served one-picture template as the store leaves it once downloaded, with a red GIF beside it. */
    private static void installTemplateWithGif() throws Exception {
        // The copy replaces any APK left at the app's package file path by an earlier test.
        File apk = ControllerManager.getInstance().getPackageFile(TEMPLATE);
        Files.copy(new File(StoreServer.BUILT_DIR, "store/packages/" + TEMPLATE + ".apk").toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        StoreOnlineBean bean = new StoreOnlineBean();
        // The bean's fields are set by reflection, and recordInstalled then files it as an
        // installed template.
        ReflectionHelpers.setField(bean, "pkgName", TEMPLATE);
        ReflectionHelpers.setField(bean, "name", "Solo Frame");
        ReflectionHelpers.setField(bean, "param", "1");
        ControllerManager.getInstance().recordInstalled(bean, ControllerManager.TYPE_TEMPLATE);
        // The GIF goes where the template's magazine keeps it, so the camera page finds it as a
        // downloaded template would.
        File gif = new File(MagazineImageLoader.getGifPath(RuntimeEnvironment.getApplication(), FilterUtils.findMagazineByPackage(TEMPLATE)));
        AnimatedCollageTest.writeGif(gif, 100, Color.RED);
    }

    private static void assertGreen(int pixel) {
        // The hex form of the pixel is the failure message; the thresholds allow for JPEG drift in
        // every channel.
        assertTrue(Integer.toHexString(pixel), Color.green(pixel) > 0xf0 && Color.red(pixel) < 0x10 && Color.blue(pixel) < 0x10);
    }
}

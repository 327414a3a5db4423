/*
 * Drives GalleryActivity under Robolectric through its static starters. Each starter is called on
 * a plain caller activity, and open() builds the gallery from the intent that call recorded. The
 * tests then tap grid cells, tray pictures and bar buttons, and read the views, the toasts and the
 * activity or result the gallery produces. The helpers photos, cell, tap and names find views and
 * read lists by picture name, and MagazineTemplateTest reuses them. setUp registers the media
 * provider and grants storage before any gallery opens, and open() settles the looper so the
 * folders and the first album are loaded before a cell is looked up.
 */
package com.briledor.collage;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melbera.camera.R;
import com.melbera.camera.app.BaseFragment;
import com.melbera.camera.gallery.common.GalleryRowItem;
import com.melbera.camera.model.BitmapBean;
import com.melbera.camera.model.DateHeader;
import com.melbera.camera.model.DateTime;
import com.melbera.camera.model.ThumbnailBean;
import com.melbera.camera.ui.collage.CollageActivity;
import com.melbera.camera.ui.collage.freestyle.FreeStyleActivity;
import com.melbera.camera.ui.gallery.GalleryActivity;
import com.melbera.camera.ui.gallery.GalleryFragment;
import com.melbera.camera.ui.gallery.GalleryFragment2;
import com.melbera.camera.ui.gallery.ListGridAdapter;
import com.melbera.camera.ui.image.PicturePreviewActivity;
import com.melbera.camera.ui.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The gallery over the stand-in media provider (stubs/media: DCIM/Camera with IMG_01..05.png and the GIF
 * IMG_06.gif, Pictures/Screenshots with three pictures, Download with two), opened from its static starters.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {

    /**
     * The context every starter is called on. open() takes the next intent recorded on it, so each
     * starter call must be followed by exactly one open() before the next starter, as
     * nextStartsTheEditorOfEachMode does five times.
     */
    private Activity caller;

    @Before
    public void setUp() throws Exception {
        AppRunner.enableBoundClicks();
        AppRunner.registerMediaProvider();
        // The delete tests remove real files under external storage, so the permission is granted
        // before any gallery starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A bare activity taken through setup(); it only serves as the starter's context, whose
        // shadow records the started intent.
        caller = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void collagePickShowsFoldersAndDateGroupsAndStartsTheCollageWithThreePicks() throws Exception {
        GalleryActivity.startSelectToCollage(caller);
        GalleryActivity gallery = open();
        assertEquals("Camera", text(gallery, R.id.title));

        // the drop-down lists the three folders with their counts
        tap(gallery, R.id.ll_title);
        // The folder drop-down is a PopupWindow whose content view is the ListView of folders.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView folders = (ListView) popup.getContentView();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < folders.getAdapter().getCount(); i++) {
            // Passing null as convertView makes the adapter build each row fresh, so rows outside
            // the popup's visible area are read as well.
            View row = folders.getAdapter().getView(i, null, folders);
            rows.add(((TextView) row.findViewById(R.id.title)).getText() + " " + ((TextView) row.findViewById(R.id.num)).getText());
        }
        // Folders come in this order, and Camera's count of six includes the GIF.
        assertEquals("[Camera (6), Download (2), Screenshots (3)]", rows.toString());

        // the Camera pictures grouped by date: today's picture, then one a day three days back...
        ListGridAdapter grid = photos(gallery).getAdapter();
        // Adapter items alternate between a DateHeader and a row list of beans: position 0 is
        // today's header, 1 holds only IMG_01, and 2 is the next header.
        assertEquals(gallery.getString(R.string.today), ((DateHeader) grid.getItem(0)).getLabel());
        assertEquals("[IMG_01.png]", names((List<?>) grid.getItem(1)).toString());
        assertTrue(grid.getItem(2) instanceof DateHeader);
        // getBeans is the flat list of the folder's pictures across all date groups, in listed
        // order.
        assertEquals("[IMG_01.png, IMG_02.png, IMG_03.png, IMG_04.png, IMG_05.png, IMG_06.gif]",
                names(grid.getBeans()).toString());

        // three taps put three pictures in the tray
        for (String name : new String[]{"IMG_01.png", "IMG_02.png", "IMG_03.png"}) {
            cell(photos(gallery), name).performClick();
        }
        // Each pick adds one child to the tray.
        assertEquals(3, ((ViewGroup) gallery.findViewById(R.id.scrollView_layout)).getChildCount());
        // The tip's first argument follows the mode's limit (2 for the two-picture template in the
        // tray test), and the second is the number of picks.
        assertEquals(gallery.getString(R.string.select_photos_videos, 15, 3), text(gallery, R.id.select_tips));

        // another folder from the drop-down shows its pictures; the tray keeps the picks
        folders.performItemClick(null, 2, 2);
        // Gives the new folder's pictures time to load before the popup and title are checked.
        AppRunner.settle(1500);
        assertFalse(popup.isShowing());
        assertEquals("Screenshots", text(gallery, R.id.title));
        assertEquals("[Screenshot_1.png, Screenshot_2.png, Screenshot_3.png]",
                names(photos(gallery).getAdapter().getBeans()).toString());

        tap(gallery, R.id.select_next);
        ShadowActivity.IntentForResult started = shadowOf(gallery).getNextStartedActivityForResult();
        assertEquals(CollageActivity.class.getName(), started.intent.getComponent().getClassName());
        // The request code the collage starter asks the gallery to use for the editor;
        // MagazineTemplateTest's open() passes the same 106.
        assertEquals(106, started.requestCode);
        // The Camera picks outlive the folder switch and are passed in tap order.
        assertEquals("[IMG_01.png, IMG_02.png, IMG_03.png]", names(beans(started.intent)).toString());
    }

    @Test
    public void nextStartsTheEditorOfEachMode() throws Exception {
        // Each starter's intent is consumed by the open() right after it, so the five modes run
        // one after another on the same caller.
        GalleryActivity.startCollageWithSticker(caller, "sticker.pkg");
        Intent next = pickTwoAndNext(open());
        assertEquals("sticker.pkg", next.getStringExtra("EXTRA_STICKER_PKN_NAME"));

        GalleryActivity.startCollageWithFilter(caller, "filter.pkg", "7");
        next = pickTwoAndNext(open());
        assertEquals("filter.pkg", next.getStringExtra("EXTRA_FILTER_PKN_NAME"));
        assertEquals("7", next.getStringExtra("EXTRA_FILTER_CATEGORY_ID"));

        GalleryActivity.startCollageWithBackground(caller, "colors", "blue");
        next = pickTwoAndNext(open());
        assertEquals("colors", next.getStringExtra("IMAGE_BACKGROUND_CATEGORY_NAME"));
        assertEquals("blue", next.getStringExtra("IMAGE_BACKGROUND_ITEM_NAME"));

        // a template for three pictures gets the last pick again in the free cell
        GalleryActivity.startTemplateFrom(caller, "template.pkg", 3, false, "home");
        next = pickTwoAndNext(open());
        assertEquals(CollageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("template.pkg", next.getStringExtra("IMAGE_TMEPLATE_PKG_NAME"));
        // With two picks for a three-picture template, the last pick fills the free cell: [01, 02]
        // becomes [01, 02, 02].
        assertEquals("[IMG_01.png, IMG_02.png, IMG_02.png]", names(beans(next)).toString());

        GalleryActivity.startSelectToFreestyleFrom(caller, "home");
        next = pickTwoAndNext(open());
        assertEquals(FreeStyleActivity.class.getName(), next.getComponent().getClassName());
        // Freestyle takes the picks as they are, without repeats.
        assertEquals("[IMG_01.png, IMG_02.png]", names(beans(next)).toString());
    }

    @Test
    public void trayTakesTapsWithinTheLimitsAndEmptiesByTapOrDeleteAll() throws Exception {
        // A template for two pictures with video allowed.
        GalleryActivity.startTemplateWithVideo(caller, "template.pkg", 2, true);
        GalleryActivity gallery = open();
        ViewGroup tray = (ViewGroup) gallery.findViewById(R.id.scrollView_layout);
        View deleteAll = gallery.findViewById(R.id.select_delete_all);

        // Next on an empty tray only shows a toast and starts nothing.
        tap(gallery, R.id.select_next);
        assertEquals(gallery.getString(R.string.at_least_one_photo), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(gallery).getNextStartedActivity());

        cell(photos(gallery), "IMG_01.png").performClick();
        cell(photos(gallery), "IMG_02.png").performClick();
        // The delete-all button shows with two picks and is gone again once only one remains.
        assertEquals(View.VISIBLE, deleteAll.getVisibility());
        // the template holds two pictures: a third is refused
        cell(photos(gallery), "IMG_03.png").performClick();
        assertEquals(gallery.getString(R.string.already_select_photo_one, 2), ShadowToast.getTextOfLatestToast());
        assertEquals(2, tray.getChildCount());

        // a tap on a tray picture takes it out, and its cell loses the count badge
        ((ViewGroup) tray.getChildAt(0)).getChildAt(0).performClick();
        assertEquals(1, tray.getChildCount());
        assertEquals(gallery.getString(R.string.select_photos_videos, 2, 1), text(gallery, R.id.select_tips));
        assertEquals(View.GONE, deleteAll.getVisibility());
        // Lets the grid redraw after the tray change before the badge's visibility is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.GONE, cell(photos(gallery), "IMG_01.png").findViewById(R.id.gallery_cell_count).getVisibility());

        cell(photos(gallery), "IMG_06.gif").performClick();
        tap(gallery, R.id.select_delete_all);
        assertEquals(0, tray.getChildCount());
        // After delete-all the tip counts 0 picks against the limit of 2.
        assertEquals(gallery.getString(R.string.select_photos_videos, 2, 0), text(gallery, R.id.select_tips));

        // a GIF alone does not make a two-picture template
        cell(photos(gallery), "IMG_06.gif").performClick();
        tap(gallery, R.id.select_next);
        // The single GIF is refused with its own toast rather than the empty-tray one.
        assertEquals(gallery.getString(R.string.at_least_two_video), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(gallery).getNextStartedActivity());
    }

    @Test
    public void pickForResultModesReturnThePickedPictures() throws Exception {
        // Single-pick mode for result: a tap on a cell returns at once and finishes the gallery.
        GalleryActivity.pickImage(caller, 102);
        GalleryActivity gallery = open();
        // The bean is read before the tap, because the tap finishes the gallery.
        ThumbnailBean picked = bean(photos(gallery), "IMG_02.png");
        cell(photos(gallery), "IMG_02.png").performClick();
        assertTrue(gallery.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        Intent result = shadowOf(gallery).getResultIntent();
        assertEquals(picked.getUri(), result.getData());
        // The result bundle holds the one BitmapBean under the same key "images" as the bundle.
        BitmapBean bean = result.getBundleExtra("images").getParcelable("images");
        assertEquals(picked.getPath(), bean.path);
        // The returned path names a real file on external storage.
        assertTrue(new File(bean.path).isFile());

        // add for freestyle: one GIF at most, then the picks go back as the result
        GalleryActivity.addImagesForFreestyle(caller, 7, 5, 1);
        gallery = open();
        cell(photos(gallery), "IMG_06.gif").performClick();
        // The second tap on the GIF counts as a second GIF and is refused with the limit toast, so
        // the result holds one GIF.
        cell(photos(gallery), "IMG_06.gif").performClick();
        assertEquals(gallery.getString(R.string.collage_video_max_tip, 1), ShadowToast.getTextOfLatestToast());
        cell(photos(gallery), "IMG_01.png").performClick();
        tap(gallery, R.id.select_next);
        assertTrue(gallery.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        // The result lists the picks in tap order.
        assertEquals("[IMG_06.gif, IMG_01.png]", names(beans(shadowOf(gallery).getResultIntent())).toString());
    }

    @Test
    public void otherAlbumTabShowsTheFoldersWhereTheModeShowsVideo() throws Exception {
        // A mode that allows video, so the gallery has the tab bar and the album page.
        GalleryActivity.startTemplateWithVideo(caller, "template.pkg", 4, true);
        GalleryActivity gallery = open();
        tap(gallery, R.id.other_album);
        AppRunner.settle(1000);
        // The album page is the GalleryFragment, found by its class.
        GalleryFragment other = StoreFixture.fragment(gallery, GalleryFragment.class);
        GridView folderGrid = (GridView) other.getView().findViewById(R.id.folder_gridview);
        assertEquals(3, folderGrid.getAdapter().getCount());
        // check mode on the folders: a long press checks one, then delete after the confirm dialog
        File screenshots = new File(gallery.getAlbums().get(2).getPath());
        // A long press on a folder's image enters check mode with that folder checked, shown as 1
        // of the 3 folders.
        folderGrid.getChildAt(2).findViewById(R.id.image_layout).performLongClick();
        assertEquals("1/3", text(gallery, R.id.num));
        tap(gallery, R.id.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRunner.settle(1000);
        assertEquals(2, folderGrid.getAdapter().getCount());
        // The folder's name leads the message so a failure shows which folder it is; after
        // deletion it is still there but lists no files.
        assertEquals("Screenshots []", screenshots.getName() + " " + Arrays.toString(screenshots.list()));
        // a tap on a folder lists its pictures, and the title names it
        folderGrid.getChildAt(1).findViewById(R.id.image_layout).performClick();
        AppRunner.settle(1500);
        // Opening a folder switches the page's mode to 1, where it lists that folder's pictures.
        assertEquals(1, other.getMode());
        assertEquals("Download", text(gallery, R.id.title));
        assertEquals("[sea.png, sun.png]", names(other.getAdapter().getBeans()).toString());
        // cell takes any BaseFragment, so it also finds pictures on the album page, and a tap
        // there fills the same tray.
        cell(other, "sea.png").performClick();
        assertEquals(1, ((ViewGroup) gallery.findViewById(R.id.scrollView_layout)).getChildCount());

        // the modes without video have one page and no tab bar; the check-mode bar and the refresh
        // broadcast, which reach for the other page, still work
        GalleryActivity.startAddStickerEdit(caller, "sticker.pkg", "gif", 3);
        gallery = open();
        // Opening the sticker-edit mode shows this toast.
        assertEquals("Choose your photo to add this", ShadowToast.getTextOfLatestToast());
        GalleryActivity.changeImageForCollage(caller, 101);
        gallery = open();
        assertEquals(View.GONE, gallery.findViewById(R.id.select_banner).getVisibility());
        assertEquals(View.GONE, gallery.findViewById(R.id.select_layout).getVisibility());
        // These bar buttons and the refresh broadcast target the album page, which this mode
        // lacks; the only check is that the gallery keeps running.
        tap(gallery, R.id.num_layout);
        tap(gallery, R.id.delete);
        gallery.sendBroadcast(new Intent("action_refresh_gallery"));
        AppRunner.settle(500);
        assertFalse(gallery.isFinishing());
    }

    @Test
    public void checkModeCountsDeletesAfterConfirmAndShares() throws Exception {
        ComponentName app = new ComponentName("com.example.share", "com.example.share.SendActivity");
        PackageInfo info = new PackageInfo();
        info.packageName = app.getPackageName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addAction(Intent.ACTION_SEND_MULTIPLE);
        send.addDataType("image/*");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, send);

        GalleryActivity.startPickToEdit(caller);
        GalleryActivity gallery = open();
        GalleryFragment2 photos = photos(gallery);
        // A long press is consumed by the cell and enters check mode with IMG_02 checked.
        assertTrue(cell(photos, "IMG_02.png").performLongClick());
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.checked_top_panel).getVisibility());
        assertEquals("1/6", text(gallery, R.id.num));
        // The first tap on the counter checks all six pictures; the second leaves check mode.
        tap(gallery, R.id.num_layout);
        assertEquals("6/6", text(gallery, R.id.num));
        tap(gallery, R.id.num_layout);
        assertFalse(photos.getAdapter().isCheckMode());

        // delete the checked picture after the confirm dialog: the file goes and the list follows
        ThumbnailBean doomed = bean(photos, "IMG_02.png");
        cell(photos, "IMG_02.png").performLongClick();
        tap(gallery, R.id.delete);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the deletion and the list reload finish before the file and toast are checked.
        AppRunner.settle(1000);
        assertFalse(new File(doomed.getPath()).exists());
        assertEquals(gallery.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
        // The list follows the deletion: IMG_02 is gone and the order is otherwise unchanged.
        assertEquals("[IMG_01.png, IMG_03.png, IMG_04.png, IMG_05.png, IMG_06.gif]",
                names(photos.getAdapter().getBeans()).toString());
        assertEquals(View.GONE, gallery.findViewById(R.id.checked_top_panel).getVisibility());

        // share two checked pictures to the app that takes them
        cell(photos, "IMG_01.png").performLongClick();
        cell(photos, "IMG_03.png").performClick();
        tap(gallery, R.id.share);
        // Gives the share grid time to fill with the matching apps.
        AppRunner.settle(200);
        GridView targets = (GridView) photos.getView().findViewById(R.id.share_gridview);
        assertEquals(1, targets.getAdapter().getCount());
        targets.performItemClick(targets.getChildAt(0), 0, 0);
        Intent shared = shadowOf(gallery).getNextStartedActivity();
        // Two checked pictures go out as one SEND_MULTIPLE to the registered activity.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, shared.getAction());
        assertEquals(app, shared.getComponent());
        // The streams are the two pictures' content URIs in the order they were checked.
        assertEquals("[" + bean(photos, "IMG_01.png").getUri() + ", " + bean(photos, "IMG_03.png").getUri() + "]",
                shared.getParcelableArrayListExtra(Intent.EXTRA_STREAM).toString());
        assertFalse(photos.getAdapter().isCheckMode());
    }

    @Test
    public void previewShowsThePictureAndAnswersNeedRefresh() throws Exception {
        // A plain intent with no starter extras: a tap on a cell then opens the preview instead of
        // picking.
        caller.startActivity(new Intent().setComponent(new ComponentName(caller, GalleryActivity.class)));
        GalleryActivity gallery = open();
        cell(photos(gallery), "IMG_01.png").performClick();
        ShadowActivity.IntentForResult started = shadowOf(gallery).getNextStartedActivityForResult();
        assertEquals(PicturePreviewActivity.class.getName(), started.intent.getComponent().getClassName());

        // The preview is built from the intent the gallery started, and given time to decode the
        // picture.
        Activity preview = Robolectric.buildActivity(PicturePreviewActivity.class, started.intent).setup().get();
        AppRunner.settle(3000);
        Bitmap shown = ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.preview_image)).getDrawable()).getBitmap();
        // The middle pixel carries the colour IMG_01 is drawn in, the same value
        // MagazineTemplateTest names IMG_01.
        assertEquals(0xFFE53935, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        preview.findViewById(R.id.preview_back).performClick();
        assertTrue(preview.isFinishing());
        // The -1 default tells a missing extra apart from the 0 the preview returns after going
        // back.
        assertEquals(0, shadowOf(preview).getResultIntent().getIntExtra("need_refresh", -1));
        // Feeds the preview's result back to the gallery; with need_refresh 0 the grid still shows
        // all six pictures.
        shadowOf(gallery).receiveResult(started.intent, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        assertEquals(6, photos(gallery).getItemCount());
    }

    @Test
    public void oneImageTemplateShootCellOpensTheCameraPage() throws Exception {
        GalleryActivity.startTemplate(caller, "template.pkg", 1);
        GalleryActivity gallery = open();
        List<?> firstRow = (List<?>) photos(gallery).getAdapter().getItem(1);
        // In a one-picture template mode, the first cell of the first row is a bean of type 12
        // rather than a picture.
        assertEquals(12, ((ThumbnailBean) firstRow.get(0)).getType());
        ListView list = (ListView) photos(gallery).getView().findViewById(R.id.list);
        ((GalleryRowItem) list.getChildAt(1)).getCell(0).performClick();
        Intent shoot = shadowOf(gallery).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), shoot.getComponent().getClassName());
        // The flags are compared as one raw value.
        assertEquals(0x34000000, shoot.getFlags());
        // The extras carry the template's package, its picture count and the video flag.
        assertEquals(0, shoot.getIntExtra("com.melbera.camera.extra.PAGE", -1));
        assertEquals("template.pkg", shoot.getStringExtra("com.melbera.camera.extra.PACKAGE_NAME"));
        assertEquals(1, shoot.getIntExtra("com.melbera.camera.extra.IMAGE_NUM", -1));
        assertTrue(shoot.getBooleanExtra("com.melbera.camera.extra.SUPROTVIDEO", false));
    }

    @Test
    public void groupingCountsTheLastMonthsPictures() throws Exception {
        GalleryActivity.startSelectToCollage(caller);
        GalleryActivity gallery = open();
        // two pictures of one month a year ago, the 15th and the 14th
        Calendar day = Calendar.getInstance();
        // The day is set to the 15th a year back, so subtracting one day gives the 14th of the
        // same month.
        day.add(Calendar.YEAR, -1);
        day.set(Calendar.DAY_OF_MONTH, 15);
        ArrayList<ThumbnailBean> list = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            list.add(new ThumbnailBean());
            // i times 86400000 ms is i days: 0 for the 15th and one day back for the 14th.
            list.get(i).setDate(day.getTimeInMillis() - i * 86400000L);
        }
        HashMap<String, Integer> counts = new HashMap<>();
        // groupByDate fills counts keyed by month label; both dates fall in one month, so that key
        // reaches 2.
        gallery.groupByDate(list, counts, new DateTime(0), 3);
        assertEquals(Integer.valueOf(2), counts.get(new DateTime(day.getTimeInMillis()).getMonthLabel()));
    }

    /** Opens the gallery with the intent the starter gave the caller and lets the folders and the album load. */
    private GalleryActivity open() throws Exception {
        // Takes the intent the last starter recorded on the caller, which makes each open()
        // consume exactly one starter call.
        Intent intent = shadowOf(caller).getNextStartedActivity();
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        // Gives the folder scan and the first album load time to finish.
        AppRunner.settle(1500);
        return gallery;
    }

    /** Picks IMG_01 and IMG_02 and taps Next: the intent started. */
    private Intent pickTwoAndNext(GalleryActivity gallery) {
        cell(photos(gallery), "IMG_01.png").performClick();
        cell(photos(gallery), "IMG_02.png").performClick();
        tap(gallery, R.id.select_next);
        // The activity Next started, or null when Next only showed a toast.
        return shadowOf(gallery).getNextStartedActivity();
    }

    /**
     * The pictures page, found by its fragment class.
     */
    static GalleryFragment2 photos(GalleryActivity gallery) {
        return StoreFixture.fragment(gallery, GalleryFragment2.class);
    }

    private static ThumbnailBean bean(BaseFragment page, String name) {
        for (ThumbnailBean bean : page.getAdapter().getBeans()) {
            // Matching on "/" plus the name keeps a name from matching the tail of a longer file
            // name; a miss fails the test.
            if (bean.getPath().endsWith("/" + name)) {
                return bean;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /** The grid cell showing the named picture; the list scrolls to its row first. */
    static View cell(BaseFragment page, String name) {
        ListView list = (ListView) page.getView().findViewById(R.id.list);
        ListGridAdapter adapter = page.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            // Only list items are picture rows; DateHeader items are skipped.
            if (adapter.getItem(position) instanceof List) {
                List<?> cells = (List<?>) adapter.getItem(position);
                for (int i = 0; i < cells.size(); i++) {
                    Object cell = cells.get(i);
                    if (cell instanceof ThumbnailBean && ((ThumbnailBean) cell).getPath().endsWith("/" + name)) {
                        // Scrolling to the row and then measuring and laying the list out at its
                        // current size makes the ListView create the row's view as a child.
                        list.setSelection(position);
                        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
                        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
                        // Children are indexed from the first visible row: a row at position 9
                        // with 9 first visible is child 0, and i picks the cell within it.
                        GalleryRowItem row = (GalleryRowItem) list.getChildAt(position - list.getFirstVisiblePosition());
                        return row.getCell(i);
                    }
                }
            }
        }
        throw new AssertionError(name + " not shown");
    }

    static List<String> names(List<?> beans) {
        List<String> names = new ArrayList<>();
        for (Object bean : beans) {
            // BitmapBean exposes a path field and ThumbnailBean a getter; any other element type
            // fails the cast.
            String path = bean instanceof BitmapBean ? ((BitmapBean) bean).path : ((ThumbnailBean) bean).getPath();
            names.add(new File(path).getName());
        }
        return names;
    }

    static ArrayList<BitmapBean> beans(Intent intent) {
        Bundle bundle = intent.getBundleExtra("images");
        // The bundle needs BitmapBean's class loader before it can read the list's BitmapBean
        // entries.
        bundle.setClassLoader(BitmapBean.class.getClassLoader());
        return bundle.getParcelableArrayList("images");
    }

    /** A tap on a button of the gallery's bars; their listeners take one tap until the main looper runs. */
    static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Running the main looper after each tap lets two taps on the same bar, such as the two on
        // num_layout, both take effect.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

/*
 * Tests TemplateStoreMoreActivity, with the Served rule owning each test's store server. open
 * starts the activity through its start helper for a given picture count and video flag, then
 * builds it from the started intent. names reads the tv_name texts of the laid-out items in
 * adapter order through StoreFixture.texts. The first test compares the lists for two and one
 * pictures and follows a tap to TemplateDetailActivity. The second test checks the offline empty
 * view, then serves a module list with one template's count removed. That template must then be
 * left out both here and by MagazineAdapter.
 */
package com.briledor.collage.ui;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.briledor.collage.AppRunner;
import com.briledor.collage.R;
import com.briledor.collage.StoreFixture;
import com.melbera.camera.store.activity.TemplateDetailActivity;
import com.melbera.camera.store.module.StoreModuleManager;
import com.melbera.camera.ui.collage.MagazineAdapter;
import com.melbera.camera.store.module.StoreOnlineBean;
import com.melbera.camera.ui.entrance.EntranceActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** TemplateStoreMoreActivity: the served templates made for a number of pictures. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TemplateStoreMoreActivityTest {

    /**
     * After each test the rule stops whichever server serve or serveModules started and clears the
     * store address, so the tests need no finally blocks.
     */
    @Rule
    public final StoreFixture.Served store = new StoreFixture.Served();

    private static TemplateStoreMoreActivity open(Activity home, int imgNum, boolean supportVideo) throws Exception {
        // The id "401" is the same for every call; only the picture count and the video flag vary
        // between calls.
        TemplateStoreMoreActivity.start(home, "401", imgNum, supportVideo);
        Intent intent = StoreFixture.nextStarted(home);
        TemplateStoreMoreActivity more = Robolectric.buildActivity(TemplateStoreMoreActivity.class, intent).setup().get();
        // 500 ms lets the activity bind its list before names or the count are read.
        AppRunner.settle(500);
        return more;
    }

    private static List<String> names(TemplateStoreMoreActivity more) {
        return StoreFixture.texts((RecyclerView) more.findViewById(R.id.oj), com.melbera.camera.R.id.tv_name);
    }

    private static String count(TemplateStoreMoreActivity more) {
        return ((TextView) more.findViewById(R.id.oq)).getText().toString();
    }

    @Test
    public void showsTheTemplatesForTheNumberOfPicturesWithTheCountInTheTitle() throws Exception {
        store.serve();
        EntranceActivity home = StoreFixture.startHome();
        // Drains the activity the home screen started on its own, so the next nextStarted(home)
        // returns the one open() started.
        StoreFixture.nextStarted(home);

        TemplateStoreMoreActivity two = open(home, 2, false);
        assertEquals(Arrays.asList("Heart Duo", "Road Movie"), names(two));
        assertEquals(two.getString(R.string.gh, 2), count(two));
        AppRunner.save(two, "template-store-more-2");
        ((RecyclerView) two.findViewById(R.id.oj)).findViewHolderForAdapterPosition(1).itemView
                .findViewById(com.melbera.camera.R.id.rly_content).performClick();
        Intent detail = StoreFixture.nextStarted(two);
        assertEquals(TemplateDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Road Movie", ((StoreOnlineBean) detail.getSerializableExtra("EXTRA_STORE_ONLINE_BEAN")).getName());

        // With supportVideo true, Road Movie is the only one of the two-picture templates left.
        assertEquals(Arrays.asList("Road Movie"), names(open(home, 2, true)));

        TemplateStoreMoreActivity one = open(home, 1, false);
        assertEquals(Arrays.asList("Solo Frame", "Neon Frame"), names(one));
        assertEquals(one.getString(R.string.gg, 1), count(one));
    }

    @Test
    public void withNoModuleListItShowsTheEmptyViewAndATemplateWithoutACountIsPassedOverHereAndInTheEditorsBar() throws Exception {
        // Singletons reset and no server served yet, so the screen opens with no module list.
        StoreFixture.reset();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TemplateStoreMoreActivity offline = open(host, 2, false);
        assertEquals(View.VISIBLE, offline.findViewById(R.id.or).getVisibility());
        assertEquals(0, names(offline).size());

        // the feed's fifth card, Solo Frame (one picture), served without its count
        store.serveModules(list -> list.getJSONArray("modules").getJSONObject(0)
                .getJSONArray("childModules").getJSONObject(4).remove("param"));
        // serveModules already pointed the store address at the new server; refresh loads the
        // changed list from it.
        StoreModuleManager.getInstance().refresh();
        StoreFixture.settleUntil(() -> StoreModuleManager.getInstance().getModules() != null);
        assertEquals(Arrays.asList("Neon Frame"), names(open(host, 1, false)));
        // The editor's bar, loaded for one picture, must pass over Solo Frame the same way the
        // screen does.
        MagazineAdapter bar = new MagazineAdapter(host);
        bar.loadItems(1, false, false, false);
        List<String> listed = new ArrayList<>();
        for (Object item : bar.getItems()) {
            listed.add(((StoreOnlineBean) item).getName());
        }
        assertEquals(Arrays.asList("Neon Frame"), listed);
    }
}

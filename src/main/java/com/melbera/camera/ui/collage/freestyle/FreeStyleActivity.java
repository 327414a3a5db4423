package com.melbera.camera.ui.collage.freestyle;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.melbera.camera.R;
import com.melbera.camera.app.XActivity;
import com.melbera.camera.image.util.ImageBeanUtil;
import com.melbera.camera.model.BitmapBean;
import com.melbera.camera.util.AsyncTask;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The freestyle collage screen: the picked pictures on the freestyle canvas
 * (FreeStyleContainerView), which moves, scales, turns and deletes them itself.
 */
public class FreeStyleActivity extends XActivity {

    private FreeStyleContainerView freeStyleContainer;

    /** Opens the screen with beans; the gallery passes its request code and entrance. */
    public static void startForResult(Activity activity, ArrayList<BitmapBean> beans, int reqCode, String entrance) {
        Intent intent = new Intent(activity, FreeStyleActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("images", beans);
        intent.putExtra("images", bundle);
        intent.putExtra("req_code", reqCode);
        intent.putExtra("EXTRA_MAIN_BTN_ENTRANCE", entrance);
        activity.startActivityForResult(intent, reqCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getBundleExtra("images");
        final ArrayList<BitmapBean> beans = bundle == null ? null : bundle.<BitmapBean>getParcelableArrayList("images");
        if (beans == null || beans.isEmpty()) {
            finish();
            return;
        }
        setContentView(R.layout.activity_freestyle);
        freeStyleContainer = (FreeStyleContainerView) findViewById(R.id.free_style_layout);
        findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        new AsyncTask<Void, Void, ArrayList<Bitmap>>() {
            @Override
            protected ArrayList<Bitmap> doInBackground(Void... params) {
                return ImageBeanUtil.loadBitmaps(beans);
            }

            @Override
            protected void onPostExecute(ArrayList<Bitmap> bitmaps) {
                if (isFinishing()) {
                    return;
                }
                if (bitmaps == null || bitmaps.size() != beans.size()) {
                    finish();
                    return;
                }
                Map<BitmapBean, Bitmap> sources = new LinkedHashMap<>();
                for (int i = 0; i < beans.size(); i++) {
                    sources.put(beans.get(i), bitmaps.get(i));
                }
                freeStyleContainer.setSourceBitmapList(sources);
            }
        }.execute();
    }
}

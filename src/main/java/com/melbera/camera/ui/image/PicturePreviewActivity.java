package com.melbera.camera.ui.image;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.melbera.camera.R;
import com.melbera.camera.app.XActivity;
import com.melbera.camera.gallery.common.GalleryCache;
import com.melbera.camera.imageloader.ImageLoader;
import com.melbera.camera.model.ThumbnailBean;

import java.util.ArrayList;

/**
 * Shows the gallery picture at extra "position" of the gallery's current list (GalleryCache).
 * Back returns RESULT_OK with "need_refresh" 0: nothing was changed here, so the gallery keeps its
 * list.
 */
public class PicturePreviewActivity extends XActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_preview);
        ImageView image = (ImageView) findViewById(R.id.preview_image);
        int position = getIntent().getIntExtra("position", -1);
        ArrayList<ThumbnailBean> list = GalleryCache.getInstance().getPreviewList();
        if (position >= 0 && position < list.size()) {
            ImageLoader.display(this, list.get(position).getUri().toString(), R.drawable.default_image, image);
        }
        findViewById(R.id.preview_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setResult(RESULT_OK, new Intent().putExtra("need_refresh", 0));
    }
}

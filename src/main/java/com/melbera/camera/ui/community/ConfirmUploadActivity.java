/*
 * Activity that only sets the upload-confirmation layout when created.
 */
package com.melbera.camera.ui.community;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.melbera.camera.R;
import com.melbera.camera.app.XActivity;

public class ConfirmUploadActivity extends XActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_upload);
    }

    /**
     * Launches the screen from the given activity with the image URL and topic id as extras keyed
     * "imageUrl" and "topicId"; any reader must use these exact keys.
     */
    public static void start(Activity from, String imageUrl, int topicId) {
        Intent intent = new Intent(from, ConfirmUploadActivity.class);
        intent.putExtra("imageUrl", imageUrl);
        intent.putExtra("topicId", topicId);
        from.startActivity(intent);
    }
}

package com.melbera.camera.ui.collage.search;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.melbera.camera.R;

/**
 * Search of background pictures: a query field, a search button, a loading indicator and a close
 * button. A picked result closes the view (onSearchClose) and comes back downloaded
 * (onSearchResult).
 */
public class SearchView extends LinearLayout {

    private SearchImgListener listener;
    private Activity activity;
    private EditText input;
    private View loading;

    public SearchView(Context context) {
        super(context);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSearchImgListener(SearchImgListener listener) {
        this.listener = listener;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void init() {
        input = (EditText) findViewById(R.id.search_input);
        loading = findViewById(R.id.search_loading);
        findViewById(R.id.search_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                search(input.getText().toString());
            }
        });
        findViewById(R.id.search_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    private void search(String query) {
        throw new UnsupportedOperationException("issue 7: background picture search (search server stand-in)");
    }

    public void stopLoading() {
        if (loading != null) {
            loading.setVisibility(GONE);
        }
    }

    /** Leaves the search without picking a picture. */
    public void close() {
        stopLoading();
        setVisibility(GONE);
    }
}

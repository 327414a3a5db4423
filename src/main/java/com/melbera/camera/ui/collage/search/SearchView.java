/*
 * Searches for pictures and hands a picked one back as a downloaded file. init binds the search
 * and close buttons. search fetches the result list and every picture through ThreadPool.execute,
 * then posts the decoded thumbnails to showResults on the UI thread. A tap on a thumbnail runs
 * pick, which tells the listener to close at once and later posts the saved file's path, or a
 * failure. init must run before the buttons work, while stopLoading and close can be called at any
 * time.
 */
package com.melbera.camera.ui.collage.search;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.melbera.camera.R;
import com.melbera.camera.util.NetworkUtils;
import com.ox.component.log.AppLogger;
import com.ox.component.utils.thread.ThreadPool;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Search of background pictures: a query field, a search button, a loading indicator, the found
 * pictures and a close button. A picked result closes the view (onSearchClose) and comes back
 * downloaded (onSearchResult).
 *
 * <p>The pictures come from the picture search server at the setting search_server_url: GET
 * /search?q=&lt;query&gt; answers {"images": [url, ...]}, urls starting with "/" being on that
 * server, and each url gives the picture.
 */
public class SearchView extends LinearLayout {

    /**
     * Optional; pick and its posted result both check it for null, so with none set a picked
     * picture is still downloaded but nobody hears of it.
     */
    private SearchImgListener listener;
    private Activity activity;
    private EditText input;
    private View loading;
    private LinearLayout results;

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

    /**
     * Looks the child views up by id, so it must run after they exist; search and showResults use
     * the fields it sets.
     */
    public void init() {
        input = (EditText) findViewById(R.id.search_input);
        loading = findViewById(R.id.search_loading);
        results = (LinearLayout) findViewById(R.id.search_results);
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

    private void search(final String query) {
        loading.setVisibility(VISIBLE);
        results.removeAllViews();
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                final List<String> urls = new ArrayList<>();
                final List<Bitmap> thumbnails = new ArrayList<>();
                String server = getResources().getString(R.string.search_server_url);
                try {
                    // The query is URL-encoded, so "red car" goes out as q=red+car.
                    byte[] answer = NetworkUtils.get(server + "/search?q=" + URLEncoder.encode(query, "UTF-8"), 0, 0);
                    JSONArray images = new JSONObject(new String(answer, "UTF-8")).getJSONArray("images");
                    for (int i = 0; i < images.length(); i++) {
                        // A url such as /img/a.jpg is a path on the search server and gets the
                        // server setting put in front; any other url is used as given.
                        String url = images.getString(i).startsWith("/") ? server + images.getString(i) : images.getString(i);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Decodes at half width and half height, so a 1200x800 picture becomes a
                        // 600x400 thumbnail.
                        options.inSampleSize = 2;
                        byte[] picture = NetworkUtils.get(url, 0, 0);
                        Bitmap thumbnail = BitmapFactory.decodeByteArray(picture, 0, picture.length, options);
                        // A picture that does not decode is skipped in both lists, so index i of
                        // urls always matches index i of thumbnails.
                        if (thumbnail != null) {
                            urls.add(url);
                            thumbnails.add(thumbnail);
                        }
                    }
                } catch (Exception e) {
                    // Any failure in the query, the JSON or one picture's download ends the loop;
                    // the pictures gathered before it are still shown.
                    AppLogger.warn("SearchView", "search failed: " + e);
                }
                // post runs showResults on the view's UI thread, the thread allowed to touch
                // views; it runs after a failure too, so the indicator is hidden either way.
                post(new Runnable() {
                    @Override
                    public void run() {
                        showResults(urls, thumbnails);
                    }
                });
            }
        });
    }

    private void showResults(List<String> urls, List<Bitmap> thumbnails) {
        stopLoading();
        // The toast covers both no matches and a failed search; the loop below then adds nothing.
        if (urls.isEmpty()) {
            Toast.makeText(getContext(), R.string.search_no_result, Toast.LENGTH_SHORT).show();
        }
        int side = getResources().getDimensionPixelSize(R.dimen.sticker_item_size);
        for (int i = 0; i < urls.size(); i++) {
            final String url = urls.get(i);
            ImageView item = new ImageView(getContext());
            item.setScaleType(ImageView.ScaleType.CENTER_CROP);
            item.setImageBitmap(thumbnails.get(i));
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pick(url);
                }
            });
            LayoutParams params = new LayoutParams(side, side);
            // An eighth of the side on each edge: a 96 px cell gets 12 px margins.
            params.setMargins(side / 8, side / 8, side / 8, side / 8);
            results.addView(item, params);
        }
    }

    /** Closes the view and downloads the picture into the cache; the listener hears of it. */
    private void pick(final String url) {
        if (listener != null) {
            // The listener hears of the close before the download starts, not after it.
            listener.onSearchClose();
        }
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // A url ending in /cat.jpg is saved as search/<millis>_cat.jpg in the cache; a url
                // with no slash is used whole, since lastIndexOf gives -1.
                File file = new File(getContext().getCacheDir(), "search/" + System.currentTimeMillis() + "_"
                        + url.substring(url.lastIndexOf('/') + 1));
                boolean ok;
                try {
                    byte[] picture = NetworkUtils.get(url, 0, 0);
                    // The folder is made only when missing; if it can't be made, nothing is
                    // written and the result is a failure.
                    ok = file.getParentFile().isDirectory() || file.getParentFile().mkdirs();
                    if (ok) {
                        OutputStream out = new FileOutputStream(file);
                        try {
                            out.write(picture);
                        } finally {
                            out.close();
                        }
                    }
                } catch (IOException e) {
                    AppLogger.warn("SearchView", "download failed: " + e);
                    ok = false;
                }
                final boolean success = ok;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            // The path is sent only on success, and the last argument is always 0
                            // from this view.
                            listener.onSearchResult(success, success ? file.getPath() : null, 0);
                        }
                    }
                });
            }
        });
    }


    public void stopLoading() {
        // The null check lets this run before init.
        if (loading != null) {
            loading.setVisibility(GONE);
        }
    }

    /** Leaves the search without picking a picture. */
    public void close() {
        stopLoading();
        // Hides the view without calling the listener, unlike pick.
        setVisibility(GONE);
    }
}

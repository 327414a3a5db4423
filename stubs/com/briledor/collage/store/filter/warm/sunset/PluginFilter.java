// Stand-in for the code of the store's filter package com.briledor.collage.store.filter.warm (the
// stand-in server's "Warm Tones"): its filter "Sunset", which the app loads as
// <filter package>.PluginFilter(Context, Resources of the package). The package the build makes
// holds resources only, so the class is here: a lookup filter over the package's plain lookup
// picture lookup_sunset.
package com.briledor.collage.store.filter.warm.sunset;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;

import com.ox.gpuimage.GPUImageLookupFilter;

public class PluginFilter extends GPUImageLookupFilter {
    public PluginFilter(Context context, Resources resources) {
        setBitmap(BitmapFactory.decodeResource(resources,
                resources.getIdentifier("lookup_sunset", "drawable", "com.briledor.collage.store.filter.warm")));
    }
}

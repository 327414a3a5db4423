// Stand-in for the app maker's export callback (com.ox.av.video.export.ExportCallback): how an
// encode started by the app ends.
package com.ox.av.video.export;

import java.io.File;

public interface ExportCallback {
    void onFailed();

    void onFinished(File file);
}

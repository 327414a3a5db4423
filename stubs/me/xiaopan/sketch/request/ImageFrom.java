// Stand-in for the Sketch fork's ImageFrom: where a displayed image came from.
package me.xiaopan.sketch.request;

public enum ImageFrom {
    NETWORK, DISK_CACHE, MEMORY_CACHE, LOCAL
}

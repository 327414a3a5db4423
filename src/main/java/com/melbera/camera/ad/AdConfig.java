package com.melbera.camera.ad;

/**
 * The ad server's settings for one ad scene.
 */
public class AdConfig {

    public static class Protocol {
        private final String[] adIds;
        private final int touchType;
        private final AdConfigManager2 lineConfig;

        public Protocol(String[] adIds, int touchType, AdConfigManager2 lineConfig) {
            this.adIds = adIds;
            this.touchType = touchType;
            this.lineConfig = lineConfig;
        }

        /** The scene's first ad unit id, or def when it has none. */
        public String getAdId(String def) {
            return getPlacementId(0, def);
        }

        public String getPlacementId(int index, String def) {
            return adIds != null && index < adIds.length && adIds[index] != null ? adIds[index] : def;
        }

        /** How a touch on the ad counts (1 the whole ad, otherwise its button). */
        public int getTouchType() {
            return touchType;
        }

        /** Where a list's ads go; null to keep the list's own lines. */
        public AdConfigManager2 getLineConfig() {
            return lineConfig;
        }
    }
}

package com.melbera.camera.ad;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Where ads go in a list: one AdLineConfig per ad. getInstance() is the default, which places no
 * ad of its own.
 */
public class AdConfigManager2 {
    private static final AdConfigManager2 DEFAULT = new AdConfigManager2(new ArrayList<AdLineConfig>());

    private final List<AdLineConfig> lineConfigs;

    public AdConfigManager2(List<AdLineConfig> lineConfigs) {
        this.lineConfigs = lineConfigs;
    }

    public static AdConfigManager2 getInstance() {
        return DEFAULT;
    }

    public List<AdLineConfig> getLineConfigs() {
        return Collections.unmodifiableList(lineConfigs);
    }

    /**
     * One ad's place: its line (or section) in the list, its index in that line, and whether it
     * shows as an icon or a banner.
     */
    public static class AdLineConfig {
        public static final int STYLE_ICON = 1;
        public static final int STYLE_BANNER = 2;

        private final int line;
        private final int index;
        private final int style;

        public AdLineConfig(int line, int index, int style) {
            this.line = line;
            this.index = index;
            this.style = style;
        }

        public int getLine() {
            return line;
        }

        public int getIndex() {
            return index;
        }

        public boolean isIcon() {
            return style == STYLE_ICON;
        }

        public boolean isBanner() {
            return style == STYLE_BANNER;
        }
    }
}

// Stand-in for the SDK's broadcast action names (com.superpro.core.config.BroadcastActions).
package com.superpro.core.config;

public class BroadcastActions {
    /** Sent when the remote configuration has been updated. */
    public static final String ACTION_CONFIG_UPDATED = "com.superpro.action.CONFIG_UPDATED";
}

// Stand-in for the ad SDK's debug switch (com.superpro.sdk.SdkEnvironment): a release build, so
// the SDK's debug/test mode is off.
package com.superpro.sdk;

public class SdkEnvironment {
    public static class Debug {
        public static boolean isEnabled() {
            return false;
        }
    }
}

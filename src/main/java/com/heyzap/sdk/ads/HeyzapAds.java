/*
 * Holds the global third-party verbose logging flag and the banner size options that a display
 * request carries.
 */
package com.heyzap.sdk.ads;

public final class HeyzapAds {

    /**
     * Volatile so a change made on one thread is seen by the others.
     */
    private static volatile boolean thirdPartyVerboseLogging = false;

    private HeyzapAds() {
    }

    public static boolean isThirdPartyVerboseLogging() {
        return thirdPartyVerboseLogging;
    }

    public static void setThirdPartyVerboseLogging(boolean enabled) {
        thirdPartyVerboseLogging = enabled;
    }

    /** A size in dp; -1 as width takes the window width, -1 or -2 as height lets the network choose. */
    public static class CreativeSize {
        private final int width;
        private final int height;

        public CreativeSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    public static class BannerOptions {
        /**
         * Null means no container size was set.
         */
        private CreativeSize containerViewSize = null;
        /**
         * Defaults to (-1, -2), which under the CreativeSize rule means full window width and a
         * height the network picks.
         */
        private CreativeSize genericBannerSize = new CreativeSize(-1, -2);

        public CreativeSize getContainerViewSize() {
            return containerViewSize;
        }

        public void setContainerViewSize(CreativeSize containerViewSize) {
            this.containerViewSize = containerViewSize;
        }

        public CreativeSize getGenericBannerSize() {
            return genericBannerSize;
        }

        public void setGenericBannerSize(CreativeSize genericBannerSize) {
            this.genericBannerSize = genericBannerSize;
        }
    }
}

package com.dravavo.api;

/**
 * Native ad entry types. DravaVoSlot describes the ad the app asks for: the image size and the
 * style (1 = express ad, drawn by the SDK's own view).
 */
public class AlxNativeAD {

    public static class DravaVoSlot {
        private final int adImageWidth;
        private final int adImageHeight;
        private final int adStyleType;

        public DravaVoSlot(int adImageWidth, int adImageHeight, int adStyleType) {
            this.adImageWidth = adImageWidth;
            this.adImageHeight = adImageHeight;
            this.adStyleType = adStyleType;
        }

        public int getAdImageWidth() {
            return adImageWidth;
        }

        public int getAdImageHeight() {
            return adImageHeight;
        }

        public int getAdStyleType() {
            return adStyleType;
        }
    }
}

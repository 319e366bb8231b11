package com.cynelia.maulidnabimp3offline;

/** The styleable attribute arrays the views read, as aapt declares them from res/values/attrs.xml. */
final class Styleables {
    static final class AspectRatioStyleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}

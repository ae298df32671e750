package com.mivorio.dev455392.app968899;

/** Attribute arrays of the app's custom views, in the order their constructors read them. */
final class Styleable {
    /** 0 adjust, 1 heightRatio, 2 parentViewId, 3 widthRatio. */
    static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

    private Styleable() {
    }
}

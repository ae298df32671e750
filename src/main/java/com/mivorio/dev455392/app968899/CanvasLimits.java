/*
 * Two shared volatile dimensions that are zero until written; the class has no instances.
 */
package com.mivorio.dev455392.app968899;

/** The largest bitmap that a hardware canvas draws, as MaxTextureSizeLinearLayout last read it. */
final class CanvasLimits {
    static volatile int maxBitmapWidth;
    static volatile int maxBitmapHeight;

    private CanvasLimits() {
    }
}

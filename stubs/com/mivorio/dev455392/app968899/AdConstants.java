package com.mivorio.dev455392.app968899;

/** Stand-in for the ad network's constants: where on a screen an ad goes. */
final class AdConstants {
    private AdConstants() {
    }

    enum Placement {
        CONTENT
    }
}

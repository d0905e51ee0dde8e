package com.valvolio.abr.player

/** How the player shows itself: the whole screen with controls, or only the video. */
enum class PlayerPresentation {
    /**
     * What an intent with no presentation extras resolves to.
     */
    FULLSCREEN,
    EMBED,
}

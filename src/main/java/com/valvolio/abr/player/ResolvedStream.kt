package com.valvolio.abr.player

/** Resolved stream URL with an optional title. */
data class ResolvedStream(
    val url: String,
    val title: String?,
)

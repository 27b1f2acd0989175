package com.evvelin.xcertplay.media

import android.media.AudioAttributes

/** Attributes for the navigation channel, falling back to navigation-guidance speech. */
internal fun navigationRouteAttributes(navigationChannel: Int): AudioAttributes =
    LegacyAudioFallback.attributes(navigationChannel)
        ?: AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()

// Stand-in for the protocol library's durations.
package com.jetbrains.rd.util.time

import java.time.Duration

/** A timeout that never passes. */
val infiniteDuration: Duration = Duration.ofDays(36500)

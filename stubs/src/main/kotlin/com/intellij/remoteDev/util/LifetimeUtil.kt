// Stand-in for the remote-development helpers of lifetimes.
package com.intellij.remoteDev.util

import com.jetbrains.rd.util.lifetime.Lifetime

/** Runs the action when the lifetime ends, or at once when it has ended already. */
fun Lifetime.onTerminationOrNow(action: () -> Unit) = onTermination(action)

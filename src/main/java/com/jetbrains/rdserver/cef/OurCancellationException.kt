/*
 * A Throwable whose message is the reason given to cancel.
 */
package com.jetbrains.rdserver.cef

internal class OurCancellationException(reason: String) : Throwable(reason)

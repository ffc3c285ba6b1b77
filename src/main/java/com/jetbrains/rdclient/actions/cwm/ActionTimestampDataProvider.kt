/*
 * Holds the package-wide logger through which failing timestamp providers are reported.
 */
package com.jetbrains.rdclient.actions.cwm

import com.intellij.openapi.diagnostic.logger

internal val logger = logger<ActionTimestampModelProvider>()

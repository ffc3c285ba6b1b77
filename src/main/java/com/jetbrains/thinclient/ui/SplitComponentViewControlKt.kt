/*
 * Provides the module-wide logger for SplitComponentViewControl, named after that class.
 */
@file:JvmName("SplitComponentViewControlKt")

package com.jetbrains.thinclient.ui

import com.intellij.openapi.diagnostic.logger

internal val LOG = logger<SplitComponentViewControl>()

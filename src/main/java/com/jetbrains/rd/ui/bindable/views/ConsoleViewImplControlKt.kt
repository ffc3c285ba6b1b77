/*
 * Shared file-level logger, used by ConsoleViewImplControl to report failed lookups.
 */
@file:JvmName("ConsoleViewImplControlKt")

package com.jetbrains.rd.ui.bindable.views

import com.intellij.openapi.diagnostic.logger

internal val logger = logger<ConsoleViewImplControl>()

package com.jetbrains.rdclient.daemon.components

import com.intellij.openapi.options.colors.ColorDescriptor
import com.jetbrains.ide.model.highlighterRegistration.Kind

/**
 * Maps the protocol highlighter kind one-to-one onto the platform color descriptor kind; the when
 * is exhaustive, so a new protocol kind fails to compile here.
 */
internal fun Kind.toKey() = when (this) {
  Kind.BACKGROUND -> ColorDescriptor.Kind.BACKGROUND
  Kind.FOREGROUND -> ColorDescriptor.Kind.FOREGROUND
  Kind.BACKGROUND_WITH_TRANSPARENCY -> ColorDescriptor.Kind.BACKGROUND_WITH_TRANSPARENCY
  Kind.FOREGROUND_WITH_TRANSPARENCY -> ColorDescriptor.Kind.FOREGROUND_WITH_TRANSPARENCY
}

/*
 * Singleton Language, identified as ThinClientLanguage, that ThinClientFileType is built on.
 */
package com.jetbrains.thinclient.fs

import com.intellij.lang.Language

internal object ThinClientLanguage : Language("ThinClientLanguage")

package com.jetbrains.thinclient.settings.fileBasedSync

import com.intellij.openapi.util.NlsSafe

/**
 * Holds a settings file's local bytes; the remote bytes are mutable and null until set.
 */
class SettingsFileSnapshot(val file: @NlsSafe String, val localContent: ByteArray, var remoteContent: ByteArray? = null)

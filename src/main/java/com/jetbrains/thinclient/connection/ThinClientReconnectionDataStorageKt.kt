package com.jetbrains.thinclient.connection

import com.intellij.openapi.util.UserDataHolderBase

/**
 * Per-project holder keyed by RD id, keeping user data across reconnects.
 */
class ProjectData : UserDataHolderBase()

/*
 * An empty user-data holder with no members of its own.
 */
package com.jetbrains.thinclient.connection

import com.intellij.openapi.util.UserDataHolderBase

internal class ProjectData: UserDataHolderBase()

/*
 * Provides a deprecated reified getLogger that returns the platform Logger for the type argument's
 * class.
 */
package com.jetbrains.rdclient.util.idea

import com.intellij.openapi.diagnostic.Logger

@Deprecated("This API was moved to rd-platform", ReplaceWith("getLogger<T>()", imports = ["com.jetbrains.rd.platform.util.getLogger"]))
inline fun <reified T> getLogger(): Logger = Logger.getInstance(T::class.java)

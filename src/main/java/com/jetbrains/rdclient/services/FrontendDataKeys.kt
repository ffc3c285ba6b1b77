/*
 * Holds the data key through which data contexts supply the current IdeBackend.
 */
package com.jetbrains.rdclient.services

import com.intellij.openapi.actionSystem.DataKey

object FrontendDataKeys {
  val BACKEND_ID: DataKey<IdeBackend> = DataKey.create("backendId")
}

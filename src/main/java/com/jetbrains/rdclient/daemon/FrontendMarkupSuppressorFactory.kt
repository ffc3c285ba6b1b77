/*
 * Creates the frontend markup suppressor through an extension point. The first registered factory
 * builds the suppressor for the given lifetime. If no factory is registered, the call fails with
 * an IllegalStateException.
 */
package com.jetbrains.rdclient.daemon

import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlin.jvm.JvmStatic

interface FrontendMarkupSuppressorFactory {
  fun makeSuppressor(lifetime: Lifetime): FrontendMarkupSuppressor

  companion object {
    private val EP_NAME = ExtensionPointName.create<FrontendMarkupSuppressorFactory>("com.intellij.rdclient.daemon.frontendMarkupSuppressorFactory")

    @JvmStatic
    fun makeFirstPriorityFactorySuppressor(lifetime: Lifetime): FrontendMarkupSuppressor {
      val factory = EP_NAME.extensionList.firstOrNull()
                    ?: error("No FrontendMarkupSuppressorFactory found")

      return factory.makeSuppressor(lifetime)
    }
  }
}

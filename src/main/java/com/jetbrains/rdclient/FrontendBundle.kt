package com.jetbrains.rdclient

import com.intellij.DynamicBundle
import org.jetbrains.annotations.NonNls

/**
 * Resource bundle path for the frontend's own messages.
 */
private val BUNDLE: @NonNls String = "messages.FrontendBundle"

/**
 * Messages come from the BUNDLE path and are looked up through this class's loader.
 */
object FrontendBundle : DynamicBundle(FrontendBundle::class.java, BUNDLE) {
  /**
   * JvmStatic so that Java can call it as FrontendBundle.message.
   */
  @JvmStatic
  fun message(key: String, vararg params: Any): String = getMessage(key, *params)

  /**
   * Title of the backend's side in a comparison.
   */
  @JvmStatic
  fun backendTitle(): String = message("diff.title.backend")
}

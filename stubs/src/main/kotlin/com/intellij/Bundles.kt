// Stand-in for the host platform's message bundles: a bundle reads messages/<Name>.properties from
// the class path; the host's own bundles hold just the texts the project asks of them.
package com.intellij

import java.text.MessageFormat
import java.util.ResourceBundle
import java.util.function.Supplier

open class DynamicBundle(private val bundleClass: Class<*>, private val pathToBundle: String) {
  constructor(pathToBundle: String) : this(DynamicBundle::class.java, pathToBundle)

  /**
   * Always reads the root locale, while the platform's bundle follows the IDE's language.
   */
  private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle(pathToBundle, java.util.Locale.ROOT, bundleClass.classLoader) }

  fun getMessage(key: String, vararg params: Any): String = MessageFormat.format(bundle.getString(key), *params)

  fun getLazyMessage(key: String, vararg params: Any): Supplier<String> = Supplier { getMessage(key, *params) }
}

object CommonBundle {
  private val messages = mapOf("button.cancel" to "Cancel", "action.text.rename" to "Rename")

  @JvmStatic
  fun getCancelButtonText(): String = "Cancel"

  @JvmStatic
  fun settingsTitle(): String = "Settings"

  @JvmStatic
  fun getLoadingTreeNodeText(): String = "Loading..."

  @JvmStatic
  fun message(key: String, vararg params: Any): String = MessageFormat.format(messages.getValue(key), *params)
}

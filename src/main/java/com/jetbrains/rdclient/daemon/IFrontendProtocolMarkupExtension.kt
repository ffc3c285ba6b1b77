package com.jetbrains.rdclient.daemon

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.MarkupModelExtension
import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rd.util.lifetime.Lifetime

/**
 * Adds models to each protocol markup model the frontend creates; each is named by the string form
 * of the key it is later looked up with.
 */
interface IFrontendProtocolMarkupExtension {
  fun createExtensions(lifetime: Lifetime, document: Document): List<MarkupModelExtension>

  /**
   * An editor's markup gets the same models as its document's unless an extension says otherwise.
   */
  fun createExtensions(lifetime: Lifetime, editor: Editor): List<MarkupModelExtension> {
    // Only the editor's document reaches the overload above; the editor itself is dropped.
    return createExtensions(lifetime, editor.document)
  }

  companion object {
    /**
     * Extensions register under this extension point name.
     */
    val EP_NAME: ExtensionPointName<IFrontendProtocolMarkupExtension> =
      ExtensionPointName.create("com.intellij.rdclient.daemon.protocolMarkupExtension")

    /**
     * Throws when the markup has no model under the key.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : MarkupModelExtension> getExtension(markupModel: RdMarkupModel, key: Key<T>): T {
      // The key's string form must match the name the extension was created with.
      val name = key.toString()
      // The first extension with that name wins. The cast is unchecked, so a wrong type fails only
      // where the result is used.
      return markupModel.extensions.firstOrNull { it.key == name } as T?
             ?: error("No markup model extension '$name'")
    }

    /**
     * Without JvmName this would clash on the JVM with the two-argument getExtension above.
     */
    @JvmName("getExtensionOf")
    fun <T : MarkupModelExtension> RdMarkupModel.getExtension(key: Key<T>): T = getExtension(this, key)
  }
}

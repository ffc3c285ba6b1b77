/*
 * Registers one InvisibleBraceHintProviderModel for each document and lets a markup adapter look
 * it up again; the caret listener uses this to request invisible brace hints.
 */
package com.jetbrains.rdclient.daemon.highlighters.indentGuides

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.InvisibleBraceHintProviderModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.daemon.FrontendMarkupAdapter
import com.jetbrains.rdclient.daemon.IFrontendProtocolMarkupExtension

class FrontendIndentGuideProtocolMarkupExtension: IFrontendProtocolMarkupExtension {
  override fun createExtensions(lifetime: Lifetime, document: Document): List<InvisibleBraceHintProviderModel> {
    return listOf(InvisibleBraceHintProviderModel(INVISIBLE_BRACE_HINT_PROVIDER_MODEL_KEY.toString()))
  }

  companion object {
    /**
     * The same key names the model when it is created and finds it in
     * getInvisibleBraceHintProviderModel, so the two must stay paired.
     */
    private val INVISIBLE_BRACE_HINT_PROVIDER_MODEL_KEY = Key<InvisibleBraceHintProviderModel>("INVISIBLE_BRACE_HINT_PROVIDER_MODEL_KEY")

    /**
     * Returns null when the adapter has no such extension, and showHint then shows nothing.
     */
    fun FrontendMarkupAdapter.getInvisibleBraceHintProviderModel(): InvisibleBraceHintProviderModel? = getExtension(INVISIBLE_BRACE_HINT_PROVIDER_MODEL_KEY)
  }
}

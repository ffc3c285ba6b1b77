// Stand-in for the host platform's searchable options: contributors (extension point
// "com.intellij.search.optionContributor") give the words of settings pages, by which the settings
// search finds pages whose names do not hold the words.
package com.intellij.ide.ui.search

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.progress.runBlockingCancellable

abstract class SearchableOptionProcessor {
  abstract fun addOptions(text: String, path: String?, hit: String?, configurableId: String, configurableDisplayName: String?, applyStemming: Boolean)
}

abstract class SearchableOptionContributor {
  abstract suspend fun contribute(processor: SearchableOptionProcessor)
}

/** The options of all contributors, gathered once when the settings search first needs them. */
internal object SearchableOptionsRegistrar {
  private val contributors = ExtensionPointName<SearchableOptionContributor>("com.intellij.search.optionContributor")

  /** Page id to the texts and hits of its options. */
  private val options: Map<String, List<String>> by lazy {
    val found = mutableMapOf<String, MutableList<String>>()
    val processor = object : SearchableOptionProcessor() {
      override fun addOptions(text: String, path: String?, hit: String?, configurableId: String, configurableDisplayName: String?, applyStemming: Boolean) {
        found.getOrPut(configurableId) { mutableListOf() }.addAll(listOfNotNull(text, hit))
      }
    }
    runBlockingCancellable { contributors.extensionList.forEach { it.contribute(processor) } }
    found
  }

  fun hasOption(configurableId: String, text: String): Boolean = options[configurableId].orEmpty().any { it.contains(text, ignoreCase = true) }
}

/*
 * Feeds settings search with options fetched from the host: the provider returns the host's option
 * list, and each option is registered only against configurables that exist locally. An option is
 * added under its own configurable id when that configurable is present, and under the id plus
 * ".fromHost" when that variant is present, so one option can be added twice. When both are
 * present, the host copy's hit text is wrapped in a bundle message. Options whose configurable id
 * is in the drop set are never added.
 */
package com.jetbrains.thinclient.options

import com.intellij.ide.ui.search.SearchableOptionContributor
import com.intellij.ide.ui.search.SearchableOptionProcessor
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.options.ConfigurableWithId
import com.intellij.openapi.options.ex.ConfigurableExtensionPointUtil
import com.intellij.openapi.project.ProjectManager
import com.jetbrains.codeWithMe.model.SearchableOption
import com.jetbrains.thinclient.PlatformFrontendSplitBundle

class ThinClientSearchableOptionContributor : SearchableOptionContributor() {
  override suspend fun contribute(processor: SearchableOptionProcessor) {
    logger.debug("ThinClientSearchableOptionContributor is queried")
    val options = ThinClientSearchableOptionsProvider.getInstance().loadRemoteSearchableOptions()
    logger.debug("ThinClientSearchableOptionContributor provides options")
    return addOptions(processor, options)
  }

  private fun addOptions(processor: SearchableOptionProcessor, options: List<SearchableOption>) {
    val projectManager = ProjectManager.getInstance()
    // The first open project is used, falling back to the default project when none is open.
    val project = projectManager.openProjects.firstOrNull() ?: projectManager.defaultProject

    // Only configurables implementing ConfigurableWithId contribute an id, and the drop set is
    // subtracted afterwards, so those ids never match any option.
    val configurableIds = ConfigurableExtensionPointUtil.getConfigurables(project, true, false)
      .mapNotNull {
        (it as? ConfigurableWithId)?.id
      }.toHashSet()
      .subtract(DROP_CONFIGURABLES_IDS)

    for (option in options) {
      val originalId = option.configurableId
      val hostId = option.configurableId + ".fromHost"

      // For example, with local ids {"editor", "editor.fromHost"}, an option with id "editor" is
      // added once as-is and once as a host copy whose hit is wrapped.
      val isDuplicated = configurableIds.contains(originalId) && configurableIds.contains(hostId)

      if (configurableIds.contains(originalId)) {
        addOption(processor, option)
      }

      if (configurableIds.contains(hostId)) {
        // When both the local and the host configurable exist, mark the host hit so the two can be told apart
        val hostHit = if (isDuplicated) {
          // A null hit stays null rather than being wrapped.
          option.hit?.let {
            PlatformFrontendSplitBundle.message("presentation.host.text", it)
          }
        } else option.hit
        addOption(processor, option.copy(
          hit = hostHit,
          configurableId = option.configurableId + ".fromHost",
        ))
      }
    }
  }

  private fun addOption(processor: SearchableOptionProcessor, option: SearchableOption) {
    // A null configurable id is passed as an empty string.
    processor.addOptions(option.text, option.path, option.hit, option.configurableId ?: "", option.configurableDisplayName, false)
  }

  companion object {
    private val logger: Logger = Logger.getInstance(ThinClientSearchableOptionContributor::class.java)
    private val DROP_CONFIGURABLES_IDS: Set<String> = setOf("preferences.pluginManager")
  }
}

// Stand-in for the host platform's settings tree: the pages the descriptor declares (extension points
// "com.intellij.applicationConfigurable", "com.intellij.projectConfigurable"), as the configurables
// patchers ("com.intellij.configurablesPatcher") leave them, arranged under their parents; finding a
// page in it; the wrapper of pages with pages under them; the settings editor's data.
package com.intellij.openapi.options.ex

import com.intellij.ide.actions.ConfigurablesPatcher
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.extensions.ExtensionsArea
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableGroup
import com.intellij.openapi.options.ConfigurableWithId
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.options.newEditor.ConfigurableMarkerProvider
import com.intellij.openapi.project.Project

object ConfigurableExtensionPointUtil {
  private val applicationConfigurables = ExtensionPointName<Configurable>("com.intellij.applicationConfigurable")
  private val patchers = ExtensionPointName<ConfigurablesPatcher>("com.intellij.configurablesPatcher")

  /** The settings pages: the application's (with the IDE settings) and the project's, as the patchers leave them. */
  @JvmStatic
  @JvmOverloads
  fun getConfigurables(project: Project?, withIdeSettings: Boolean, checkNonDefaultProject: Boolean = true): List<Configurable> {
    val list = mutableListOf<Configurable>()
    if (withIdeSettings) list.addAll(applicationConfigurables.extensionList.map { if (it is Configurable.Composite) ConfigurableWrapper.CompositeWrapper(it) else ConfigurableWrapper(it) })
    if (project != null && !project.isDefault) list.addAll(ExtensionsArea.getProjectExtensions("com.intellij.projectConfigurable", project))
    patchers.extensionList.forEach { it.modifyOriginalConfigurablesList(list, project) }
    return list
  }

  @JvmStatic
  fun getConfigurableGroup(project: Project?, withIdeSettings: Boolean): ConfigurableGroup =
    getConfigurableGroup(getConfigurables(project, withIdeSettings), project)!!

  /** The root of the settings tree: each page that names a parent among the pages goes under it (deepest first). */
  @JvmStatic
  fun getConfigurableGroup(configurables: List<Configurable>, project: Project?): ConfigurableGroup? {
    val byId = LinkedHashMap<String, Configurable>()
    configurables.forEach { if (it is ConfigurableWithId) byId[it.id] = it }
    fun parentOf(configurable: Configurable): String? = (configurable as? HierarchicalConfigurable)?.parentId?.takeIf { it in byId && it != configurable.id }
    fun depth(configurable: Configurable): Int = generateSequence(configurable) { parentOf(it)?.let(byId::get) }.take(configurables.size + 1).count()
    val children = mutableSetOf<Configurable>()
    for (child in configurables.filter { parentOf(it) != null }.sortedByDescending(::depth)) {
      val parentId = parentOf(child)!!
      val attached = byId.getValue(parentId) as? HierarchicalConfigurable ?: continue
      byId[parentId] = attached.addChild(byId[(child as ConfigurableWithId).id] ?: child)
      children.add(child)
    }
    val roots = configurables.filter { it !in children }.map { (it as? ConfigurableWithId)?.let { page -> byId[page.id] } ?: it }
    return RootGroup(roots)
  }

  private class RootGroup(private val children: List<Configurable>) : ConfigurableGroup {
    override fun getDisplayName(): String = "Settings"
    override fun getConfigurables(): Array<Configurable> = children.toTypedArray()
  }
}

object ConfigurableVisitor {
  /** The first page, depth first through the groups and the pages under pages, that the predicate accepts. */
  @JvmStatic
  fun find(predicate: (Configurable) -> Boolean, groups: List<ConfigurableGroup>): Configurable? {
    fun visit(pages: Array<Configurable>): Configurable? {
      for (page in pages) {
        if (predicate(page)) return page
        (page as? Configurable.Composite)?.let { visit(it.configurables) }?.let { return it }
      }
      return null
    }
    return groups.firstNotNullOfOrNull { visit(it.configurables) }
  }

  @JvmStatic
  fun getId(configurable: Configurable): String = (configurable as? ConfigurableWithId)?.id ?: configurable.javaClass.name
}

/** A page the descriptor declares, as the host wraps it: it has an id and a marker beside its name. */
open class ConfigurableWrapper(private val configurable: Configurable) : SearchableConfigurable, ConfigurableMarkerProvider, Configurable by configurable {
  private var marker: String? = null

  override fun getId(): String = ConfigurableVisitor.getId(configurable)

  override fun getMarkerText(): String? = marker

  override fun setMarkerText(text: String?) {
    marker = text
  }

  override fun reset() = configurable.reset()

  override fun disposeUIResources() = configurable.disposeUIResources()

  /** A page with pages under it: a filter may hide some of them. */
  class CompositeWrapper(private val configurable: Configurable) : ConfigurableWrapper(configurable), Configurable.Composite {
    private var filter: (Configurable) -> Boolean = { true }

    fun setFilter(filter: (Configurable) -> Boolean) {
      this.filter = filter
    }

    override fun getConfigurables(): Array<Configurable> = (configurable as Configurable.Composite).configurables.filter(filter).toTypedArray()
  }
}

/** A group of pages that a descriptor declares; the descriptors here declare none. */
class ConfigurableGroupEP private constructor() {
  companion object {
    @JvmStatic
    fun find(id: String): ConfigurableGroupEP? = null
  }
}

/** The open settings editor: it finds its pages by id and selects one. */
abstract class Settings {
  abstract fun find(id: String): Configurable?

  abstract fun select(configurable: Configurable?)

  companion object {
    @JvmField
    val KEY: DataKey<Settings> = DataKey.create("settingsEditor")
  }
}

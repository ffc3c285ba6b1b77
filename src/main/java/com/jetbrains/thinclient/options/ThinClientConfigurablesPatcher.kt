/*
 * Merges the local settings pages with the pages the remote host supplies, so that one settings
 * tree shows both when a frontend session exists. modifyOriginalConfigurablesList is the entry
 * point. It drops local pages that the host replaces, adds host pages under their own id or under
 * a ".fromHost" id, links host children to renamed parents and labels pairs that exist on both
 * sides. The companion id sets decide each page's fate, and the registry flag read by
 * doNotFilterSettings turns off every filtering rule.
 */
package com.jetbrains.thinclient.options

import com.intellij.application.options.editor.EditorSmartKeysConfigurable
import com.intellij.ide.actions.ConfigurablesPatcher
import com.intellij.ide.plugins.newui.UiPluginManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableWithId
import com.intellij.openapi.options.ex.ConfigurableGroupEP
import com.intellij.openapi.options.ex.ConfigurableWrapper
import com.intellij.openapi.options.ex.HierarchicalConfigurable
import com.intellij.openapi.options.ex.Weighted
import com.intellij.openapi.options.newEditor.ConfigurableMarkerProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.frontend.split.FrontendProcessInfo
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.getFrontendAppSessionOrNull

class ThinClientConfigurablesPatcher : ConfigurablesPatcher {

  /**
   * Installs a child filter on a composite page that hides any child whose id maps to a remote
   * configurable in configurableMap. The lambda looks up the map each time it runs, so host
   * entries put into the same map after this call still hide the matching local child.
   */
  private fun setChildrenFilterIfNeeded(
    configurable: Configurable,
    configurableMap: Map<String, ConfigurableWithId>,
  ) {
    if (configurable is ConfigurableWrapper.CompositeWrapper && !doNotFilterSettings) {
      configurable.setFilter { node ->
        node is RemoteConfigurableMarker || node !is ConfigurableWithId || configurableMap[node.id] !is RemoteConfigurableMarker
      }
    }
  }

  // migrate client-provided settings into hierarchy of host-provided
  private fun shouldKeepClientConfigurable(configurable: Configurable): Boolean =
    doNotFilterSettings || configurable !is ConfigurableWithId || (
      configurable.id !in ONLY_HOST_CONFIGURABLES_IDS && configurable.id !in DROP_CONFIGURABLES_IDS && configurable.id !in CLIENT_TO_HOST_CHILDREN_IDS)

  /**
   * Decides whether a host page enters the tree at all: ids in ONLY_CLIENT_CONFIGURABLES_IDS or
   * DROP_CONFIGURABLES_IDS are skipped, e.g. "preferences.keymap" stays local only.
   */
  private fun shouldKeepHostConfigurable(id: String): Boolean {
    if (doNotFilterSettings) return true
    // With the combined plugin manager enabled, the host plugin page is dropped.
    if (id == "preferences.pluginManager" && UiPluginManager.isCombinedPluginManagerEnabled) return false
    return id !in ONLY_CLIENT_CONFIGURABLES_IDS && id !in DROP_CONFIGURABLES_IDS
  }

  /**
   * True means the host page takes the local page's id and displaces it, e.g. "Console"; false
   * means it is added beside the local one under a suffixed id.
   */
  private fun shouldHostConfigurableReplaceClient(id: String): Boolean {
    if (doNotFilterSettings) return false
    return id in ONLY_HOST_CONFIGURABLES_IDS || id in CLIENT_TO_HOST_CHILDREN_IDS
  }

  /**
   * Returns the host page itself unless its id has a getter in CLIENT_TO_HOST_CHILDREN_IDS. In
   * that case, the children of a freshly built local composite are kept only if
   * shouldKeepClientConfigurable allows them, and are then given child filters and attached to the
   * host page one by one.
   */
  private fun migrateClientChildrenToHost(hostConfigurable: HierarchicalConfigurable,
                                          configurableMap: Map<String, ConfigurableWithId>) : ConfigurableWithId {
    val clientConfigurableGetter = CLIENT_TO_HOST_CHILDREN_IDS[hostConfigurable.id]
    if (!doNotFilterSettings && clientConfigurableGetter != null) {
      // The fold needs every addChild result to be a HierarchicalConfigurable again, and the final
      // result to be a ConfigurableWithId, or the casts throw.
      return clientConfigurableGetter.invoke().configurables.filter {
        shouldKeepClientConfigurable(it)
      }.also {
        it.forEach { clientConfigurable ->
          setChildrenFilterIfNeeded(clientConfigurable, configurableMap)
        }
      }.fold(hostConfigurable as Configurable) { conf, child ->
        (conf as HierarchicalConfigurable).addChild(child)
      } as ConfigurableWithId
    }
    return hostConfigurable as ConfigurableWithId
  }

  /**
   * Logs an error for each id that should have been replaced by a host page but still holds a
   * local one.
   */
  private fun checkMissingHostConfigurables(project: Project?, configurableMap: Map<String, ConfigurableWithId>) {
    // At application level, ids in PROJECT_LEVEL_CONFIGURABLES are exempt, e.g. a local
    // "fileTemplates" page is not reported there.
    val isAppLevel = project == null || project.isDefault
    configurableMap.forEach { (id, configurable) ->
      if (configurable !is RemoteConfigurableMarker &&
          shouldHostConfigurableReplaceClient(id) &&
          (!isAppLevel || id !in PROJECT_LEVEL_CONFIGURABLES)) {
        logger.error("Client configurable with id = \"$id\" should've been replaced with a host configurable, but it wasn't")
      }
    }
  }

  /**
   * Rewrites originalConfigurables in place. Pages with ids come first, sorted by
   * Weighted.COMPARATOR, and pages without ids follow in their original order.
   */
  override fun modifyOriginalConfigurablesList(originalConfigurables: MutableList<Configurable>, project: Project?) {
    val session = getFrontendAppSessionOrNull()
    if (session == null || !isMergedSettingsEnabled) return
    if (FrontendProcessInfo.isGuest()) return
    val remoteSettingsManager = ThinClientRemoteSettingsManager.getInstance(session)
    // If the remote session is not ready, the remote session is closed. Local pages that would be
    // host-provided are removed, and a single stub stands in for the host pages.
    if (!remoteSettingsManager.isRemoteSessionReadyForUse(project)) {
      remoteSettingsManager.forceCloseCurrentRemoteSession(project)
      originalConfigurables.removeIf {
        !shouldKeepClientConfigurable(it)
      }
      originalConfigurables.add(ThinClientRemoteConfigurableStub())
      return
    }

    val (hostConfigurables, hostGroups) = remoteSettingsManager.getRemoteConfigurablesWithGroups(project)

    // A later local page with the same id overwrites an earlier one, and ids in
    // DROP_CONFIGURABLES_IDS never enter the map.
    val configurablesWithId = HashMap<String, ConfigurableWithId>()
    val configurablesWithoutId = ArrayList<Configurable>()
    for (originalConfigurable in originalConfigurables) {
      // The filter is installed before host pages are added to the map, so it depends on the map
      // being filled later in this method.
      setChildrenFilterIfNeeded(originalConfigurable, configurablesWithId)

      if (originalConfigurable is ConfigurableWithId) {
        if (originalConfigurable.id !in DROP_CONFIGURABLES_IDS) {
          configurablesWithId[originalConfigurable.id] = originalConfigurable
        }
      } else {
        configurablesWithoutId.add(originalConfigurable)
      }
    }

    // Host pages are cast to HierarchicalConfigurable, so each one must implement it.
    for (hostConfigurable in hostConfigurables) {
      val id = hostConfigurable.id
      if (shouldKeepHostConfigurable(id)) {
        // For host pages that take the else branch, this call returns hostConfigurable itself, so
        // renaming hostConfigurable also renames the stored object.
        val modifiedHostConfigurable = migrateClientChildrenToHost(hostConfigurable as HierarchicalConfigurable, configurablesWithId)
        if (shouldHostConfigurableReplaceClient(id)) {
          configurablesWithId[id] = modifiedHostConfigurable
        }
        else {
          // E.g. a host page "tools" kept beside the local one becomes "tools.fromHost".
          val overriddenId = id + FROM_HOST_SUFFIX
          hostConfigurable.overrideId(overriddenId)
          configurablesWithId[overriddenId] = modifiedHostConfigurable
        }
      }
    }

    // Host groups that are neither registered locally nor already present as a page get a stub, so
    // host pages placed under those groups still have a parent.
    for (groupInfo in hostGroups) {
      if (ConfigurableGroupEP.find(groupInfo.id) == null && !configurablesWithId.containsKey(groupInfo.id)) {
        configurablesWithId[groupInfo.id] = FrontendRemoteGroupStub(groupInfo)
      }
    }

    // A host page whose parent was renamed with the suffix is moved under that renamed parent.
    // E.g. parentId "tools" becomes "tools.fromHost" when that key exists. Otherwise it stays
    // under the id it had.
    for (conf in configurablesWithId.values) {
      if (conf !is ThinClientRemoteConfigurable) continue
      val preferableParentId = conf.parentId + FROM_HOST_SUFFIX
      if (configurablesWithId.containsKey(preferableParentId)) {
        conf.overrideParentId(preferableParentId)
      }
    }

    // Runs after all host replacements so that only entries still local are checked.
    checkMissingHostConfigurables(project, configurablesWithId)

    originalConfigurables.clear()
    originalConfigurables.addAll(configurablesWithId.values.sortedWith(Weighted.COMPARATOR))
    originalConfigurables.addAll(configurablesWithoutId)

    updateLabels(originalConfigurables)
  }

  /**
   * Labels only pairs present on both sides: a local marker provider with no marker text yet, and
   * a remote page whose id equals the local id plus FROM_HOST_SUFFIX.
   */
  private fun updateLabels(configurables: List<Configurable>) {
    val clientConfigurables = mutableMapOf<String, ConfigurableMarkerProvider>()
    for (configurable in configurables) {
      // Local pages that already carry marker text are skipped, so their text is never
      // overwritten.
      if (configurable is ThinClientRemoteConfigurable || configurable !is ConfigurableMarkerProvider) continue
      if (configurable.markerText != null) continue
      // client ids get the suffix so they match the overridden ids of host configurables
      if (configurable !is ConfigurableWithId) continue
      clientConfigurables[configurable.id + FROM_HOST_SUFFIX] = configurable
    }

    val client = PlatformFrontendSplitBundle.message("thin.client.local.configurable.label")
    val host = PlatformFrontendSplitBundle.message("provided.from.host.configurable.label")

    for (configurable in configurables) {
      if (configurable !is ThinClientRemoteConfigurable) continue
      // Without a matching local page, the remote page keeps its marker text unchanged.
      clientConfigurables[configurable.id]?.apply {
        markerText = client
        configurable.markerText = host
      }
    }
  }

  companion object {
    private val logger = Logger.getInstance(ThinClientConfigurablesPatcher::class.java)

    /**
     * Appended to host page ids that coexist with a local page of the same id, and to parent ids
     * when relinking.
     */
    const val FROM_HOST_SUFFIX = ".fromHost"


    /**
     * Both flags are getters, so the registry is read on every access instead of once.
     */
    private val doNotFilterSettings: Boolean
      get() = Registry.`is`("rdct.show.both.configurables.in.settings.dialog", false)

    private val isMergedSettingsEnabled: Boolean
      get() = Registry.`is`("remoteDevelopment.merged.settings.enabled", true)

    /**
     * Ids whose host page is dropped while the local page is kept.
     */
    private val ONLY_CLIENT_CONFIGURABLES_IDS = hashSetOf(
      "preferences.lookFeel",
      "preferences.customizations",
      "reference.idesettings.quicklists",
      "application.passwordSafe",
      "preferences.keymap",
      "preferences.editor",
      "editor.preferences.tabs",
      "editor.preferences.fonts.default",
      "reference.settingsdialog.IDE.editor.colors",
      "reference.settings.ide.settings.web.browsers",
      "reference.settings.ide.settings.new.ui",
      "consents",
      "com.intellij.platform.ide.impl.presentationAssistant.PresentationAssistantConfigurable",
      "reference.settings.ide.settings.notifications",
      "Settings.Markdown",
      "reference.settingsdialog.IDE.editor.colors.ConsoleFont",
      "reference.settingsdialog.IDE.editor.colors.ColorSchemeFont",
      "reference.settingsdialog.IDE.editor.colors.DiffAndMerge",
      "preferences.language.and.region",
      "editor.preferences.yamlOptions",
      "editor.preferences.jsonOptions",
      "jupyter.general.settings",
    )

    /**
     * Ids whose local page is removed and whose host page takes over the same id.
     */
    private val ONLY_HOST_CONFIGURABLES_IDS = hashSetOf(
      "actions.on.save",
      "Console",
      "com.intellij.minimap",
      "preferences.externalTools",
      "ssh.settings",
      "rsyncConfigurable",
      "editor.preferences.gutterIcons",
      "editor.preferences.folding",
      "preferences.general",
      "reference.settingsdialog.IDE.editor.postfix.templates",
      "Errors",
      "fileTemplates",
      "preferences.fileTypes",
      "preferences.intentionPowerPack",
      "project.propDebugger",
      "editor.breadcrumbs",
      "preferences.editor.code.editing",
      "editor.reader.mode",
      "editor.preferences.appearance",
      "editor.preferences.completion",
      "editor.preferences.inline.completion",
      "Settings.Markdown.SmartKeys",
      "editor.stickyLines",
      "Template Data Languages",
      "database.data.views.appearance",
      "database.data.csv.formats",
      "DSTables",
      "jupyter.settings.vcs",
      "preferences.pathVariables",
      "reference.idesettings.debugger.python",
      "pyconsole",
      "com.intellij.python.django.customization.DjangoModulesConfigurable",
      "com.intellij.python.pro.flask.configuration.FlaskConfigurable",
    )

    // ids of client configurables that are not reported as missing a host replacement at application level
    private val PROJECT_LEVEL_CONFIGURABLES = hashSetOf(
      "fileTemplates",
      "ssh.settings",
      "actions.on.save",
      "editor.reader.mode",
      "Errors",
      "Template Data Languages",
      "jupyter.settings.vcs",
      "preferences.pathVariables",
      "preferences.general",
    )

    private const val EDITOR_PREFERENCES_SMART_KEYS = "editor.preferences.smartKeys"

    // mapping of configurable.id to a function that returns configurable with children that come from client.
    // These configurables are replaced by corresponding host configurables. Children from client migrate into host hierarchy.
    private val CLIENT_TO_HOST_CHILDREN_IDS: Map<String, () -> Configurable.Composite> = mapOf(
      EDITOR_PREFERENCES_SMART_KEYS to ::EditorSmartKeysConfigurable,
    )

    /**
     * Ids removed from both the local and host pages.
     */
    private val DROP_CONFIGURABLES_IDS = hashSetOf(
      "CodeWithMe"
    )
  }
}

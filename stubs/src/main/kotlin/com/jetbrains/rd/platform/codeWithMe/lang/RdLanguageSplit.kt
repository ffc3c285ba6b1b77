// Stand-in for the remote-development platform's check of how a language plugin is split between
// frontend and backend: the split table says where the extensions of each extension point must run;
// a plugin's modules are checked against it. This stand-in's table is empty (it knows no split
// rules), so a plugin's one module reports no extensions; the backend answers the RPC the same way.
package com.jetbrains.rd.platform.codeWithMe.lang

import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.platform.rpc.RemoteApis

class RdLanguageSplitHelper(private val moduleType: ModuleType) {
  /** The plugin's modules, with the extensions of each that the split table knows, and the mandatory extensions the plugin lacks. */
  fun collectModulesInfo(pluginDescriptor: IdeaPluginDescriptor): ModulesInfo {
    val table = splitTable
    val extensions = table.map { row ->
      ExtensionInfo(row.epName.displayName, row.whereItRuns, row.whereItRuns.allowedTypes.contains(moduleType), Severity.ERROR, emptyList())
    }
    return ModulesInfo(listOf(ModuleInfo("Main module of ${pluginDescriptor.pluginId.idString}", moduleType, extensions)), emptyList())
  }

  companion object {
    /** The rows of the split table this stand-in knows: none. */
    private val splitTable: List<CsvRow> = emptyList()

    enum class ModuleType { FE, BE, COMMON }

    enum class WhereItRuns(vararg allowed: ModuleType) {
      COMMON(ModuleType.COMMON),
      FE(ModuleType.FE, ModuleType.COMMON),
      BE(ModuleType.BE, ModuleType.COMMON),
      FE_OR_BE(ModuleType.FE, ModuleType.BE, ModuleType.COMMON);

      /** The kinds of module where such an extension may be. */
      val allowedTypes: Set<ModuleType> = allowed.toSet()
    }

    enum class Severity { ERROR, WARNING }

    data class ExtensionInfo(
      val epName: String,
      val whereItRuns: WhereItRuns,
      val isSuccess: Boolean,
      val severity: Severity,
      val implementationList: List<String>,
    )

    data class ModuleInfo(val moduleName: String, val moduleType: ModuleType, val extensions: List<ExtensionInfo>)

    data class ModulesInfo(val modules: List<ModuleInfo>, val missingMandatoryExtensions: List<ExtensionInfo>)

    /** How the split table names an extension point: by name, as the implementations of an interface, or as a topic. */
    sealed class EPNameUnion {
      abstract val displayName: String

      data class EPName(val name: String, val interfaceName: String) : EPNameUnion() {
        override val displayName get() = name
      }

      data class ImplementationsOf(val interfaceName: String) : EPNameUnion() {
        override val displayName get() = interfaceName
      }

      data class Topic(val topicName: String) : EPNameUnion() {
        override val displayName get() = topicName
      }
    }

    /** A row of the split table, as exported from its spreadsheet. */
    data class CsvRow(val order: Int?, val epName: EPNameUnion, val whereItRuns: WhereItRuns)
  }
}

/** The backend's side of the check: its plugins, and the modules of one of them. */
interface RdLanguageSplitRpc {
  suspend fun getPluginIdList(): List<String>
  suspend fun getModulesInfo(pluginId: String): RdLanguageSplitHelper.Companion.ModulesInfo

  companion object {
    fun getInstance(): RdLanguageSplitRpc = RemoteApis.get(RdLanguageSplitRpc::class)
  }
}

/*
 * Merges the module report fetched from the backend over RPC with the one collected locally from
 * the frontend plugin descriptor into one ModulesInfo. Modules are matched by name: a name found
 * on both sides becomes COMMON, otherwise BE or FE. Each extension's allowed flag is then
 * recomputed against that merged type. Missing mandatory extensions are matched by extension point
 * name, and COMMON ones are kept only when both sides report them missing.
 */
package com.jetbrains.thinclient.lang

import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.jetbrains.rd.platform.codeWithMe.lang.RdLanguageSplitHelper
import com.jetbrains.rd.platform.codeWithMe.lang.RdLanguageSplitHelper.Companion.ExtensionInfo
import com.jetbrains.rd.platform.codeWithMe.lang.RdLanguageSplitHelper.Companion.ModuleInfo
import com.jetbrains.rd.platform.codeWithMe.lang.RdLanguageSplitHelper.Companion.ModuleType
import com.jetbrains.rd.platform.codeWithMe.lang.RdLanguageSplitHelper.Companion.ModulesInfo
import com.jetbrains.rd.platform.codeWithMe.lang.RdLanguageSplitHelper.Companion.WhereItRuns
import com.jetbrains.rd.platform.codeWithMe.lang.RdLanguageSplitRpc

object RdLanguageSplitFrontendHelper {
  suspend fun collectAllModulesInfo(frontendPluginDescriptor: IdeaPluginDescriptor,
                                    backendPluginId: String): ModulesInfo {
    val backendModulesInfo = RdLanguageSplitRpc.getInstance().getModulesInfo(backendPluginId)
    val frontendModulesInfo = RdLanguageSplitHelper(ModuleType.FE).collectModulesInfo(frontendPluginDescriptor)

    val allModules = mutableListOf<ModuleInfo>()
    val backendModules = backendModulesInfo.modules.associateBy { it.moduleName }
    val frontendModules = frontendModulesInfo.modules.associateBy { it.moduleName }
    // Set union keeps backend names first, then frontend-only names, so a shared name is handled
    // once.
    val allModuleNames = backendModules.keys + frontendModules.keys
    for (moduleName in allModuleNames) {
      val moduleType = when {
        backendModules.containsKey(moduleName) && frontendModules.containsKey(moduleName) -> ModuleType.COMMON
        backendModules.containsKey(moduleName) -> ModuleType.BE
        frontendModules.containsKey(moduleName) -> ModuleType.FE
        else -> {
          // Unreachable for names taken from allModuleNames, since each comes from one of the two
          // maps.
          error("Module `${moduleName}` is not found in backend and frontend modules")
        }
      }

      // When a module exists on both sides, the backend copy supplies its extensions; the !! holds
      // because the name came from one of the maps.
      val moduleInfo = backendModules[moduleName] ?: frontendModules[moduleName]!!
      // The third ExtensionInfo argument is recomputed, so an extension in a module seen on both
      // sides is flagged by whether its WhereItRuns allows COMMON, not by what either side
      // reported.
      allModules.add(
        ModuleInfo(
          moduleInfo.moduleName,
          moduleType,
          moduleInfo.extensions.map { extensionInfo ->
            ExtensionInfo(
              extensionInfo.epName,
              extensionInfo.whereItRuns,
              extensionInfo.whereItRuns.allowedTypes.contains(moduleType),
              extensionInfo.severity,
              extensionInfo.implementationList
            )
          }
        )
      )
    }

    val allMissingExtensions = mutableListOf<ExtensionInfo>()
    val backendMissingExtensions = backendModulesInfo.missingMandatoryExtensions.associateBy { it.epName }
    val frontendMissingExtensions = frontendModulesInfo.missingMandatoryExtensions.associateBy { it.epName }
    val allMissingExtensionNames = backendMissingExtensions.keys + frontendMissingExtensions.keys
    for (extensionName in allMissingExtensionNames) {
      // The backend entry wins when both sides list the same extension point name.
      val extensionInfo = backendMissingExtensions[extensionName] ?: frontendMissingExtensions[extensionName]!!
      // A COMMON extension missing on only one side is dropped; FE, BE or FE_OR_BE entries are
      // kept if either side reports them.
      if (extensionInfo.whereItRuns == WhereItRuns.COMMON) {
        if (backendMissingExtensions.containsKey(extensionName) && frontendMissingExtensions.containsKey(extensionName)) {
          allMissingExtensions.add(extensionInfo)
        }
      } else {
        allMissingExtensions.add(extensionInfo)
      }
    }

    return ModulesInfo(allModules, allMissingExtensions)
  }
}

package com.jetbrains.thinclient.projectView

import com.intellij.openapi.project.Project
import com.intellij.psi.search.scope.packageSet.NamedScopesHolder
import com.intellij.ui.FileColorManager
import com.jetbrains.codeWithMe.model.RdProjectScope
import java.awt.Color

internal object ProjectScopeUtils {
  /**
   * Acquires color for the given scope according to its [RdProjectScope].
   * If the given scope is a dynamic scope, the requested scope should exist on a frontend side.
   * When the scope cannot be found on frontend's side, one of [RdProjectScope.colorName] or [RdProjectScope.color]
   * must be specified to render the scope properly.
   */
  fun getScopeColor(project: Project, colorManager: FileColorManager, scopeModel: RdProjectScope): Color? {
    // Scopes known on the frontend take precedence; the first holder whose scope has this name and
    // resolves to a color wins.
    val holders = NamedScopesHolder.getAllNamedScopeHolders(project)
    for (holder in holders) {
      val dynamicScope = holder.getScope(scopeModel.name)
      if (dynamicScope != null) {
        val dynamicColorName = dynamicScope.defaultColorName
        if (dynamicColorName != null) {
          val dynamicColor = colorManager.getColor(dynamicColorName)
          if (dynamicColor != null) {
            return dynamicColor
          }
        }
      }
    }
    // Fallback when no local scope supplied a color: the named color from the model, if the color
    // manager knows it.
    val scopeColorName = scopeModel.colorName
    if (scopeColorName != null) {
      val scopeColor = colorManager.getColor(scopeColorName)
      if (scopeColor != null) {
        return scopeColor
      }
    }
    // Last resort is the raw color value from the model; null when neither a name nor a value
    // resolves.
    return scopeModel.color?.let { Color(it) }
  }
}

/*
 * Wraps a protocol scope model as an IntelliJ ScopeDescriptor so chooser lists show its name,
 * color and icon, with only a placeholder search scope behind it.
 */
package com.jetbrains.thinclient.goto_

import com.intellij.ide.util.scopeChooser.ScopeDescriptor
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.ScopeDescriptorModel
import com.jetbrains.rd.platform.colors.toColor
import com.jetbrains.rd.ui.icons.fromModel

import java.awt.Color

import javax.swing.Icon

internal class ProtocolScopeDescriptor(val model: ScopeDescriptorModel, project: Project) : ScopeDescriptor(SearchScopePlaceholder(project)) {
  override fun getDisplayName(): String? = model.name

  /**
   * Color and icon are converted once, at construction.
   */
  private val color: Color? = model.color?.toColor()

  override fun getColor(): Color? = color

  private val icon: Icon? = model.icon?.fromModel()

  override fun getIcon(): Icon? = icon
}

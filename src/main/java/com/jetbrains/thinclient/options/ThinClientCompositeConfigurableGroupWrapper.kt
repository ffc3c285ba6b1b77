/*
 * Presents a remote configurable as a composite settings group that can hold local child
 * configurables. The id, name, modified state, apply, reset, disposal, weight, project level,
 * marker text and cast checks are all passed straight to the remote configurable. The wrapper
 * itself owns only the child list, and it sorts that list by weight on demand. When it builds its
 * component, it gives the remote configurable a builder for a default panel that lists those
 * sorted children.
 */
package com.jetbrains.thinclient.options

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.options.ex.HierarchicalConfigurable
import com.intellij.openapi.options.ex.Weighted
import com.intellij.openapi.options.newEditor.ConfigurableMarkerProvider
import com.intellij.openapi.options.newEditor.ConfigurableProjectProvider
import com.intellij.openapi.options.newEditor.createConfigurablesListPanel
import com.intellij.openapi.project.Project
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel
import org.jetbrains.annotations.Nls

import java.awt.BorderLayout
import java.awt.Component

import javax.swing.JComponent

class ThinClientCompositeConfigurableGroupWrapper(
  private val remoteConfigurable: ThinClientRemoteConfigurable,
  child: Configurable
)
  : Configurable.Composite,
    HierarchicalConfigurable,
    Weighted,
    Configurable.TopComponentProvider,
    Configurable.VariableProjectAppLevel,
    ConfigurableProjectProvider,
    ConfigurableMarkerProvider,
    Configurable.NoScroll,
    Configurable.NoMargin,
    Configurable.ClassCastChecker,
    SearchableConfigurable,
    RemoteConfigurableMarker {

  /**
   * Starts with the constructor's child and only ever grows, because addChild is the only code
   * that changes it.
   */
  private val myChildren = mutableListOf<Configurable>(child)
  /**
   * Cached sorted copy of myChildren, where null means it must be sorted again.
   */
  private var mySortedChildren: Array<Configurable>? = null

  override fun getConfigurables(): Array<Configurable> {
    // Sorts a copy by Weighted.COMPARATOR and caches it. sortedWith is stable, so children with
    // equal weight keep the order in which they were added.
    return mySortedChildren ?: myChildren.toMutableList().sortedWith(Weighted.COMPARATOR).toTypedArray().also {
      mySortedChildren = it
    }
  }

  override fun addChild(configurable: Configurable?): HierarchicalConfigurable {
    // A null child is ignored and leaves the cache in place.
    if (configurable != null) {
      myChildren.add(configurable)
      // Clearing the cache makes the next getConfigurables call sort the list again with the new
      // child included.
      mySortedChildren = null
    }
    // Unlike FrontendRemoteGroupStub, this changes the wrapper itself and returns the same
    // instance.
    return this
  }

  override fun getId(): String {
    return remoteConfigurable.getId()
  }

  override fun createComponent(): JComponent? {
    return remoteConfigurable.createComponent {
      createDefaultContent()
    }
  }

  override fun isModified(): Boolean {
    return remoteConfigurable.isModified()
  }

  override fun apply() {
    remoteConfigurable.apply()
  }

  override fun reset() {
    remoteConfigurable.reset()
  }

  override fun disposeUIResources() {
    remoteConfigurable.disposeUIResources()
  }

  override fun getDisplayName(): @Nls(capitalization = Nls.Capitalization.Title) String {
    return remoteConfigurable.getDisplayName()
  }

  override fun getParentId(): String? {
    return remoteConfigurable.getParentId()
  }

  override fun isAvailable(): Boolean {
    return remoteConfigurable.isAvailable()
  }

  override fun getCenterComponent(controller: Configurable.TopComponentController): Component {
    return remoteConfigurable.getCenterComponent(controller)
  }

  override fun getWeight(): Int {
    return remoteConfigurable.getWeight()
  }

  override fun isProjectLevel(): Boolean {
    return remoteConfigurable.isProjectLevel()
  }

  override fun getProject(): Project? {
    return remoteConfigurable.getProject()
  }

  override fun getMarkerText(): String? {
    return remoteConfigurable.getMarkerText()
  }

  override fun setMarkerText(value: String?) {
    remoteConfigurable.setMarkerText(value)
  }

  /**
   * The cast check goes to the remote configurable, so the answer describes that object and not
   * this wrapper.
   */
  override fun <T : Any> tryToCast(type: Class<T>): Boolean {
    return remoteConfigurable.tryToCast(type)
  }

  override fun toString(): String {
    return remoteConfigurable.toString()
  }

  private fun createDefaultContent(): JComponent {
    val content = BorderLayoutPanel()
    // Padding is 11 on top and 16 on the left, bottom and right.
    content.border = JBUI.Borders.empty(11, 16, 16, 16)
    // The heading uses the description, or the display name when the description is null. The list
    // order follows the weight-sorted configurables.
    content.add(createConfigurablesListPanel(remoteConfigurable.configurableInfo.description ?: remoteConfigurable.configurableInfo.displayName, configurables.toList(), null), BorderLayout.CENTER)
    return content
  }

}

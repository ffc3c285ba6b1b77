package com.jetbrains.thinclient.lux.local

import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.model.LxLocalComponent
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.thinclient.lux.swing.LuxFrontendPanel

import java.awt.Component

/**
 * Allows to bind local components on frontend side.
 */
interface LuxFrontendLocalComponentBinder {

  /**
   * @return true if binder can handle [model]
   */
  fun accept(model: LxLocalComponent): Boolean

  /**
   * Binds [model] to [panel]
   *
   * @param lifetime lifetime of the backing model
   * @param model the model to bind
   * @param panel panel which should be populated with a bound component
   * @return bound awt component
   */
  fun bind(lifetime: Lifetime, model: LxLocalComponent, panel: LuxFrontendPanel): Component

  /**
   * Binders are looked up through this extension point; the first one whose accept returns true is
   * expected to bind the model.
   */
  companion object {
    /**
     * This id must match the extension point declaration in plugin.xml, or no binders will be
     * found.
     */
    val EP_NAME = ExtensionPointName<LuxFrontendLocalComponentBinder>("com.intellij.thinClient.luxFrontendLocalBinder")
  }
}

/*
 * Binds a local component of the LxLocalBeControl kind by returning, as an AWT component, the view
 * that getView builds for its control under the given lifetime; the panel is not used.
 */
package com.jetbrains.thinclient.lux.local

import com.jetbrains.rd.ide.model.LxLocalBeControl
import com.jetbrains.rd.ide.model.LxLocalComponent
import com.jetbrains.rd.ui.bindable.getView
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.thinclient.lux.swing.LuxFrontendPanel

import java.awt.Component

class LuxFrontendLocalBeControlBinder : LuxFrontendLocalComponentBinder {
  override fun accept(model: LxLocalComponent): Boolean {
    return model is LxLocalBeControl
  }

  override fun bind(lifetime: Lifetime, model: LxLocalComponent, panel: LuxFrontendPanel): Component {
    // The cast relies on accept having returned true for this model.
    return (model as LxLocalBeControl).control.getView(lifetime) as Component
  }
}

package com.jetbrains.rdserver.ui.converters

import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Component

/**
 * Turns a component of the host's UI, of the class given as the type argument, into the control the
 * controller shows for it, kept up to date for as long as the lifetime lasts.
 */
interface RdConverter<T : Component> {
  /**
   * Bindings made for the control should end with the lifetime, so the component is no longer
   * followed after that.
   */
  fun convert(component: T, trackOptions: TrackOptions, lifetime: Lifetime): BeControl

  companion object {
    val EP_NAME: ExtensionPointName<RdConverter<*>> = ExtensionPointName.create("com.intellij.rdserver.rdConverter")
  }
}

/**
 * How the host follows a converted component; converters that keep their control up to date by
 * themselves need none of it.
 */
class TrackOptions

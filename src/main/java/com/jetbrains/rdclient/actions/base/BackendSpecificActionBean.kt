/*
 * Describes an XML-registered extension that ties an action id to a customization class, which is
 * created on first use with the owning plugin's descriptor.
 */
package com.jetbrains.rdclient.actions.base

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.PluginAware
import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.extensions.RequiredElement
import com.intellij.util.xmlb.annotations.Attribute
import com.intellij.util.xmlb.annotations.Transient
import com.jetbrains.rdclient.services.BackendSpecificExtensionBean
import kotlin.jvm.JvmField

class BackendSpecificActionBean() : BackendSpecificExtensionBean(), PluginAware {

  /**
   * Must be set through setPluginDescriptor before action is first read, or reading the lateinit
   * field throws.
   */
  private lateinit var pluginDescriptor: PluginDescriptor

  @RequiredElement
  @Attribute("actionId")
  @JvmField
  var actionId: String? = null

  /**
   * Created once per bean on first access; implementationClass must be non-null, and the cast
   * throws if the created object is not a BackendDelegatingActionCustomization.
   */
  val action: BackendDelegatingActionCustomization by lazy {
    ApplicationManager.getApplication().instantiateClass(implementationClass!!,
                                                         pluginDescriptor
    ) as BackendDelegatingActionCustomization
  }

  /**
   * Transient keeps this setter out of the XML binding, so the descriptor is only set by the
   * platform call.
   */
  @Transient
  override fun setPluginDescriptor(pluginDescriptor: PluginDescriptor) {
    this.pluginDescriptor = pluginDescriptor
  }
}

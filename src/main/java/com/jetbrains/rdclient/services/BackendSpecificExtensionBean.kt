/*
 * Extension bean filled from plugin XML attributes: backend names the backend kind and
 * implementationClass names the class to load. Both are marked required.
 */
package com.jetbrains.rdclient.services

import com.intellij.openapi.extensions.RequiredElement
import com.intellij.util.xmlb.annotations.Attribute
import kotlin.jvm.JvmField

open class BackendSpecificExtensionBean {
  @RequiredElement
  @Attribute("backend")
  @JvmField
  var backendKind: String? = null

  @RequiredElement
  @Attribute("implementationClass")
  @JvmField
  var implementationClass: String? = null
}

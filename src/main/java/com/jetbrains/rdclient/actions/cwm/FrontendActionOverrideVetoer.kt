/*
 * Extension point that lets plugins forbid overriding a frontend action by ID; the companion
 * reports a veto when any registered extension refuses.
 */
package com.jetbrains.rdclient.actions.cwm

import com.intellij.openapi.extensions.ExtensionPointName

@Deprecated("This EP is going to be replace soon with a new actions modularization: RDCT-1199")
interface FrontendActionOverrideVetoer {

  fun disallowActionOverride(actionId: String): Boolean

  companion object {
    val EP_NAME: ExtensionPointName<FrontendActionOverrideVetoer> = ExtensionPointName("com.intellij.rdclient.actionOverrideVetoer")

    fun disallowActionOverride(actionId: String): Boolean {
      // A single vetoing extension is enough; none yields false.
      return EP_NAME.findFirstSafe { it.disallowActionOverride(actionId) } != null
    }
  }
}

// Stand-in for the host platform's modality stack: headless, no modal dialog is ever open.
package com.intellij.openapi.application.impl

object LaterInvocator {
  @JvmStatic
  fun forceLeaveAllModals(reason: String) {}
}

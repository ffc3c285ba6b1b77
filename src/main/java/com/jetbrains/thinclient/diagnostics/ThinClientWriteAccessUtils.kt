/*
 * Decides whether the frontend user may edit project files and builds the matching explanation.
 * Editing needs both conditions: the protocol model reports no read-only reason, and the
 * permission host grants write access. A missing permission is reported ahead of any read-only
 * reason. The hint's hyperlink asks for file-editing permission, so a blocked user can request
 * access from the editor.
 */
package com.jetbrains.thinclient.diagnostics

import com.intellij.codeInsight.hint.HintManager
import com.intellij.core.CoreBundle
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.ReadonlyModeReasons
import com.jetbrains.rd.platform.codeWithMe.permissions.PermissionsRequestLevel
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.rdclient.client.protocolModel
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.services.ThinClientPermissionHost
import com.jetbrains.thinclient.services.ThinClientPermissionInteractionManager

import javax.swing.event.HyperlinkEvent
import javax.swing.event.HyperlinkListener

import org.jetbrains.annotations.Nls

object ThinClientWriteAccessUtils {
  /**
   * returns `false` if editing is not allowed and displays hint to request necessary access level
   */
  fun checkAndShowEditorHint(project: Project, editor: Editor): Boolean {
    // If neither a missing permission nor a read-only reason yields text, the generic read-only
    // hint is shown instead.
    if (!canEditFiles(project)) {
      HintManager.getInstance().showInformationHint(editor, getReadOnlyMessage(project)
                                                            ?: CoreBundle.message("editing.read.only.file.hint"), getHyperlinkListener())
      return false
    }
    return true
  }

  internal fun canEditFiles(project: Project): Boolean =
    project.frontendProjectSession.protocolModel.readonlyMode.value == null &&
    ThinClientPermissionHost.getInstance().hasWriteAccess()

  /**
   * Returns null only when write access is granted and no reason is set; for example, with access
   * granted and reason Build, the build description is returned.
   */
  @Nls
  internal fun getReadOnlyMessage(project: Project): String? =
    if (!ThinClientPermissionHost.getInstance().hasWriteAccess())
      PlatformFrontendSplitBundle.message("message.no.write.access")
    else project.frontendProjectSession.protocolModel.readonlyMode.value?.toDescription()

  internal fun getHyperlinkListener(): HyperlinkListener =
    HyperlinkListener { e: HyperlinkEvent ->
      if (e.eventType == HyperlinkEvent.EventType.ACTIVATED) {
        ThinClientPermissionInteractionManager.askForPermissions(PermissionsRequestLevel.EDIT_FILES, "EditorHint")
      }
    }

  /**
   * Because this is an expression, the when must cover every reason, so adding an enum value stops
   * compilation until it gets a message.
   */
  private fun ReadonlyModeReasons.toDescription() = when (this) {
    ReadonlyModeReasons.Build -> PlatformFrontendSplitBundle.message("write.access.provider.description.read.only.mode.reason.build")
    ReadonlyModeReasons.LowOverallPerformance -> PlatformFrontendSplitBundle.message("write.access.provider.description.read.only.mode.reason.low.performance")
    ReadonlyModeReasons.TooManyUser -> PlatformFrontendSplitBundle.message("write.access.provider.description.read.only.mode.reason.too.many.users")
  }
}

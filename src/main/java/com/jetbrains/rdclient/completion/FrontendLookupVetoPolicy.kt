/*
 * Keeps a completion lookup open while the editor is receiving synchronized changes or its markup
 * is being rebuilt. vetoesHidingOnChange returns true to veto hiding if any editor or document
 * synchronizer, or either markup contributor, reports that it is busy.
 */
package com.jetbrains.rdclient.completion

import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.codeInsight.lookup.impl.LookupImplVetoPolicy
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.rdclient.daemon.components.FrontendMarkupHost
import com.jetbrains.rdclient.document.editorSynchronizer
import com.jetbrains.rdclient.document.getDocumentSynchronizer

class FrontendLookupVetoPolicy : LookupImplVetoPolicy {
  override fun vetoesHidingOnChange(lookupImpl: LookupImpl): Boolean {
    val editor = lookupImpl.topLevelEditor
    val project = lookupImpl.project
    val editorMarkupContributor = FrontendMarkupHost.getMarkupContributor(editor)
    // This contributor is looked up by project and document rather than by editor instance.
    val dummyEditorMarkupContributor = FrontendMarkupHost.getMarkupContributor(editor.project!!, editor.document)
    // Each check treats a missing synchronizer or contributor as not busy, so false is returned
    // only when none reports activity.
    if (editor.editorSynchronizer?.isReceivingChange() == true) return true
    if (editor.document.getDocumentSynchronizer(project.frontendProjectSession.appSession)?.isReceivingChange == true) return true
    if (editorMarkupContributor?.isUpdating == true) return true
    if (dummyEditorMarkupContributor?.isUpdating == true) return true
    return false
  }
}

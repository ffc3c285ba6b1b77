/*
 * Hides the frontend action popup hint when a code-completion lookup appears. When the lookup goes
 * away, it asks the auto-import popup to reshow after half a second.
 */
package com.jetbrains.rdclient.intentions

import com.intellij.codeInsight.lookup.Lookup
import com.intellij.codeInsight.lookup.LookupManagerListener
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class FrontendActionPopupLookupListener(val project: Project) : LookupManagerListener {
    override fun activeLookupChanged(oldLookup: Lookup?, newLookup: Lookup?) {
        // A switch straight from one lookup to another matches neither branch, so the hint is left
        // alone.
        if (oldLookup == null && newLookup != null) {
            val host = project.service<FrontendActionPopupHost>()
            host.hideHint()
        } else if (oldLookup != null && newLookup == null) {
            val host = project.service<FrontendActionPopupHost>()
            host.reshowAutoImportPopup(500.toDuration(DurationUnit.MILLISECONDS))
        }
    }
}

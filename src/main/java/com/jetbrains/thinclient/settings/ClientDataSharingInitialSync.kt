/*
 * Pushes the current usage-statistics consent flag to the backend once for each opened project,
 * but only in a controller frontend process.
 */
package com.jetbrains.thinclient.settings

import com.intellij.internal.statistic.persistence.UsageStatisticsPersistenceComponent
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.launchOnUi
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.platform.frontend.split.FrontendProcessInfo
import com.jetbrains.codeWithMe.model.syncedSettingsModel
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rdclient.services.IdeBackend

class ClientDataSharingInitialSync : ProjectActivity {
    override suspend fun execute(project: Project) {
        if (!FrontendProcessInfo.isController()) {
            return
        }
        // The value is read here, off the UI thread, so the UI task sends the flag as it stood
        // when the activity ran.
        val sendData = UsageStatisticsPersistenceComponent.getInstance().isAllowed
        // Bound to the project lifetime, so the send is dropped if the project closes first.
        project.lifetime.launchOnUi {
            IdeBackend.getInstance(project).protocol.syncedSettingsModel.dataSharingEnabled.fire(sendData)
        }
    }
}

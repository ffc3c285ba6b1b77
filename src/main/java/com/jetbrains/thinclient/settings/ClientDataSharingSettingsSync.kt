/*
 * Re-sends the usage-statistics consent flag to the backend of every open project whenever consent
 * is written. The flag is read on the calling thread, and the sends run later on the UI thread.
 */
package com.jetbrains.thinclient.settings

import com.intellij.ide.gdpr.DataSharingSettingsChangeListener
import com.intellij.internal.statistic.persistence.UsageStatisticsPersistenceComponent
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.platform.frontend.split.FrontendProcessInfo
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.syncedSettingsModel
import com.jetbrains.rdclient.services.IdeBackend

class ClientDataSharingSettingsSync : DataSharingSettingsChangeListener {
    private fun updateSendDataSettings() {
        val sendData = UsageStatisticsPersistenceComponent.getInstance().isAllowed
        application.invokeLater {
            ProjectManagerEx.getInstanceEx().openProjects.forEach { project ->
                if (!FrontendProcessInfo.isController()) {
                    return@invokeLater
                }
                IdeBackend.getInstance(project).protocol.syncedSettingsModel.dataSharingEnabled.fire(sendData)
            }
        }
    }

    override fun consentWritten() {
        updateSendDataSettings()
    }
}

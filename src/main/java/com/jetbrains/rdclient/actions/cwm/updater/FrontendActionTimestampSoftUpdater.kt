/*
 * Defines an extension contract that turns an action timestamp model of type T into a soft-updated
 * model of the same type, using a frontend id and data context.
 */
package com.jetbrains.rdclient.actions.cwm.updater

import com.intellij.openapi.actionSystem.DataContext
import com.jetbrains.rd.ide.model.ActionTimestampModel

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Experimental
interface FrontendActionTimestampSoftUpdater<T : ActionTimestampModel> {
    fun softUpdate(frontendId: String, dataContext: DataContext, timestampSetModel: T): T
}

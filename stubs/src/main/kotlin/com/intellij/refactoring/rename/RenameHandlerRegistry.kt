// Stand-in for the host platform's registry of rename handlers (an application service): the
// handlers of the host's rename handler extension point that rename in a data context.
package com.intellij.refactoring.rename

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.ExtensionPointName

open class RenameHandlerRegistry {
  open fun hasAvailableHandler(dataContext: DataContext): Boolean = getRenameHandlers(dataContext).isNotEmpty()

  open fun getRenameHandler(dataContext: DataContext): RenameHandler? = getRenameHandlers(dataContext).singleOrNull()

  open fun getRenameHandlers(dataContext: DataContext): List<RenameHandler?> =
    ExtensionPointName<RenameHandler>("com.intellij.renameHandler").extensionList.filter { it.isRenaming(dataContext) }

  companion object {
    @JvmStatic
    fun getInstance(): RenameHandlerRegistry = service()
  }
}

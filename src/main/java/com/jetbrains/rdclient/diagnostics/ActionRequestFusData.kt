package com.jetbrains.rdclient.diagnostics

import com.intellij.lang.Language
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.LanguageFileType
import com.jetbrains.rdclient.util.idea.getFileTypeByName

/**
 * What the usage statistics record of a request that runs an action: the action and the type and
 * language of the file it runs in (from the editor of the context; an injected language is not known here).
 */
data class ActionRequestFusData(
  val actionId: String,
  val fileType: FileType?,
  val fileLanguage: Language?,
  val injectedLanguage: Language?,
) {
  companion object {
    /**
     * The action id is recorded exactly as given.
     */
    fun from(frontendActionId: String, dataContext: DataContext): ActionRequestFusData {
      val editor = CommonDataKeys.EDITOR.getData(dataContext)
      // With no editor in the context, both the file type and the language are null.
      val fileType = editor?.document?.let { getFileTypeByName(it) }
      // Only a language file type yields a language; any other type leaves it null.
      return ActionRequestFusData(frontendActionId, fileType, (fileType as? LanguageFileType)?.language, null)
    }
  }
}

/** A request that runs an action and tells its statistics data. */
interface ActionRequestFusDataProvider {
  val actionFusData: ActionRequestFusData
}

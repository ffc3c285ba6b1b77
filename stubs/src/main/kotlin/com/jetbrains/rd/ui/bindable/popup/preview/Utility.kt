// Stand-in for the protocol UI's conversion of the backend's intention preview: its HTML, if any.
package com.jetbrains.rd.ui.bindable.popup.preview

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.openapi.fileTypes.FileType
import com.jetbrains.ide.model.popups.RdIntentionPreviewInfo

object Utility {
  @JvmStatic
  fun convertToInfo(info: RdIntentionPreviewInfo?, fileType: FileType, editorFileName: String?): IntentionPreviewInfo? =
    info?.html?.let { IntentionPreviewInfo.Html(it) }
}

/** The backend's preview as the host's preview of a file of the type; null when it has none. */
fun RdIntentionPreviewInfo?.toInfo(fileType: FileType): IntentionPreviewInfo? = Utility.convertToInfo(this, fileType, null)

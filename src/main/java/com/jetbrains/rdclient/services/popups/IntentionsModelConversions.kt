/*
 * Turns a possibly null backend intention preview into the platform's IntentionPreviewInfo by
 * passing it, the file type and an optional editor file name to Utility.convertToInfo.
 */
package com.jetbrains.rdclient.services.popups

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.openapi.fileTypes.FileType
import com.jetbrains.ide.model.popups.RdIntentionPreviewInfo
import com.jetbrains.rd.ui.bindable.popup.preview.Utility

fun RdIntentionPreviewInfo?.toInfo(fileType: FileType,
                                   editorFileName: String? = null): IntentionPreviewInfo? =
  Utility.convertToInfo(this, fileType, editorFileName)

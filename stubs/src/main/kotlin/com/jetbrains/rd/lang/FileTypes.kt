// Stand-in for the remote-development platform's conversion of the model's file types.
package com.jetbrains.rd.lang

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeManager
import com.jetbrains.codeWithMe.model.RdFileType

/** The local file type of the name the backend gave; null when this side knows no such type. */
fun fromModel(fileType: RdFileType): FileType? = FileTypeManager.getInstance().findFileTypeByName(fileType.name)

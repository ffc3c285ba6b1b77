// Stand-in for the host platform's file types: a type per kind of file, and the manager that knows
// the types the descriptor registers (extension point "com.intellij.fileType") by name and extension.
package com.intellij.openapi.fileTypes

import com.intellij.lang.Language
import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.ExtensionPointName
import javax.swing.Icon

interface FileType {
  fun getName(): String
  fun getDescription(): String
  fun getDefaultExtension(): String
  fun getIcon(): Icon?
  fun isBinary(): Boolean
}

/** The type of the files written in a language. */
abstract class LanguageFileType(val language: Language) : FileType {
  override fun isBinary(): Boolean = computeBinary()

  open fun computeBinary(): Boolean = false

  override fun toString() = getName()
}

/** The type of files whose name tells no registered type. */
object UnknownFileType : FileType {
  override fun getName() = "UNKNOWN"
  override fun getDescription() = "Unknown"
  override fun getDefaultExtension() = ""
  override fun getIcon(): Icon? = null
  override fun isBinary() = true
}

class FileTypeManager {
  private val fileTypes get() = ExtensionPointName<FileType>("com.intellij.fileType").extensionList

  fun findFileTypeByName(name: String): FileType? = fileTypes.firstOrNull { it.getName() == name }

  fun getFileTypeByFileName(fileName: String): FileType {
    // Only each type's default extension matches here; the platform also matches other registered
    // extensions and patterns.
    val extension = fileName.substringAfterLast('.', "")
    return fileTypes.firstOrNull { extension.isNotEmpty() && it.getDefaultExtension() == extension } ?: UnknownFileType
  }

  companion object {
    @JvmStatic
    fun getInstance(): FileTypeManager = service()
  }
}

/** Colours the tokens of a file's lexer. */
interface SyntaxHighlighter

/** Colours nothing: plain text. */
class PlainSyntaxHighlighter : SyntaxHighlighter

// Stand-in for the host platform's locations in a file editor (an offset in a text editor).
package com.intellij.openapi.fileEditor

interface FileEditorLocation {
  val editor: FileEditor
}

class TextEditorLocation(val offset: Int, override val editor: TextEditor) : FileEditorLocation

// Stand-in for the remote-development platform's mapping between editor kinds and the locations of
// text controls in the protocol model.
package com.jetbrains.rd.platform.util.idea

import com.intellij.openapi.editor.EditorKind
import com.jetbrains.rd.ide.model.TextControlLocation

fun EditorKind.toLocation(): TextControlLocation = when (this) {
  EditorKind.MAIN_EDITOR -> TextControlLocation.EditorTab
  EditorKind.CONSOLE -> TextControlLocation.Console
  EditorKind.PREVIEW -> TextControlLocation.Preview
  EditorKind.DIFF -> TextControlLocation.Diff
  EditorKind.UNTYPED -> TextControlLocation.Unknown
}

fun TextControlLocation.toEditorKind(): EditorKind = when (this) {
  TextControlLocation.EditorTab -> EditorKind.MAIN_EDITOR
  TextControlLocation.Console -> EditorKind.CONSOLE
  TextControlLocation.Preview -> EditorKind.PREVIEW
  TextControlLocation.Diff -> EditorKind.DIFF
  TextControlLocation.Unknown -> EditorKind.UNTYPED
}

// Stand-in for the host platform's status bar of a project frame: the widgets it shows by id, each
// until its disposable is disposed (headless, nothing is painted: the bar is read through its widgets).
package com.intellij.openapi.wm

import com.intellij.openapi.Disposable
import com.intellij.openapi.fileEditor.FileEditor
import kotlinx.coroutines.flow.StateFlow

interface StatusBar {
  fun getWidget(id: String): StatusBarWidget?

  /** Shows the widget at the anchor ("before X", "after Y" or empty) until the disposable is disposed. */
  fun addWidget(widget: StatusBarWidget, anchor: String, parentDisposable: Disposable)

  fun removeWidget(id: String)

  /** Shows the widget's presentation anew. */
  fun updateWidget(id: String)

  /** The file editor selected in the bar's frame, as the selection changes. */
  val currentEditor: StateFlow<FileEditor?>
}

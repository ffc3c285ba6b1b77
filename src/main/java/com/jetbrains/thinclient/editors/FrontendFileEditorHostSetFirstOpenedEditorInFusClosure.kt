package com.jetbrains.thinclient.editors

import com.intellij.openapi.fileEditor.impl.text.TextEditorImpl
import com.intellij.openapi.fileEditor.impl.text.performWhenLoaded
import com.intellij.platform.ide.diagnostic.startUpPerformanceReporter.FUSProjectHotStartUpMeasurer
import kotlinx.coroutines.CoroutineScope

// Reports the editor as the first opened one once it has loaded and has a project.
internal class FrontendFileEditorHostSetFirstOpenedEditorInFusClosure(
  private val textEditor: TextEditorImpl,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Runs only after the editor has loaded; an editor without a project is not reported.
    performWhenLoaded(textEditor) {
      val project = textEditor.editor.project ?: return@performWhenLoaded
      FUSProjectHotStartUpMeasurer.firstOpenedEditor(textEditor.file, project)
    }
  }
}

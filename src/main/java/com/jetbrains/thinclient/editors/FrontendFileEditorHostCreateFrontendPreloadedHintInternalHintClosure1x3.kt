/*
 * Waits until the composite reports that it is available, then passes it, the file and the
 * composite model lifetime to the host's setFirstOpenedEditorInFus.
 */
package com.jetbrains.thinclient.editors

import com.intellij.openapi.fileEditor.impl.EditorComposite
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineScope

internal class FrontendFileEditorHostCreateFrontendPreloadedHintInternalHintClosure1x3(
  private val composite: EditorComposite,
  private val host: FrontendFileEditorHost,
  private val file: VirtualFile,
  private val compositeModelLifetime: Lifetime
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(coroutineScope: CoroutineScope) {
    // Suspending here first means the host never receives a composite that is not yet available.
    composite.waitForAvailable()
    host.setFirstOpenedEditorInFus(composite, file, compositeModelLifetime)
  }
}

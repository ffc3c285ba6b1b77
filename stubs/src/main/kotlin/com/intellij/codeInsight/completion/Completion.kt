// Stand-in for the host platform's completion: the confidences asked before the completion list pops
// up by itself while typing, the frontend's completion from the backend, on for the editors it
// serves, and the completion service (the host stand-in runs no completion process of its own).
package com.intellij.codeInsight.completion

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.util.ThreeState
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.ConcurrentHashMap

/** Says whether the completion list should not pop up by itself; UNSURE leaves it to the others. */
abstract class CompletionConfidence {
  open fun shouldSkipAutopopup(editor: Editor, contextElement: PsiElement, psiFile: PsiFile, offset: Int): ThreeState = ThreeState.UNSURE

  companion object {
    private val EP = ExtensionPointName<CompletionConfidence>("com.intellij.completion.confidence")

    /** Whether the list does not pop up by itself at the offset: the first confidence that is sure decides; none: it pops up. */
    @JvmStatic
    fun shouldSkipAutopopup(editor: Editor, contextElement: PsiElement, psiFile: PsiFile, offset: Int): Boolean =
      EP.extensionList.map { it.shouldSkipAutopopup(editor, contextElement, psiFile, offset) }.firstOrNull { it != ThreeState.UNSURE } == ThreeState.YES
  }
}

/** The frontend's completion, whose lists come from the backend, in the editors it serves. */
object NewRdCompletionSupport {
  private val editors = ConcurrentHashMap.newKeySet<Editor>()

  fun isFrontendRdCompletionOn(editor: Editor): Boolean = editor in editors

  /** The frontend's completion serves the editor while the lifetime lasts. */
  fun serve(editor: Editor, lifetime: Lifetime) {
    lifetime.bracketIfAlive({ editors.add(editor) }, { editors.remove(editor) })
  }
}

/** A completion that runs: whether it popped up by itself while typing. */
interface CompletionProcess {
  fun isAutopopupCompletion(): Boolean
}

class CompletionService private constructor() {
  /** The host's completion process that runs: none here, the lookups are the backend's. */
  val currentCompletion: CompletionProcess? get() = null

  companion object {
    private val instance = CompletionService()

    @JvmStatic
    fun getCompletionService(): CompletionService = instance
  }
}

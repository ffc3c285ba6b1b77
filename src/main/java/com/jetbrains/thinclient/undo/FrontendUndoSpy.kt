package com.jetbrains.thinclient.undo

import com.intellij.openapi.command.impl.UndoSpy
import com.jetbrains.rd.ide.requests.ChangeScope

/** The frontend's undo spy: it also hears where each change scope of a patch starts and ends. */
interface FrontendUndoSpy : UndoSpy {
  /**
   * Called as a change scope of a patch begins.
   */
  fun patchPrologue(changeScope: ChangeScope)

  /**
   * Pairs with patchPrologue for the same scope.
   */
  fun patchEpilogue(changeScope: ChangeScope)
}

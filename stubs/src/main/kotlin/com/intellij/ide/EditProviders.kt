// Stand-in for the host platform's edit providers: what a view gives to the Copy, Cut, Paste and
// Delete actions, which ask it whether they apply in the data context and then let it do the work.
package com.intellij.ide

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.DataContext

interface CopyProvider {
  fun performCopy(dataContext: DataContext)
  fun isCopyEnabled(dataContext: DataContext): Boolean
  fun isCopyVisible(dataContext: DataContext): Boolean
  fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT
}

interface CutProvider {
  fun performCut(dataContext: DataContext)
  fun isCutEnabled(dataContext: DataContext): Boolean
  fun isCutVisible(dataContext: DataContext): Boolean
  fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT
}

interface PasteProvider {
  fun performPaste(dataContext: DataContext)
  fun isPastePossible(dataContext: DataContext): Boolean
  fun isPasteEnabled(dataContext: DataContext): Boolean
  fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT
}

interface DeleteProvider {
  fun deleteElement(dataContext: DataContext)
  fun canDeleteElement(dataContext: DataContext): Boolean
  fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT
}

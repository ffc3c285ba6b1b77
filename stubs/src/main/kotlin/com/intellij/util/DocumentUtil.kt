// Stand-in for the host platform's document helpers: a bulk of changes to a document. The stand-in
// document tells its listeners of each change as it is made, so the bulk just runs.
package com.intellij.util

import com.intellij.openapi.editor.Document

object DocumentUtil {
  @JvmStatic
  fun executeInBulk(document: Document, task: Runnable) = task.run()
}

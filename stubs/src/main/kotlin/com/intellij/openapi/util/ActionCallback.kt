// Stand-in for the host platform's callbacks of actions that end later: here, those already done.
package com.intellij.openapi.util

class ActionCallback private constructor() {
  companion object {
    @JvmField
    val DONE = ActionCallback()
  }
}

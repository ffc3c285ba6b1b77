// Stand-in for the host platform's editor gutter: the data it gives to actions run from it.
package com.intellij.openapi.editor.ex

import com.intellij.openapi.actionSystem.DataKey
import javax.swing.JComponent

abstract class EditorGutterComponentEx : JComponent() {
  companion object {
    /** The logical line under the mouse when an action runs from the gutter. */
    @JvmField
    val LOGICAL_LINE_AT_CURSOR: DataKey<Int> = DataKey.create("EditorGutter.LOGICAL_LINE_AT_CURSOR")
  }
}

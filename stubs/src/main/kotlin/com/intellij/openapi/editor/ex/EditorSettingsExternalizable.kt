// Stand-in for the host platform's editor settings of the application.
package com.intellij.openapi.editor.ex

class EditorSettingsExternalizable private constructor() {
  /** Whether breadcrumbs show above the editor (else below). */
  var isBreadcrumbsAbove: Boolean = false

  companion object {
    private val instance = EditorSettingsExternalizable()

    @JvmStatic
    fun getInstance(): EditorSettingsExternalizable = instance
  }
}

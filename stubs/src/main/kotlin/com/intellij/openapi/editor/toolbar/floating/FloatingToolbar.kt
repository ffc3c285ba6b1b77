// Stand-in for the host platform's floating toolbars of editors: each text editor has a toolbar per
// provider (extension point "com.intellij.editorFloatingToolbarProvider"), which the provider shows
// and hides.
package com.intellij.openapi.editor.toolbar.floating

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.extensions.ExtensionPointName

interface FloatingToolbarComponent {
  fun scheduleShow()
  fun scheduleHide()
}

interface FloatingToolbarProvider {
  /** The action group the toolbar shows. */
  val actionGroupId: String

  /** Whether the toolbar hides by itself when the mouse leaves the editor. */
  val autoHideable: Boolean

  /** The provider takes over the toolbar of an editor, until the disposable is disposed. */
  fun register(dataContext: DataContext, component: FloatingToolbarComponent, parentDisposable: Disposable) {}

  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName<FloatingToolbarProvider>("com.intellij.editorFloatingToolbarProvider")
  }
}

abstract class AbstractFloatingToolbarProvider(override val actionGroupId: String) : FloatingToolbarProvider {
  override val autoHideable: Boolean get() = true
}

/** A toolbar of an editor: headless, it only knows whether it is shown. */
class EditorFloatingToolbar(val provider: FloatingToolbarProvider) : FloatingToolbarComponent {
  @Volatile
  var isShown: Boolean = false
    private set

  override fun scheduleShow() {
    isShown = true
  }

  override fun scheduleHide() {
    isShown = false
  }
}

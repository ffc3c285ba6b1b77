/*
 * Implements a parameterless suspend function type; invoking it returns at once.
 */
package com.jetbrains.thinclient.fileEditors

// Does nothing
internal class LightModeEditorMigrationServiceSetNewOpenedTabsClosure3 : suspend () -> Unit {
  override suspend fun invoke() {
  }
}

/*
 * Lets frontend editor composites show a loading skeleton, with registry keys that switch it on or
 * off and set its delay.
 */
package com.jetbrains.thinclient.editors

import com.intellij.openapi.fileEditor.FileEditorComposite
import com.intellij.openapi.fileEditor.impl.EditorSkeletonPolicy
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.ThreeState

class ThinClientEditorSkeletonPolicy : EditorSkeletonPolicy {
  override fun shouldShowSkeleton(fileEditorComposite: FileEditorComposite): ThreeState {
    // The registry default of true applies when the key is absent. The composite argument is
    // ignored, so every composite gets the same answer.
    val isEnabled = Registry.`is`("frontend.editor.skeleton.enabled", true)
    return ThreeState.fromBoolean(isEnabled)
  }

  override fun getSkeletonDelayMs(fileEditorComposite: FileEditorComposite): Long {
    // The delay is read as an int, 300 ms by default, and widened to Long. The composite argument
    // is ignored here too.
    return Registry.intValue("frontend.editor.skeleton.delay.ms", 300).toLong()
  }
}

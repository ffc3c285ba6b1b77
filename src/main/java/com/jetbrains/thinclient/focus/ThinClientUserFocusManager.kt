/*
 * Thin-client focus manager that answers false to shouldSkipUpdatingFocusProperty, so the base
 * manager never skips updating that property.
 */
package com.jetbrains.thinclient.focus

import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.codeWithMe.focus.UserFocusManager
import kotlinx.coroutines.CoroutineScope

internal class ThinClientUserFocusManager(
  project: Project,
  coroutineScope: CoroutineScope,
) : UserFocusManager(project, coroutineScope) {
  override fun shouldSkipUpdatingFocusProperty(): Boolean {
    return false
  }
}

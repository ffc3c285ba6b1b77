// Stand-in for the host platform's handlers of "no project is open" (extension point
// "com.intellij.noProjectStateHandler"): a handler given for the state is run instead of showing
// the welcome screen.
package com.intellij.openapi.wm.ex

import com.intellij.openapi.project.Project

interface NoProjectStateHandler {
  /** What to run when no project is open, or null to leave it to others. */
  fun createHandler(): (suspend () -> Project?)?
}

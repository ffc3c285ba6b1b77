// Stand-in for the host platform's additions to the left of the navigation bar (extension point
// "com.intellij.navbar.leftSideExtension"): each one may add to the bar's panel of a project.
package com.intellij.ide.navigationToolbar

import com.intellij.openapi.project.Project
import javax.swing.JComponent

interface NavBarLeftSideExtension {
  fun process(panel: JComponent, project: Project)
}

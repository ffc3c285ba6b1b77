// Stand-in for the host platform's context of an action's preview: the project, file and editor place.
package com.intellij.modcommand

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

data class ActionContext(val project: Project, val file: PsiFile, val offset: Int)

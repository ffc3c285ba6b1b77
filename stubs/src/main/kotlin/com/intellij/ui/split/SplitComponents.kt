// Stand-in for the host platform's split components: a component of the frontend whose model lives
// on the backend, known by its place and the model's id; here it is a panel named after both, emptied
// when its scope ends.
package com.intellij.ui.split

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import javax.swing.JComponent
import javax.swing.JPanel

data class SplitComponentId(val placeId: String, val modelUid: Int)

object SplitComponentProvider {
  fun createComponent(project: Project, scope: CoroutineScope, placeId: String, modelUid: Int): JComponent {
    val component = JPanel().apply { name = "$placeId:$modelUid" }
    scope.coroutineContext[Job]?.invokeOnCompletion { component.removeAll() }
    return component
  }
}

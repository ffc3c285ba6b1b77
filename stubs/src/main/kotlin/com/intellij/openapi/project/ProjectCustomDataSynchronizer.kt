// Stand-in for the host platform's consumers of a project's extra data (extension point
// "com.intellij.projectCustomDataSynchronizer"): each takes the data of its id.
package com.intellij.openapi.project

import com.intellij.openapi.extensions.ExtensionPointName
import kotlin.reflect.KType

interface ProjectCustomDataSynchronizer<TData : Any> {
  val id: String
  val dataType: KType

  suspend fun consumeValue(project: Project, value: TData)

  @Suppress("UNCHECKED_CAST")
  suspend fun consumeValueAny(project: Project, value: Any) = consumeValue(project, value as TData)

  companion object {
    val EP_NAME = ExtensionPointName<ProjectCustomDataSynchronizer<*>>("com.intellij.projectCustomDataSynchronizer")
  }
}

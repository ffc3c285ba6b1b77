// Stand-in for the host platform's per-document markup models, one per document and project.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.ex.MarkupModelImpl
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import java.util.concurrent.ConcurrentHashMap

object DocumentMarkupModel {
  private val modelsKey = Key<ConcurrentHashMap<Any, MarkupModel>>("DocumentMarkupModel.models")
  private val noProject = Any()

  /** The document's markup model in the project; created when [create] is true, else null when there is none. */
  @JvmStatic
  fun forDocument(document: Document, project: Project?, create: Boolean): MarkupModel? {
    val models = synchronized(document) {
      document.getUserData(modelsKey) ?: ConcurrentHashMap<Any, MarkupModel>().also { document.putUserData(modelsKey, it) }
    }
    val key = project ?: noProject
    return if (create) models.computeIfAbsent(key) { MarkupModelImpl(document) } else models[key]
  }
}

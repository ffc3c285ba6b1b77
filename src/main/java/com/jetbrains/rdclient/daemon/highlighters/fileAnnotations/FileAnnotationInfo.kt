/*
 * Holds the editable description and severity type of one backend file annotation, along with the
 * banner component currently shown for it, if any.
 */
package com.jetbrains.rdclient.daemon.highlighters.fileAnnotations

import com.intellij.codeInsight.intention.impl.FileLevelIntentionComponent
import com.jetbrains.rd.ide.model.FileAnnotationHighlighterModel
import com.jetbrains.rd.ide.model.FileAnnotationType

data class FileAnnotationInfo(var description: String, var type: FileAnnotationType) {
  constructor(model: FileAnnotationHighlighterModel) : this(model.description, model.type)

  var component: FileLevelIntentionComponent? = null
}

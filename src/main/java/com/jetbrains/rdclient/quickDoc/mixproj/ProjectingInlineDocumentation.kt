/*
 * Holds fixed, already rendered documentation text for one range. That range is reported as both
 * the documentation range and its owner's range, and no owner target is given.
 */
package com.jetbrains.rdclient.quickDoc.mixproj

import com.intellij.openapi.util.TextRange
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.platform.backend.documentation.InlineDocumentation

class ProjectingInlineDocumentation(val range: TextRange,val text: String) : InlineDocumentation {
  override fun getOwnerTarget(): DocumentationTarget? = null

  override fun getDocumentationRange(): TextRange = range

  override fun getDocumentationOwnerRange(): TextRange? = range

  override fun renderText(): String? = text
}

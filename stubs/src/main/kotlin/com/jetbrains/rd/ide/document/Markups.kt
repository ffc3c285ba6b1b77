// Stand-in for the protocol platform's markup of shared documents (the markup models by key that
// the document's markup extension holds), the document log whose shrinking markup can hold back,
// and comparing document versions.
package com.jetbrains.rd.ide.document

import com.jetbrains.rd.ide.model.AbstractDocumentVersion
import com.jetbrains.rd.ide.model.RdDocumentModel
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.ide.model.RdMarkupKey
import com.jetbrains.rd.ide.model.RdMarkupModelBase
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ViewableMap
import java.util.concurrent.CopyOnWriteArrayList

/** The markup models of the document, by project. */
fun RdDocumentModel.getMarkups(): ViewableMap<RdMarkupKey, RdMarkupModelBase> = markups

/** Tells whether the history of document changes may be dropped up to a version. */
interface DocumentLogShrinkingSuppressor {
  fun canShrink(documentVersion: RdDocumentVersion): Boolean
}

/** The changes of documents are kept until no suppressor holds them back. */
object DocumentLog {
  private val suppressors = CopyOnWriteArrayList<DocumentLogShrinkingSuppressor>()

  fun registerSuppressor(lifetime: Lifetime, suppressor: DocumentLogShrinkingSuppressor) = suppressors.addUnique(lifetime, suppressor)

  fun canShrink(version: RdDocumentVersion): Boolean = suppressors.all { it.canShrink(version) }
}

/** The version counts more than [changes] changes. */
fun AbstractDocumentVersion.moreThan(changes: Int): Boolean = (this as RdDocumentVersion).value > changes

/*
 * Converts code vision data between the rd protocol model types and the IntelliJ platform
 * codeVision types. Entries and their extra actions go one way, from protocol to platform.
 * Relative ordering and anchor kind go both ways, so a value can be converted out and back again.
 * Each converter is a `when` over known subtypes or enum values. Every converter except the
 * protocol anchor-kind one throws IllegalStateException on an unmatched case. The functions keep
 * no state and can be called in any order.
 */
package com.jetbrains.rdclient.codeVision

import com.intellij.codeInsight.codeVision.CodeVisionEntry
import com.intellij.codeInsight.codeVision.CodeVisionEntryExtraActionModel
import com.jetbrains.rd.ide.model.CodeVisionAnchorKind
import com.jetbrains.rd.ide.model.CodeVisionEntryBase
import com.jetbrains.rd.ide.model.CodeVisionRelativeOrdering
import com.jetbrains.rd.ide.model.CodeVisionRelativeOrderingAfter
import com.jetbrains.rd.ide.model.CodeVisionRelativeOrderingBefore
import com.jetbrains.rd.ide.model.CodeVisionRelativeOrderingFirst
import com.jetbrains.rd.ide.model.CodeVisionRelativeOrderingLast
import com.jetbrains.rd.ide.model.CounterCodeVisionEntry
import com.jetbrains.rd.ide.model.RichTextCodeVisionEntry
import com.jetbrains.rd.ide.model.TextCodeVisionEntry
import com.jetbrains.rd.ide.model.ZombieCodeVisionEntry
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rdclient.util.idea.ui.toRichText
import java.awt.Color

/**
 * Copies only the display text and the action id into the platform extra-action model.
 */
fun com.jetbrains.rd.ide.model.CodeVisionEntryExtraActionModel.toIdeaModel(): com.intellij.codeInsight.codeVision.CodeVisionEntryExtraActionModel {
  return CodeVisionEntryExtraActionModel(displayText, actionId)
}

/**
 * Builds the platform entry that matches the protocol entry's concrete subtype. Protocol fields
 * are passed straight through, apart from the icon, the extra actions and the rich-text text.
 */
fun CodeVisionEntryBase.toIdeaModel(): CodeVisionEntry {
  // The icon is converted once, before the branch, and stays null when the protocol entry has
  // none; every branch reuses this local.
  val icon = icon?.fromModel()
  // Counter, text and rich-text entries map their extra actions one by one, keeping their order,
  // while the zombie entry takes none. The zombie constructor takes its arguments in a different
  // order: provider id, long presentation, tooltip, icon, count and then text. Rich text is
  // converted with a fully transparent java.awt.Color. Any other subtype throws an error that
  // names its class.
  return when (this) {
    is CounterCodeVisionEntry -> com.intellij.codeInsight.codeVision.ui.model.CounterCodeVisionEntry(
      count, text, providerId,
      icon, longPresentation, tooltip,
      extraActions.map { it.toIdeaModel() })

    is TextCodeVisionEntry -> com.intellij.codeInsight.codeVision.ui.model.TextCodeVisionEntry(text, providerId, icon, longPresentation, tooltip,
                                                                          extraActions.map {
                                                                            it.toIdeaModel()
                                                                          })

    is RichTextCodeVisionEntry -> com.intellij.codeInsight.codeVision.ui.model.RichTextCodeVisionEntry(
      providerId,
      text.toRichText(Color(0, 0, 0, 0)),
      icon,
      longPresentation,
      tooltip,
      extraActions.map { it.toIdeaModel() })

    is ZombieCodeVisionEntry -> com.intellij.codeInsight.codeVision.ui.model.ZombieCodeVisionEntry(providerId, longPresentation, tooltip, icon,
                                                                               count,
                                                                               text)
    else -> throw IllegalStateException("No matching for ${this::class.java}")
  }
}

/**
 * After and Before keep the referenced provider id, while First and Last carry no data and are
 * built as new protocol objects. Any other platform subclass throws an error naming its class.
 */
fun com.intellij.codeInsight.codeVision.CodeVisionRelativeOrdering.toRdModel(): CodeVisionRelativeOrdering {
  return when (this) {
    is com.intellij.codeInsight.codeVision.CodeVisionRelativeOrdering.CodeVisionRelativeOrderingAfter -> CodeVisionRelativeOrderingAfter(
      id)
    is com.intellij.codeInsight.codeVision.CodeVisionRelativeOrdering.CodeVisionRelativeOrderingBefore -> CodeVisionRelativeOrderingBefore(
      id)
    is com.intellij.codeInsight.codeVision.CodeVisionRelativeOrdering.CodeVisionRelativeOrderingFirst -> CodeVisionRelativeOrderingFirst()
    is com.intellij.codeInsight.codeVision.CodeVisionRelativeOrdering.CodeVisionRelativeOrderingLast -> CodeVisionRelativeOrderingLast()
    else -> throw IllegalStateException("No matching for ${this::class.java}")
  }
}

/**
 * The reverse of toRdModel above. First and Last are referenced without a constructor call, so
 * each maps to the one shared platform value, not a fresh instance.
 */
fun CodeVisionRelativeOrdering.toIdeaModel(): com.intellij.codeInsight.codeVision.CodeVisionRelativeOrdering =
  when (this) {
    is CodeVisionRelativeOrderingAfter -> com.intellij.codeInsight.codeVision.CodeVisionRelativeOrdering.CodeVisionRelativeOrderingAfter(
      id)
    is CodeVisionRelativeOrderingBefore -> com.intellij.codeInsight.codeVision.CodeVisionRelativeOrdering.CodeVisionRelativeOrderingBefore(
      id)
    is CodeVisionRelativeOrderingFirst -> com.intellij.codeInsight.codeVision.CodeVisionRelativeOrdering.CodeVisionRelativeOrderingFirst
    is CodeVisionRelativeOrderingLast -> com.intellij.codeInsight.codeVision.CodeVisionRelativeOrdering.CodeVisionRelativeOrderingLast
    else -> throw IllegalStateException("No matching for ${this::class.java}")
  }

/**
 * Matches each platform anchor kind by name; an unlisted value reaches error(), which throws
 * IllegalStateException.
 */
fun com.intellij.codeInsight.codeVision.CodeVisionAnchorKind.toRdModel() = when (this) {
  com.intellij.codeInsight.codeVision.CodeVisionAnchorKind.Top -> CodeVisionAnchorKind.Top
  com.intellij.codeInsight.codeVision.CodeVisionAnchorKind.Right -> CodeVisionAnchorKind.Right
  com.intellij.codeInsight.codeVision.CodeVisionAnchorKind.NearScroll -> CodeVisionAnchorKind.NearScroll
  com.intellij.codeInsight.codeVision.CodeVisionAnchorKind.EmptySpace -> CodeVisionAnchorKind.EmptySpace
  com.intellij.codeInsight.codeVision.CodeVisionAnchorKind.Default -> CodeVisionAnchorKind.Default
  else -> error("No matching for $this")
}

/**
 * This `when` has no else branch, so the compiler requires every protocol anchor kind to be
 * listed. Adding a protocol value therefore fails to compile until it is mapped here.
 */
fun CodeVisionAnchorKind.toIdeaModel() = when (this) {
  CodeVisionAnchorKind.Top -> com.intellij.codeInsight.codeVision.CodeVisionAnchorKind.Top
  CodeVisionAnchorKind.Right -> com.intellij.codeInsight.codeVision.CodeVisionAnchorKind.Right
  CodeVisionAnchorKind.NearScroll -> com.intellij.codeInsight.codeVision.CodeVisionAnchorKind.NearScroll
  CodeVisionAnchorKind.EmptySpace -> com.intellij.codeInsight.codeVision.CodeVisionAnchorKind.EmptySpace
  CodeVisionAnchorKind.Default -> com.intellij.codeInsight.codeVision.CodeVisionAnchorKind.Default
}

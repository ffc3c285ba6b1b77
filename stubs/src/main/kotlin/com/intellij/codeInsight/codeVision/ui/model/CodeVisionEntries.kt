// Stand-in for the host's kinds of code vision entries: a text, a count with its text, a rich text,
// a "zombie" kept from an earlier session, and an entry of no width.
package com.intellij.codeInsight.codeVision.ui.model

import com.intellij.codeInsight.codeVision.CodeVisionEntry
import com.intellij.codeInsight.codeVision.CodeVisionEntryExtraActionModel
import com.intellij.codeInsight.codeVision.ui.model.richText.RichText
import javax.swing.Icon

class TextCodeVisionEntry(val text: String, providerId: String, icon: Icon?, longPresentation: String, tooltip: String,
                          extraActions: List<CodeVisionEntryExtraActionModel>) :
  CodeVisionEntry(providerId, icon, longPresentation, tooltip, extraActions)

class CounterCodeVisionEntry(val count: Int, val text: String, providerId: String, icon: Icon?, longPresentation: String, tooltip: String,
                             extraActions: List<CodeVisionEntryExtraActionModel>) :
  CodeVisionEntry(providerId, icon, longPresentation, tooltip, extraActions)

class RichTextCodeVisionEntry(providerId: String, val text: RichText, icon: Icon?, longPresentation: String, tooltip: String,
                              extraActions: List<CodeVisionEntryExtraActionModel>) :
  CodeVisionEntry(providerId, icon, longPresentation, tooltip, extraActions)

class ZombieCodeVisionEntry(providerId: String, longPresentation: String, tooltip: String, icon: Icon?, val count: Int, val text: String) :
  CodeVisionEntry(providerId, icon, longPresentation, tooltip, emptyList())

class ZeroWidthCodeVisionEntry(providerId: String) : CodeVisionEntry(providerId, null, "", "", emptyList())

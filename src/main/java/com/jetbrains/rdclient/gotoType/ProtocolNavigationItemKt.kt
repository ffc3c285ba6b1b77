/*
 * Derives display names and container labels from the text parts of a SearchItemData. The
 * navigation item uses the name for its PSI text and equality checks.
 */
@file:JvmName("ProtocolNavigationItemKt")

package com.jetbrains.rdclient.gotoType

import com.jetbrains.rd.ide.model.SearchItemData

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
fun getProtocolNavigationName(searchItemData: SearchItemData): String {
  // first() throws NoSuchElementException when the display text has no parts.
  val displayTextParts = searchItemData.displayText.parts

  val firstTextPart = displayTextParts.first().text
  val hasDotText = displayTextParts.any { it.text.trim() == "." }
  val fullText = displayTextParts.joinToString(separator = "") { it.text }

  // Parts "Foo", ".", "Bar" give "Foo.Bar". Parts "x: ", "int", " (in C)" give "x: int". A single
  // part "Foo (in Bar)" gives "Foo" after the container is removed and the rest trimmed.
  return if (hasDotText) {
    fullText
  }
  else if (firstTextPart.endsWith(": ") || firstTextPart.endsWith("-> ")) {
    displayTextParts.take(2).joinToString(separator = "") { it.text }
  }
  else {
    // drop the "(in ...)" container part from the name
    containerTextInFinalTextRegex.find(fullText)?.let { fullText.removeRange(it.range) }?.trim() ?: fullText.trim()
  }
}

@ApiStatus.Internal
fun tryGetProtocolContainerText(searchItemData: SearchItemData): String? {
  // Returns the group from the first part whose text ends in "(in ...)". For example, "Foo (in
  // Bar.Baz)" yields "Bar.Baz", and null is returned if no part matches.
  for (part in searchItemData.displayText.parts) {
    val match = containerTextPartRegex.find(part.text)
    val containerText = match?.groupValues?.getOrNull(1)
    if (containerText != null) return containerText
  }
  return null
}

private val containerTextPartRegex = "^.*\\(in (.+)\\)$".toRegex()
/**
 * The greedy .+ spans from the first "(in " to the last ")", so any text between them is removed
 * as well.
 */
private val containerTextInFinalTextRegex = "\\(in .+\\)".toRegex()

/*
 * Immutable value pairing a text range with an id and folding text.
 */
package com.jetbrains.rdclient.daemon.highlighters.foldings

internal data class FoldingRestoreRecord(
  val start: Int,
  val end: Int,
  val id: String,
  val foldingText: String
)

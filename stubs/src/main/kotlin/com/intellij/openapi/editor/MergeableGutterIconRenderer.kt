// Stand-in for the host platform's gutter icons that share a line: they are ordered by weight.
package com.intellij.openapi.editor

interface MergeableGutterIconRenderer : Comparable<MergeableGutterIconRenderer> {
  fun getWeight(): Int

  override fun compareTo(other: MergeableGutterIconRenderer): Int = getWeight().compareTo(other.getWeight())
}

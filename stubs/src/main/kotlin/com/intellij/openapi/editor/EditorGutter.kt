// Stand-in for the host platform's editor gutter: text annotations shown beside the lines (each from
// a provider, with an action run on click) and the converters that give the line numbers shown.
package com.intellij.openapi.editor

import java.awt.Cursor

/** Gives the numbers shown for lines; line numbers here count from 1. */
interface LineNumberConverter {
  fun convert(editor: Editor, lineNumber: Int): Int?
  fun getMaxLineNumber(editor: Editor): Int?
  fun convertLineNumberToString(editor: Editor, lineNumber: Int): String? = convert(editor, lineNumber)?.toString()
  fun getMaxLineNumberString(editor: Editor): String? = getMaxLineNumber(editor)?.toString()
}

/** Gives the text shown beside each line (lines count from 0). */
interface TextAnnotationGutterProvider {
  fun getLineText(line: Int, editor: Editor): String?
  fun getToolTip(line: Int, editor: Editor): String?
  fun gutterClosed()
}

/** Runs when the annotation of a line (counted from 0) is clicked. */
interface EditorGutterAction {
  fun doAction(lineNum: Int)
  fun getCursor(lineNum: Int): Cursor
}

interface EditorGutter {
  val textAnnotations: List<TextAnnotationGutterProvider>
  fun registerTextAnnotation(provider: TextAnnotationGutterProvider, action: EditorGutterAction)
  fun closeTextAnnotations(annotations: Collection<TextAnnotationGutterProvider>)

  /** Null converters show the lines' own numbers, and no second column. */
  fun setLineNumberConverter(primaryConverter: LineNumberConverter?, additionalConverter: LineNumberConverter?)
}

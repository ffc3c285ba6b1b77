/*
 * Maps a code-structure node to the text attributes used to color it.
 */
package com.jetbrains.rdclient.fileStructure

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.jetbrains.rd.ide.model.CodeStructureTreeNode

interface TextAttributeProvider {
  fun getTextAttributesKeyFrom(node: CodeStructureTreeNode): TextAttributesKey?
}

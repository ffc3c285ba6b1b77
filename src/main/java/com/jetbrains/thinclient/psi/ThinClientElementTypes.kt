/*
 * Defines the leaf type and file type of the thin client language; the file type builds its own
 * tree rather than asking a parser.
 */
package com.jetbrains.thinclient.psi

import com.intellij.lang.ASTNode
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.IFileElementType
import com.jetbrains.thinclient.fs.ThinClientLanguage

object ThinClientElementTypes {
  val ELEMENT : IElementType = IElementType("ThinClientElement", ThinClientLanguage)

  val FILE : IFileElementType = object : IFileElementType("ThinClientFile", ThinClientLanguage) {
    // The whole text becomes one leaf, so each file's tree is the file node over exactly one leaf.
    override fun parseContents(chameleon: ASTNode): ASTNode = ThinClientPsiElement(chameleon.chars)
  }
}

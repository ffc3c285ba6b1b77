/*
 * Parser definition for the thin client language: it supplies the lexer, the PsiFile class and the
 * file node type. Tree building goes through ThinClientElementTypes.FILE, whose parseContents
 * makes the tree itself.
 */
package com.jetbrains.thinclient.psi

import com.intellij.lang.ASTNode
import com.intellij.lang.ParserDefinition
import com.intellij.openapi.project.Project
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.tree.IFileElementType
import com.intellij.psi.tree.TokenSet
import com.intellij.psi.util.PsiUtilCore

@Suppress("UnstableApiUsage")
internal class ThinClientParserDefinition : ParserDefinition {
  override fun createLexer(project: Project?) : ThinClientLexer = ThinClientLexer()
  override fun createFile(viewProvider: FileViewProvider): PsiFile = ThinClientPsiFile(viewProvider)
  override fun getFileNodeType(): IFileElementType = ThinClientElementTypes.FILE

  /**
   * Throws if a parser is requested, since file contents are turned into a tree by
   * FILE.parseContents.
   */
  override fun createParser(project: Project) : Nothing = error("trying to parse thin client file")

  /**
   * With empty whitespace, comment and string sets, no token of this language gets special
   * handling.
   */
  override fun getWhitespaceTokens() : TokenSet = TokenSet.EMPTY
  override fun getCommentTokens() : TokenSet = TokenSet.EMPTY
  override fun getStringLiteralElements() : TokenSet = TokenSet.EMPTY

  /**
   * Each node passed here maps to the shared null PSI element.
   */
  override fun createElement(node: ASTNode): PsiElement = PsiUtilCore.NULL_PSI_ELEMENT

  /**
   * MAY lets tokens sit next to each other or be spaced apart.
   */
  override fun spaceExistenceTypeBetweenTokens(left: ASTNode, right: ASTNode): ParserDefinition.SpaceRequirements = ParserDefinition.SpaceRequirements.MAY
}

// Stand-in for the host platform's parsing: the parser definition a language registers
// (extension point "com.intellij.lang.parserDefinition", keyed by the language id) and lexers.
package com.intellij.lang

import com.intellij.lexer.Lexer
import com.intellij.openapi.extensions.ExtensionsArea
import com.intellij.openapi.project.Project
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.tree.IFileElementType
import com.intellij.psi.tree.TokenSet

interface ParserDefinition {
  fun createLexer(project: Project?): Lexer
  fun createParser(project: Project): Any
  fun getFileNodeType(): IFileElementType
  fun getWhitespaceTokens(): TokenSet
  fun getCommentTokens(): TokenSet
  fun getStringLiteralElements(): TokenSet
  fun createElement(node: ASTNode): PsiElement
  fun createFile(viewProvider: FileViewProvider): PsiFile
  fun spaceExistenceTypeBetweenTokens(left: ASTNode, right: ASTNode): SpaceRequirements = SpaceRequirements.MAY

  enum class SpaceRequirements { MAY, MUST, MUST_NOT, MUST_LINE_BREAK }
}

object LanguageParserDefinitions {
  /**
   * Only the language's own id is looked up here, unlike the platform, which also falls back to
   * the definitions of base languages.
   */
  fun forLanguage(language: Language): ParserDefinition? =
    ExtensionsArea.getKeyedExtensions<ParserDefinition>("com.intellij.lang.parserDefinition")[language.id]
}

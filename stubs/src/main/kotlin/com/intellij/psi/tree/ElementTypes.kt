// Stand-in for the host platform's element types: the kinds of nodes of a language's syntax tree.
package com.intellij.psi.tree

import com.intellij.lang.ASTNode
import com.intellij.lang.Language

open class IElementType(val debugName: String, val language: Language) {
  override fun toString() = debugName
}

/** The type of a file's root node; it parses the file's text into the node's content. */
open class IFileElementType(debugName: String, language: Language) : IElementType(debugName, language) {
  /**
   * This parses nothing, whereas the host platform's file element type runs the language's parser.
   */
  open fun parseContents(chameleon: ASTNode): ASTNode? = null
}

class TokenSet private constructor(private val types: Set<IElementType>) {
  fun contains(type: IElementType?): Boolean = type in types

  companion object {
    @JvmField
    val EMPTY = TokenSet(emptySet())

    @JvmStatic
    fun create(vararg types: IElementType) = TokenSet(types.toSet())
  }
}

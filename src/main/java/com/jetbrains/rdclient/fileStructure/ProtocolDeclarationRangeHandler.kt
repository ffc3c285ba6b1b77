/*
 * Gives the declaration range of a protocol file structure element by returning the range stored
 * on it, which may be null.
 */
package com.jetbrains.rdclient.fileStructure

import com.intellij.codeInsight.hint.DeclarationRangeHandler
import com.intellij.openapi.util.TextRange

internal class ProtocolDeclarationRangeHandler
  : DeclarationRangeHandler<ProtocolFileStructureFakePsiElement> {
  override fun getDeclarationRange(container: ProtocolFileStructureFakePsiElement): TextRange? {
    return container.declarationRange
  }
}

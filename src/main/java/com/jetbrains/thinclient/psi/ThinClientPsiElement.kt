/*
 * Leaf PSI node of type ELEMENT that holds a file's whole text.
 */
package com.jetbrains.thinclient.psi

import com.intellij.psi.impl.source.tree.LeafPsiElement

class ThinClientPsiElement(text: CharSequence) : LeafPsiElement(ThinClientElementTypes.ELEMENT, text)

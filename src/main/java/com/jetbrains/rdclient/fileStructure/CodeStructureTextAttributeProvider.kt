/*
 * Gives per-language lookup of TextAttributeProvider implementations registered under the EP_NAME
 * extension point.
 */
package com.jetbrains.rdclient.fileStructure

import com.intellij.lang.LanguageExtension

internal object CodeStructureTextAttributeProvider : LanguageExtension<TextAttributeProvider>(EP_NAME.name)

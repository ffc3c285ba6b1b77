/*
 * Names the extension point under which text attribute providers are registered.
 */
@file:JvmName("TextAttributeProviderKt")

package com.jetbrains.rdclient.fileStructure

import com.intellij.openapi.extensions.ExtensionPointName

internal val EP_NAME: ExtensionPointName<TextAttributeProvider> = ExtensionPointName.create("com.intellij.rdclient.codeStructureTextAttributeProvider")

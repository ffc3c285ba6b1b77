/*
 * Pairs a frontend document with an optional callback.
 */
package com.jetbrains.rdclient.document

import com.intellij.openapi.editor.Document

/**
 * The callback is hooked to the binding's document lifetime, or run directly on unregistration, so
 * it fires when that binding ends.
 */
data class DocumentEntry(val document: Document, val onBindingDispose: (() -> Unit)?)

/*
 * Pairs an old document with its new counterpart and a flag that says whether it needs migration.
 */
package com.jetbrains.thinclient.fileEditors

import com.intellij.openapi.editor.Document

internal class DocumentMappings(val oldDocument: Document, val newDocument: Document, val needMigration: Boolean)

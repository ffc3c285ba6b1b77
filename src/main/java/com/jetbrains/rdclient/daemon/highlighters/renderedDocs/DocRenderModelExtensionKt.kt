/*
 * Defines the keys for the two doc-render extensions and RdMarkupModel accessors that fetch each
 * extension by its key. DocRenderModelExtension builds its models from the same keys.
 */
@file:JvmName("DocRenderModelExtensionKt")

package com.jetbrains.rdclient.daemon.highlighters.renderedDocs

import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.DocRenderDocumentExtModel
import com.jetbrains.rd.ide.model.DocRenderExtModel
import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rdclient.daemon.IFrontendProtocolMarkupExtension.Companion.getExtension

val DOC_RENDER_MODEL_EXTENSION_KEY: Key<DocRenderExtModel> = Key("DOC_RENDER_MODEL_EXTENSION_KEY")
val DOC_RENDER_DOCUMENT_MODEL_EXTENSION_KEY: Key<DocRenderDocumentExtModel> = Key("DOC_RENDER_DOCUMENT_MODEL_EXTENSION_KEY")

/**
 * Each access calls getExtension again, because the getter stores no value of its own.
 */
val RdMarkupModel.docRenderModel: DocRenderExtModel get() = this.getExtension(DOC_RENDER_MODEL_EXTENSION_KEY)
val RdMarkupModel.docRenderDocumentModel: DocRenderDocumentExtModel get() = this.getExtension(DOC_RENDER_DOCUMENT_MODEL_EXTENSION_KEY)

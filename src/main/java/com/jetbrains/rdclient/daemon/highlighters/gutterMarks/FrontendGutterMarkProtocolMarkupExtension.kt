/*
 * Declares the four gutter mark extensions to attach to a document's protocol markup model:
 * action, hover, tooltip provider and drag-and-drop. These are the same kinds of model that
 * FrontendGutterMarkModelSupport later reads back from the markup model.
 */
package com.jetbrains.rdclient.daemon.highlighters.gutterMarks

import com.intellij.openapi.editor.Document
import com.jetbrains.rd.ide.editor.markup.GutterMarkProtocolExtensions
import com.jetbrains.rd.ide.model.GutterMarkActionModel
import com.jetbrains.rd.ide.model.GutterMarkDnDModel
import com.jetbrains.rd.ide.model.GutterMarkHoverModel
import com.jetbrains.rd.ide.model.MarkupModelExtension
import com.jetbrains.rd.ide.model.TooltipProviderModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.daemon.IFrontendProtocolMarkupExtension

class FrontendGutterMarkProtocolMarkupExtension : IFrontendProtocolMarkupExtension {
    override fun createExtensions(lifetime: Lifetime, document: Document): List<MarkupModelExtension> {
        // Each model is named by the string form of its GutterMarkProtocolExtensions key. A fresh
        // list of new models is built on every call, so no extension instance is shared between
        // documents.
        return listOf(
            GutterMarkActionModel(GutterMarkProtocolExtensions.GUTTER_MARK_ACTION_MODEL_KEY.toString()),
            GutterMarkHoverModel(GutterMarkProtocolExtensions.GUTTER_MARK_HOVER_MODEL_KEY.toString()),
            TooltipProviderModel(GutterMarkProtocolExtensions.GUTTER_MARK_TOOLTIPS_KEY.toString()),
            GutterMarkDnDModel(GutterMarkProtocolExtensions.GUTTER_MARK_DND_MODEL_KEY.toString())
        )
    }
}

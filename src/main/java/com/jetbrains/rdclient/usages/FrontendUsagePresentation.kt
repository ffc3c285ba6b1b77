/*
 * Adapts an RdUsage to the IDE's UsagePresentation: displayed chunks come from the model's display
 * name, plain and tooltip text both return model.text, and the icon is converted from the model's
 * icon when present.
 */
package com.jetbrains.rdclient.usages

import com.intellij.usages.TextChunk
import com.intellij.usages.UsagePresentation
import com.jetbrains.rd.ide.model.RdUsage
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rdclient.util.idea.ui.toTextChunks
import javax.swing.Icon

class FrontendUsagePresentation(val model: RdUsage) : UsagePresentation {

    /**
     * Rebuilt on every read: an empty chunk in hintStyle comes first, followed by the chunks
     * converted from model.displayName.
     */
    private val validText : Array<TextChunk>
        get() {

            val list = mutableListOf<TextChunk>()

            list.add(TextChunk(hintStyle, ""))

            list.addAll(model.displayName.toTextChunks())

            return list.toTypedArray()
        }

    private val invalidText : Array<TextChunk>
        get() = arrayOf(TextChunk(errorStyle, "INVALID"))

    override fun getText(): Array<TextChunk> {
        return validText
    }

    override fun getPlainText(): String {
        return model.text
    }

    override fun getTooltipText(): String {
        return model.text
    }

    override fun getIcon(): Icon? {
        return model.icon?.fromModel()
    }

}

/*
 * Builds a list model of the text a component's panel draws. A renderer listener is registered
 * under a fresh lifetime, and a forced host repaint is requested. Each text draw command applied
 * during that time is trimmed and appended. The repaint callback then terminates the lifetime the
 * listener was registered under.
 */
package com.jetbrains.thinclient.lux.actions

import com.jetbrains.rd.ide.model.LxDrawOperation
import com.jetbrains.rd.ide.model.LxDrawTextCommand
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.thinclient.lux.holders.LuxFrontendComponentHolder
import com.jetbrains.thinclient.lux.rendering.LuxRendererListener
import javax.swing.AbstractListModel

class LuxInspectorDialogCreateTextListClosure1x1x1x1 internal constructor(holder: LuxFrontendComponentHolder) : AbstractListModel<String>() {
    private val allText = mutableListOf<String>()

    init {
        val getTextListener = object : LuxRendererListener() {
            override fun afterDrawOperationAppliedOnBuffer(operation: LxDrawOperation) {
                val cmd = (operation.command as? LxDrawTextCommand) ?: return

                val text = cmd.text.trim()
                // Whitespace-only draws trim to nothing and are dropped, so blanks never become
                // rows.
                if (text.isEmpty()) return

                allText.add(text)
                // Text is only appended, so the added interval is the single last index; e.g. the
                // third collected text reports index 2 to 2.
                fireIntervalAdded(this, allText.size - 1, allText.size - 1)
            }
        }

        val lf = LifetimeDefinition()
        holder.panel.addRendererListener(lf, getTextListener)
        // The callback ends lf, closing the registration made above.
        holder.panel.forceHostToRepaint {
            lf.terminate()
        }
    }

    override fun getSize(): Int {
        return allText.size
    }

    override fun getElementAt(index: Int): String {
        return allText[index]
    }
}

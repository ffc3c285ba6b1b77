/*
 * Draws one protocol navigation item as a list row, with a left part holding the icon and the
 * styled, match-highlighted display text and a right part holding the glyph text and icon. The
 * same panel is rebuilt for every row. Colors come from the item's precomputed renderer data, and
 * text comes from the latest result held by the goto popup. Each text part's attributes pass
 * through modifyAttributes, which may add a red wave for problem files and apply the file status
 * tint.
 */
package com.jetbrains.rdclient.gotoType

import com.intellij.ide.ui.search.SearchUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.ColoredListCellRenderer
import com.intellij.ui.JBColor
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.SimpleTextAttributes
import com.intellij.util.ui.UIUtil
import com.jetbrains.rd.ide.model.RgbColor
import com.jetbrains.rd.ide.model.SearchItemData
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rd.ui.isGrayed
import com.jetbrains.rdclient.util.idea.ui.toSimpleTextAttributes
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Insets
import javax.accessibility.Accessible
import javax.accessibility.AccessibleContext
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.ListCellRenderer

@Suppress("UseJBColor")
class ProtocolSEContributorRenderer(val project: Project): JPanel(BorderLayout()), ListCellRenderer<ProtocolNavigationItem> {
    override fun getListCellRendererComponent(list: JList<out ProtocolNavigationItem>, value: ProtocolNavigationItem, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component {
        // The panel is reused for every row, so the previous row's children are dropped before
        // rebuilding.
        removeAll()

        // Throws if the item has no goto popup or the popup returns no result.
        val gotoHostPresentation = value.gotoHostPopup?.getRecentVersionOfResult(value.searchItemData)!!

        val presentationData = value.rendererData
        val textTint = presentationData.textTint
        val isProblemFile = presentationData.isProblemFile
        val bgColor = presentationData.scopeColor

        val left = ListCellSimpleColoredComponent(list, isSelected, cellHasFocus)
        background = if (isSelected) UIUtil.getListSelectionBackground(true) else bgColor
        left.background = background
        left.icon = gotoHostPresentation.iconId?.fromModel()
        // Clears the top, left and bottom padding and keeps only the right padding.
        left.ipad = Insets(0, 0, 0, left.ipad.right)

        // With the registry flag on, matches are highlighted only in the selected row.
        val pattern = if (!Registry.`is`("ide.highlight.match.in.selected.only") || isSelected) value.pattern else null

        appendMatchFragments(pattern, left, gotoHostPresentation, left.background, isProblemFile, textTint)

        val right = ListCellSimpleColoredComponent(list, isSelected, cellHasFocus)
        right.icon = value.glyphIcon
        right.isIconOnTheRight = true
        val glyph = gotoHostPresentation.glyphText
        if (glyph != null) {
            right.append(glyph, SimpleTextAttributes.GRAY_ATTRIBUTES)
        }

        // A transparent filler in the center takes the spare width, which pushes the right part to
        // the row's east edge.
        val spanner = JPanel().apply { isOpaque = false }
        add(spanner, BorderLayout.CENTER)
        add(right, BorderLayout.EAST)
        add(left, BorderLayout.WEST)

        return this
    }

    private class ListCellSimpleColoredComponent(list: JList<*>, isSelected: Boolean, hasFocus: Boolean) : ColoredListCellRenderer<Any>() {
        init {
            // Rendering itself once applies the list's font, colors and selection state, and
            // customizeCellRenderer adds no text. super.setOpaque is called because the override
            // below ignores later calls, so the component stays opaque and paints its background.
            getListCellRendererComponent(list, this, 0, isSelected, hasFocus)
            super.setOpaque(true)
        }

        override fun customizeCellRenderer(list: JList<out Any>, value: Any?, index: Int, selected: Boolean, hasFocus: Boolean) {}
        override fun setOpaque(isOpaque: Boolean) {}
    }

    private fun SimpleTextAttributes.modifyAttributes(isProblemFile: Boolean, textTint: Color?): SimpleTextAttributes {
        var attributes = this
        val color = attributes.fgColor?.let { RgbColor(it.red, it.green, it.blue) }

        // Grayed text in a problem file gets a red wave; the -1 style and the null colors keep the
        // existing values.
        if (isProblemFile && color != null && color.isGrayed) {
            attributes = attributes.derive(-1, null, null, JBColor.RED)
        }

        when {
            // The tint replaces the color only when there is no color, or when the color is grayed
            // with red outside 55..200. For example, a gray with red 128 keeps its color, while a
            // gray with red 30 is tinted.
            textTint == null -> { }
            color == null -> { attributes = attributes.derive(-1, textTint, null, null) }
            !color.isGrayed -> { }
            color.red in 55..200 -> { }
            else -> { attributes = attributes.derive(-1, textTint, null, null) }
        }

        return attributes
    }

    private fun appendMatchFragments(pattern: String?, component: SimpleColoredComponent, itemData: SearchItemData, background: Color, isProblemFile: Boolean, textTint: Color?) {
        for (part in itemData.displayText.parts) {
            val partTextAttributes = part
                .toSimpleTextAttributes(background)
                .modifyAttributes(isProblemFile, textTint)

            SearchUtil.appendFragments(pattern,
                                       part.text,
                                       partTextAttributes.style,
                                       partTextAttributes.fgColor,
                                       partTextAttributes.bgColor,
                                       component)
        }
    }

    /**
     * Built on first use. The accessible name comes from the left part's text and falls back to
     * the panel's own name.
     */
    private val accessibleContextLazy = lazy {
        object : AccessibleJPanel() {
            override fun getAccessibleName(): String {
                val leftRenderer = (layout as BorderLayout).getLayoutComponent(BorderLayout.WEST) as? Accessible
                return leftRenderer?.accessibleContext?.accessibleName
                       ?: super.getAccessibleName()
            }
        }
    }

    override fun getAccessibleContext(): AccessibleContext = accessibleContextLazy.value
}

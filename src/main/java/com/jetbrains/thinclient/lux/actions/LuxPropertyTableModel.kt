/*
 * Shows three live properties of a Lux frontend panel (visibility, pixel size and bitmap memory
 * size) as a two-column table. Each property keeps its current value as text in an observable
 * property. Subscribing sets that value from the panel and hooks a panel listener that updates it.
 * The init block attaches each property's change callback, which refreshes that row's value cell,
 * before subscribing it.
 */
package com.jetbrains.thinclient.lux.actions

import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.util.text.Formats
import com.jetbrains.rd.swing.visibleProperty
import com.jetbrains.thinclient.lux.rendering.LuxRendererListener
import com.jetbrains.thinclient.lux.swing.LuxFrontendPanel
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import javax.swing.table.AbstractTableModel

class LuxPropertyTableModel(val panel: LuxFrontendPanel) : AbstractTableModel() {

    /**
     * List order is row order, and each index is the row number used for cell updates.
     */
    private val entries: List<Property> = listOf(
        Property.Visibility(),
        Property.Size(),
        Property.BitmapSize(),
    )

    init {
        entries.forEachIndexed { i, e ->
            e.prop.afterChange {
                // Column 1 holds values; e.g. a panel resize updates row 1, column 1.
                fireTableCellUpdated(i, 1)
            }
            // The change hook is attached first, so the initial value set here also fires a cell
            // update.
            e.subscribe(panel)
        }
    }

    override fun getRowCount(): Int {
        return entries.size
    }

    override fun getColumnCount(): Int {
        return 2
    }

    override fun getColumnName(column: Int): String {
        return if (column == 0) {
            "Property"
        } else {
            "Value"
        }
    }

    override fun getValueAt(rowIndex: Int, columnIndex: Int): Any {
        return if (columnIndex == 0) {
            entries[rowIndex].name
        } else {
            // Values are always strings, read at call time from the observable property.
            entries[rowIndex].prop.get()
        }
    }

    private sealed class Property(val name: String) {
        val prop = AtomicProperty("")

        abstract fun subscribe(panel: LuxFrontendPanel)

        class Visibility : Property("visible") {
            override fun subscribe(panel: LuxFrontendPanel) {
                prop.set(panel.isVisible.toString())

                // The view is bound to the panel lifetime, so updates stop when that lifetime
                // ends.
                panel.visibleProperty().view(panel.lifetime) { _, visible ->
                    prop.set(visible.toString())
                }
            }
        }

        class Size : Property("size") {
            override fun subscribe(panel: LuxFrontendPanel) {
                // Formatted as width x height in pixels, e.g. 800x600.
                prop.set("${panel.width}x${panel.height}")
                panel.addComponentListener(object : ComponentAdapter() {
                    override fun componentResized(e: ComponentEvent) {
                        prop.set("${panel.width}x${panel.height}")
                    }
                })
            }
        }

        class BitmapSize : Property("bitmap") {
            override fun subscribe(panel: LuxFrontendPanel) {
                // formatFileSize turns the raw byte count into a readable size string, refreshed
                // whenever a new bitmap buffer is created.
                prop.set(Formats.formatFileSize(panel.bitmapSizeInBytes))

                panel.addRendererListener(panel.lifetime, object : LuxRendererListener() {
                    override fun afterBitmapBufferCreated() {
                        prop.set(Formats.formatFileSize(panel.bitmapSizeInBytes))
                    }
                })
            }
        }
    }
}

/*
 * Builds the drag image for project-view drags by painting the dragged item's name as a
 * translucent label styled like the pane's tree. Subclasses supply only the name, and drop
 * completion and action changes are ignored.
 */
package com.jetbrains.rdclient.projectView

import com.intellij.ide.dnd.DnDAction
import com.intellij.ide.dnd.DnDDragStartBean
import com.intellij.ide.dnd.DnDEvent
import com.intellij.ide.dnd.DnDSource
import com.intellij.ide.projectView.impl.AbstractProjectViewPane
import com.intellij.openapi.util.Pair
import com.intellij.util.ui.ImageUtil
import org.jetbrains.annotations.Nls
import java.awt.AlphaComposite
import java.awt.Graphics2D
import java.awt.Image
import java.awt.Point
import java.awt.dnd.DragSourceDropEvent
import java.awt.image.BufferedImage
import javax.swing.JLabel

abstract class DnDClientSource(private val pane: AbstractProjectViewPane) : DnDSource {
  @Nls
  protected abstract fun getName(bean: DnDDragStartBean): String?

  override fun createDraggedImage(action: DnDAction?, dragOrigin: Point?, bean: DnDDragStartBean): Pair<Image, Point>? {
    // Without a name or a tree, no custom image is made.
    val name = getName(bean) ?: return null
    val tree = pane.tree ?: return null
    val label = JLabel(name)
    label.isOpaque = true
    label.foreground = tree.foreground
    label.background = tree.background
    label.font = tree.font
    // The label sits in no container, so it must be sized to its preferred size here or it would
    // paint at zero size.
    label.size = label.preferredSize
    val image = ImageUtil.createImage(label.width, label.height, BufferedImage.TYPE_INT_ARGB)
    val g2 = image.graphics as Graphics2D
    // SRC_OVER with alpha 0.7 draws the label 70% opaque.
    g2.composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f)
    label.paint(g2)
    g2.dispose()
    // An offset of minus the image's width and height shifts the image up and left of the drag
    // point by its full size.
    return Pair(image, Point(-image.getWidth(null), -image.getHeight(null)))
  }

  override fun dragDropEnd(dragEvent: DnDEvent?, dropEvent: DragSourceDropEvent?) {}

  override fun dropActionChanged(gestureModifiers: Int) {}
}

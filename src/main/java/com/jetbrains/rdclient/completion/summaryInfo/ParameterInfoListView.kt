package com.jetbrains.rdclient.completion.summaryInfo

import com.intellij.openapi.editor.Editor
import com.intellij.ui.popup.AbstractPopup
import com.jetbrains.rd.ide.model.LookupSummaryInfoWithTexts
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.BorderLayout
import java.awt.Dimension
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.ListCellRenderer

/**
 * The summary popup's content: the entries of the summary in a list; a selected entry expands.
 */
class ParameterInfoListView(summaryInfo: LookupSummaryInfoWithTexts, editor: Editor, lifetime: Lifetime) : JPanel(BorderLayout()) {
  /**
   * The editor must have a project; the `!!` throws when it has none.
   */
  private val model = ExpandableListModel(summaryInfo.entries.map { SummaryInfoViewItem(it, editor.project!!, lifetime) })
  private val list = JList(model)
  private val scrollPane = JScrollPane(list)

  /** The popup that shows this view; it is packed again when an entry expands. */
  private var popup: AbstractPopup? = null

  init {
    // Each item renders as its own component, so an expanded entry is drawn at its full height.
    list.cellRenderer = ListCellRenderer { _, item, _, _, _ -> item.component }
    list.addListSelectionListener {
      model.expandItem(list.selectedIndex)
      // Until setParent is called there is no popup, and an expanded entry is not packed into
      // view.
      popup?.pack(false, true)
    }
    add(scrollPane, BorderLayout.CENTER)
  }

  fun setParent(popup: AbstractPopup) {
    this.popup = popup
  }

  fun setPreferredListSize(size: Dimension) {
    scrollPane.preferredSize = size
  }
}

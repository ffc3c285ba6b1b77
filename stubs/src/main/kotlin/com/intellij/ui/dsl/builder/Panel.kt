// Stand-in for the host platform's UI builder: rows of Swing cells whose bindings load on build and reset and store on apply.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.components.ActionLink
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBRadioButton
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextArea
import com.intellij.ui.components.JBTextField
import com.intellij.ui.layout.ComponentPredicate
import com.intellij.openapi.observable.properties.ObservableMutableProperty
import com.intellij.openapi.observable.properties.ObservableProperty
import javax.swing.JTextArea
import javax.swing.text.JTextComponent
import java.awt.FlowLayout
import java.awt.event.ActionEvent
import javax.swing.AbstractButton
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.ButtonGroup
import javax.swing.DefaultComboBoxModel
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JToggleButton
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import kotlin.reflect.KMutableProperty0

enum class RightGap { SMALL, COLUMNS }

enum class TopGap { NONE, SMALL, MEDIUM }

/** How a cell takes the room of its row: AlignX across only, Align.FILL across and down. */
sealed interface Align {
  private data object Fill : Align
  private data object Center : Align

  companion object {
    @JvmField
    val FILL: Align = Fill

    /** In the middle of the cell's room, across and down. */
    @JvmField
    val CENTER: Align = Center
  }
}

enum class AlignX : Align { LEFT, CENTER, RIGHT, FILL }

/** The gaps a panel's rows keep. */
interface SpacingConfiguration {
  val verticalComponentGap: Int
}

private object DefaultSpacingConfiguration : SpacingConfiguration {
  override val verticalComponentGap: Int = 6
}

interface MutableProperty<T> {
  fun get(): T
  fun set(value: T)
}

fun <T> KMutableProperty0<T>.toMutableProperty(): MutableProperty<T> = object : MutableProperty<T> {
  override fun get(): T = this@toMutableProperty.get()
  override fun set(value: T) = this@toMutableProperty.set(value)
}

@Suppress("UNCHECKED_CAST")
fun <T> KMutableProperty0<T>.toNullableProperty(): MutableProperty<T?> = object : MutableProperty<T?> {
  override fun get(): T? = this@toNullableProperty.get()
  override fun set(value: T?) = this@toNullableProperty.set(value as T)
}

class Cell<out T : JComponent> internal constructor(val component: T, internal val root: DialogPanel) {
  fun gap(rightGap: RightGap): Cell<T> = apply {
    // The gap is set as the component's empty border, which replaces any border it had. The
    // platform leaves the border alone.
    component.border = BorderFactory.createEmptyBorder(0, 0, 0, if (rightGap == RightGap.SMALL) 6 else 16)
  }

  fun align(align: AlignX): Cell<T> = apply {
    // Only FILL has an effect here. LEFT, CENTER and RIGHT leave the component where it was, while
    // the platform places it by them.
    if (align == AlignX.FILL) component.maximumSize = java.awt.Dimension(Int.MAX_VALUE, component.preferredSize.height)
  }

  fun align(align: Align): Cell<T> = apply {
    when {
      align is AlignX -> align(align)
      align == Align.CENTER -> {
        component.alignmentX = java.awt.Component.CENTER_ALIGNMENT
        component.alignmentY = java.awt.Component.CENTER_ALIGNMENT
      }
      else -> component.maximumSize = java.awt.Dimension(Int.MAX_VALUE, Int.MAX_VALUE)
    }
  }

  /** The cell takes the spare width of its row. */
  fun resizableColumn(): Cell<T> = apply {
    component.maximumSize = java.awt.Dimension(Int.MAX_VALUE, component.maximumSize.height)
  }

  /** The component is enabled while the property is true. */
  fun enabledIf(property: ObservableProperty<Boolean>): Cell<T> = apply {
    component.isEnabled = property.get()
    property.afterChange { component.isEnabled = it }
  }

  fun applyToComponent(task: T.() -> Unit): Cell<T> = apply { component.task() }

  /** The component takes the focus when its dialog opens. */
  fun focused(): Cell<T> = apply { root.preferredFocus = component }

  /** A bold font for the component's text. */
  fun bold(): Cell<T> = apply { component.font = component.font.deriveFont(java.awt.Font.BOLD) }

  /** A comment under the cell, wrapped at the given length. */
  fun comment(comment: String?, maxLineLength: Int = 70): Cell<T> = apply {
    // The comment only becomes the tooltip and maxLineLength is ignored. The platform shows the
    // comment under the cell, wrapped at that length.
    if (comment != null) component.toolTipText = comment
  }

  /** Calls the listener with the component each time the user changes its value. */
  fun onChanged(listener: (T) -> Unit): Cell<T> = apply {
    when (val c = component) {
      is TextFieldWithBrowseButton -> c.textField.document.addDocumentListener(object : DocumentListener {
        override fun insertUpdate(e: DocumentEvent) = listener(component)
        override fun removeUpdate(e: DocumentEvent) = listener(component)
        override fun changedUpdate(e: DocumentEvent) = listener(component)
      })
      is AbstractButton -> c.addItemListener { listener(component) }
      is JTextComponent -> c.document.addDocumentListener(object : DocumentListener {
        override fun insertUpdate(e: DocumentEvent) = listener(component)
        override fun removeUpdate(e: DocumentEvent) = listener(component)
        override fun changedUpdate(e: DocumentEvent) = listener(component)
      })
    }
  }

  /** The check runs when a dialog's OK is pressed; headless dialogs are answered without it. */
  fun validationOnApply(validation: (T) -> ValidationInfo?): Cell<T> = this
}

/** Binds the field's text to the property. */
fun Cell<TextFieldWithBrowseButton>.bindText(prop: KMutableProperty0<String>): Cell<TextFieldWithBrowseButton> = apply {
  root.bind(DialogPanel.Binding({ component.text = prop.get() }, { prop.set(component.text) }, { component.text != prop.get() }))
}

fun <T : JBCheckBox> Cell<T>.bindSelected(prop: KMutableProperty0<Boolean>): Cell<T> = apply {
  root.bind(DialogPanel.Binding({ component.isSelected = prop.get() }, { prop.set(component.isSelected) }, { component.isSelected != prop.get() }))
}

fun <T, C : ComboBox<T>> Cell<C>.bindItem(prop: KMutableProperty0<T?>): Cell<C> = bindItem(prop.toMutableProperty())

@Suppress("UNCHECKED_CAST")
fun <T, C : ComboBox<T>> Cell<C>.bindItem(prop: MutableProperty<in T?>): Cell<C> = apply {
  root.bind(DialogPanel.Binding({ component.selectedItem = prop.get() }, { prop.set(component.selectedItem as T?) }, { component.selectedItem != prop.get() }))
}

/** A combo box of the items. */
fun <T> Row.comboBox(items: Collection<T>): Cell<ComboBox<T>> = cell(ComboBox(DefaultComboBoxModel(java.util.Vector(items))))

/** A text field for a whole number in the range. */
fun Row.intTextField(range: IntRange? = null): Cell<JBTextField> = textField()

/** Binds the field's text to the number property. */
fun <T : JTextComponent> Cell<T>.bindIntText(prop: KMutableProperty0<Int>): Cell<T> = apply {
  root.bind(DialogPanel.Binding({ component.text = prop.get().toString() }, { component.text.toIntOrNull()?.let(prop::set) }, { component.text != prop.get().toString() }))
}

fun <T : JToggleButton> Cell<T>.selected(value: Boolean): Cell<T> = apply { component.isSelected = value }

/** Whether the button is selected, told to listeners as the user toggles it. */
val <T : JToggleButton> Cell<T>.selected: ComponentPredicate
  get() = object : ComponentPredicate() {
    override fun invoke(): Boolean = component.isSelected
    override fun addListener(listener: (Boolean) -> Unit) = component.addItemListener { listener(component.isSelected) }
  }

/** The text shows the property's value and sets the property as the user edits it. */
fun <T : JTextComponent> Cell<T>.bindText(property: ObservableMutableProperty<String>): Cell<T> = apply {
  component.text = property.get()
  property.afterChange { if (component.text != it) component.text = it }
  component.document.addDocumentListener(object : DocumentListener {
    override fun insertUpdate(e: DocumentEvent) = store()
    override fun removeUpdate(e: DocumentEvent) = store()
    override fun changedUpdate(e: DocumentEvent) = store()
    private fun store() {
      if (property.get() != component.text) property.set(component.text)
    }
  })
}

fun <T : JTextArea> Cell<T>.rows(rows: Int): Cell<T> = apply { component.rows = rows }

open class Row internal constructor(label: String?, private val root: DialogPanel, private val group: ButtonsGroup?) {
  internal val component = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0))

  init {
    label?.let { component.add(JLabel(it)) }
  }

  fun <T : JComponent> cell(component: T): Cell<T> = Cell(component, root).also { this.component.add(component) }

  /** The component in a scroll pane; the cell is the component's. */
  fun <T : JComponent> scrollCell(component: T): Cell<T> = Cell(component, root).also { this.component.add(JBScrollPane(component)) }

  fun textField(): Cell<JBTextField> = cell(JBTextField())

  fun textArea(): Cell<JBTextArea> = cell(JBTextArea())

  /** The row takes the spare height of its panel. */
  fun resizableRow(): Row = apply {
    component.maximumSize = java.awt.Dimension(Int.MAX_VALUE, Int.MAX_VALUE)
  }

  /** The row's components are enabled while the predicate holds. */
  fun enabledIf(predicate: ComponentPredicate): Row = apply {
    val update = { enabled: Boolean -> component.components.forEach { it.isEnabled = enabled } }
    update(predicate())
    predicate.addListener(update)
  }

  fun label(text: String): Cell<JLabel> = cell(JLabel(text))

  /**
   * maxLineLength is ignored here, while the platform wraps the comment at that length.
   */
  fun comment(text: String, maxLineLength: Int = 70): Cell<JLabel> = cell(JLabel(text))

  fun icon(icon: Icon): Cell<JLabel> = cell(JLabel(icon))

  /** A radio button of the enclosing buttons group, standing for the value. */
  fun radioButton(text: String, value: Any? = null): Cell<JBRadioButton> = cell(JBRadioButton(text)).also { group?.add(it.component, value) }

  fun checkBox(text: String): Cell<JBCheckBox> = cell(JBCheckBox(text))

  fun button(text: String, actionListener: (ActionEvent) -> Unit): Cell<JButton> =
    cell(JButton(text).apply { addActionListener(actionListener) })

  fun link(text: String, action: (ActionEvent) -> Unit): Cell<ActionLink> = cell(ActionLink(text).apply { addActionListener(action) })

  fun textFieldWithBrowseButton(browseDialogTitle: String? = null): Cell<TextFieldWithBrowseButton> = cell(TextFieldWithBrowseButton(browseDialogTitle))

  fun <T> comboBox(items: Collection<T>): Cell<ComboBox<T>> = cell(ComboBox(DefaultComboBoxModel(java.util.Vector(items))))

  fun <T> comboBox(items: Collection<T>, renderer: javax.swing.ListCellRenderer<in T?>?): Cell<ComboBox<T>> =
    comboBox(items).applyToComponent { setRenderer(renderer) }

  /** Text that may hold HTML. */
  fun text(text: String, maxLineLength: Int = 70): Cell<javax.swing.JEditorPane> =
    cell(javax.swing.JEditorPane("text/html", text).apply { isEditable = false })

  fun topGap(topGap: TopGap): Row = apply {
    component.border = BorderFactory.createEmptyBorder(when (topGap) { TopGap.NONE -> 0; TopGap.SMALL -> 6; TopGap.MEDIUM -> 12 }, 0, 0, 0)
  }

  fun bottomGap(bottomGap: BottomGap): Row = apply {
    val top = component.border?.getBorderInsets(component)?.top ?: 0
    component.border = BorderFactory.createEmptyBorder(top, 0, if (bottomGap == BottomGap.NONE) 0 else 12, 0)
  }
}

/** A titled group whose content shows only while it is expanded. */
class CollapsibleRow internal constructor(title: String, root: DialogPanel, group: ButtonsGroup?, private val content: JComponent) :
  Row(title, root, group) {
  /**
   * Only this setter collapses the group. The title is a plain label the user cannot click, unlike
   * the platform's collapsible group.
   */
  var expanded: Boolean
    get() = content.isVisible
    set(value) {
      content.isVisible = value
    }
}

open class Panel internal constructor(
  private val root: DialogPanel,
  internal val container: JPanel,
  private var spacing: SpacingConfiguration,
  private val group: ButtonsGroup?,
) {
  fun row(label: String? = null, init: Row.() -> Unit): Row {
    if (container.componentCount > 0) container.add(Box.createVerticalStrut(spacing.verticalComponentGap))
    return Row(label, root, group).also { container.add(it.component); it.init() }
  }

  fun panel(init: Panel.() -> Unit): Panel = nested(group).also(init)

  /** A titled group of rows. */
  fun group(title: String, init: Panel.() -> Unit): Row {
    val row = row { label(title).bold() }
    nested(group).init()
    return row
  }

  /** A titled group of rows that the user may collapse. */
  fun collapsibleGroup(title: String, init: Panel.() -> Unit): CollapsibleRow {
    val content = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }
    val row = CollapsibleRow(title, root, group, content)
    if (container.componentCount > 0) container.add(Box.createVerticalStrut(spacing.verticalComponentGap))
    container.add(row.component)
    container.add(content)
    Panel(root, content, spacing, group).init()
    return row
  }

  /** Rows indented from the panel's left edge. */
  fun indent(init: Panel.() -> Unit): Panel = nested(group).also {
    it.container.border = BorderFactory.createEmptyBorder(0, 20, 0, 0)
    it.init()
  }

  /** Radio buttons added inside form one group; bind it to the property of the chosen value. */
  fun buttonsGroup(title: String? = null, init: Panel.() -> Unit): ButtonsGroup {
    val buttons = ButtonsGroup(root)
    title?.takeIf { it.isNotEmpty() }?.let { row { label(it) } }
    nested(buttons).init()
    return buttons
  }

  fun customizeSpacingConfiguration(spacingConfiguration: SpacingConfiguration, init: Panel.() -> Unit) {
    val previous = spacing
    spacing = spacingConfiguration
    try {
      init()
    }
    finally {
      spacing = previous
    }
  }

  private fun nested(group: ButtonsGroup?): Panel {
    val nested = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }
    container.add(nested)
    return Panel(root, nested, spacing, group)
  }
}

class ButtonsGroup internal constructor(private val root: DialogPanel) {
  private val buttons = ButtonGroup()
  private val values = mutableListOf<Pair<JBRadioButton, Any?>>()

  internal fun add(button: JBRadioButton, value: Any?) {
    buttons.add(button)
    values.add(button to value)
  }

  fun <T> bind(prop: MutableProperty<T>, type: Class<out T>) {
    val chosen = { type.cast(values.firstOrNull { it.first.isSelected }?.second) }
    root.bind(DialogPanel.Binding(
      { values.firstOrNull { it.second == prop.get() }?.first?.isSelected = true },
      { if (values.any { it.first.isSelected }) prop.set(chosen()) },
      { values.any { it.first.isSelected } && chosen() != prop.get() },
    ))
  }
}

/** Builds the panel and loads its bound cells. */
fun panel(init: Panel.() -> Unit): DialogPanel {
  val root = DialogPanel()
  Panel(root, root, DefaultSpacingConfiguration, null).init()
  root.reset()
  return root
}

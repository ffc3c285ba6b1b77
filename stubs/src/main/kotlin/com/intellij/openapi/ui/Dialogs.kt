// Stand-in for the host platform's dialogs: headless, answered with the next queued answer (Messages.answers), else the default button.
package com.intellij.openapi.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.awt.BorderLayout
import java.awt.Component
import java.awt.GraphicsEnvironment
import java.awt.Point
import java.awt.Window
import java.awt.event.ActionEvent
import javax.swing.AbstractAction
import javax.swing.Action
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.JRootPane
import javax.swing.SwingUtilities
import javax.swing.border.Border

/**
 * A dialog: its content is built by init() into the root pane. Headless, it has no window (asking for
 * it fails as the JDK does); showing prints its title and buttons, and a modal one is answered at
 * once, as DialogBuilder is.
 */
abstract class DialogWrapper(
  project: Project? = null,
  private val parent: Component? = null,
  canBeParent: Boolean = true,
  private val ideModalityType: IdeModalityType = IdeModalityType.IDE,
  private val createSouth: Boolean = true,
) {
  constructor(canBeParent: Boolean) : this(null, null, canBeParent)
  constructor(project: Project?, canBeParent: Boolean) : this(project, null, canBeParent)

  enum class IdeModalityType { IDE, PROJECT, MODELESS }

  val disposable: Disposable = Disposer.newDisposable("DialogWrapper")
  val rootPane: JRootPane = JRootPane()
  var title: String? = null
  var isModal: Boolean = ideModalityType != IdeModalityType.MODELESS
  var isResizable: Boolean = true
  var isUndecorated: Boolean = false
  var exitCode: Int = CANCEL_EXIT_CODE
    private set
  var isShowing: Boolean = false
    private set
  private var initialLocation: (() -> Point?)? = null
  private var windowCreated = false

  val window: Window by lazy {
    windowCreated = true
    JDialog(parent as? Window ?: parent?.let { SwingUtilities.getWindowAncestor(it) }, title).also { dialog ->
      dialog.contentPane.add(rootPane)
      Disposer.register(disposable) { dialog.dispose() }
    }
  }

  val location: Point get() = if (windowCreated) window.location else rootPane.location

  protected open fun init() {
    val content = rootPane.contentPane
    content.layout = BorderLayout()
    (content as? JComponent)?.border = createContentPaneBorder()
    createCenterPanel()?.let { content.add(it, BorderLayout.CENTER) }
    if (createSouth) content.add(createSouthPanel(), BorderLayout.SOUTH)
  }

  /** The panel of the buttons. */
  protected open fun createSouthPanel(): JComponent {
    val buttons = JPanel()
    createSouthAdditionalPanel()?.let { buttons.add(it) }
    for (action in createActions()) buttons.add(createJButtonForAction(action))
    return buttons
  }

  protected fun createJButtonForAction(action: Action): JButton = JButton(action)

  protected fun createHelpButton(insets: java.awt.Insets): JButton = JButton(getHelpAction()).apply { margin = insets }

  /** The Help button's action. */
  protected open fun getHelpAction(): Action = object : DialogWrapperAction("Help") {
    override fun doAction(e: ActionEvent) {}
  }

  /** An action of a button of the dialog. */
  protected abstract inner class DialogWrapperAction(name: String) : AbstractAction(name) {
    protected abstract fun doAction(e: ActionEvent)

    override fun actionPerformed(e: ActionEvent) = doAction(e)
  }

  enum class DialogStyle { NO_AUTORESIZE, COMPACT }

  val style: DialogStyle get() = DialogStyle.NO_AUTORESIZE

  val preferredSize: java.awt.Dimension get() = rootPane.preferredSize

  /** The size the dialog first takes; null leaves it to the content. */
  protected open fun getInitialSize(): java.awt.Dimension? = null

  fun setSize(width: Int, height: Int) {
    if (GraphicsEnvironment.isHeadless()) rootPane.setSize(width, height) else window.setSize(width, height)
  }

  /** The component that takes the focus when the dialog shows. */
  open fun getPreferredFocusedComponent(): JComponent? = null

  /** The key under which the dialog's size and place are kept; null keeps none. */
  protected open fun getDimensionServiceKey(): String? = null

  /** Shows the problems found in the input (none here). */
  protected open fun updateErrorInfo(info: MutableList<ValidationInfo>) {}

  /** A panel at the left of the buttons. */
  protected open fun createSouthAdditionalPanel(): JPanel? = null

  protected abstract fun createCenterPanel(): JComponent?

  protected open fun createContentPaneBorder(): Border? = BorderFactory.createEmptyBorder(8, 12, 8, 12)

  protected val myCancelAction: Action = object : AbstractAction("Cancel") {
    override fun actionPerformed(e: ActionEvent) = doCancelAction()
  }

  protected open fun createCancelAction(): Action? = myCancelAction

  /** The OK button's action: it runs doOKAction. */
  protected val okAction: Action = object : AbstractAction("OK") {
    override fun actionPerformed(e: ActionEvent) = doOKAction()
  }

  protected val myOKAction: Action get() = okAction

  protected open fun createActions(): Array<out Action> = listOfNotNull(okAction, createCancelAction()).toTypedArray()

  protected open fun doOKAction() = close(OK_EXIT_CODE)

  /** Shows the dialog; true when it closed with OK. */
  fun showAndGet(): Boolean {
    // Unlike the platform's showAndGet, which throws for a modeless dialog, this stub does not
    // check isModal. A modeless dialog gets no answer here, so exitCode stays CANCEL_EXIT_CODE and
    // this returns false.
    show()
    return exitCode == OK_EXIT_CODE
  }

  fun setInitialLocationCallback(callback: () -> Point?) {
    initialLocation = callback
  }

  fun pack() {
    if (GraphicsEnvironment.isHeadless()) rootPane.size = rootPane.preferredSize else window.pack()
  }

  open fun show() {
    isShowing = true
    shown.add(this)
    if (!GraphicsEnvironment.isHeadless()) {
      initialLocation?.invoke()?.let { window.location = it }
      window.isVisible = true
      return
    }
    val buttons = if (createSouth) createActions().map { it.getValue(Action.NAME) as? String } else emptyList()
    println("[$title]" + if (buttons.isEmpty()) "" else " $buttons")
    if (isModal) {
      val answer = Messages.answers.poll()?.choice
      println("Answered: ${answer ?: "OK"}")
      answer(answer)
    }
  }

  /** Headless, the user's answer: the button of that text is pressed; none, or "OK", is OK; else the dialog is cancelled. */
  protected open fun answer(choice: String?) {
    val button = createActions().firstOrNull { it.getValue(Action.NAME) == choice }
    when {
      button != null -> button.actionPerformed(ActionEvent(rootPane, ActionEvent.ACTION_PERFORMED, choice))
      choice == null || choice == "OK" -> doOKAction()
      else -> doCancelAction()
    }
  }

  fun close(exitCode: Int) {
    this.exitCode = exitCode
    dispose()
  }

  open fun doCancelAction() = close(CANCEL_EXIT_CODE)

  open fun dispose() {
    isShowing = false
    shown.remove(this)
    disposeIfNeeded()
    Disposer.dispose(disposable)
  }

  /** Frees what the dialog holds, once it is closed. */
  protected open fun disposeIfNeeded() {}

  companion object {
    const val OK_EXIT_CODE = 0
    const val CANCEL_EXIT_CODE = 1

    private val shown = java.util.concurrent.CopyOnWriteArrayList<DialogWrapper>()

    /** The dialogs shown and not closed yet: headless, the host's only view of them. */
    val showing: List<DialogWrapper> get() = shown.toList()
  }
}

open class DialogBuilder {
  private var title: String? = null
  private var centerPanel: JComponent? = null
  private val actions = mutableListOf<ActionDescriptor>()

  /** A button of the dialog and the exit code it closes the dialog with. */
  class ActionDescriptor(val exitCode: Int, internal var label: String) {
    fun setText(text: String) {
      label = text
    }
  }

  fun setTitle(title: String) {
    this.title = title
  }

  fun setCenterPanel(panel: JComponent) {
    centerPanel = panel
  }

  fun addOkAction(): ActionDescriptor = ActionDescriptor(DialogWrapper.OK_EXIT_CODE, "OK").also { actions.add(it) }

  fun addCancelAction(): ActionDescriptor = ActionDescriptor(DialogWrapper.CANCEL_EXIT_CODE, "Cancel").also { actions.add(it) }

  /** The exit code of the button chosen. */
  fun show(): Int {
    println("[$title] ${actions.map { it.label }}")
    val answer = Messages.answers.poll()?.choice
    val chosen = actions.firstOrNull { it.label == answer } ?: actions.firstOrNull { it.exitCode == DialogWrapper.OK_EXIT_CODE } ?: actions.first()
    println("Answered: ${chosen.label}")
    return chosen.exitCode
  }
}

/** The window of a dialog. */
interface DialogWrapperDialog {
  val dialogWrapper: DialogWrapper
}

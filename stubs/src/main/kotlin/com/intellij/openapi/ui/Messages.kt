// Stand-in for the host platform's message dialogs: headless, a dialog is printed and answered
// with the next answer the user queued (the button or text, and whether "do not ask again" is
// ticked), else with its default choice.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.awt.Component
import java.util.concurrent.ConcurrentLinkedQueue
import javax.swing.Icon

/** An answer to a dialog: the button chosen or the text entered, and the "do not ask again" box. */
data class DialogAnswer(val choice: String, val doNotAskAgain: Boolean = false)

object Messages {
  const val OK = 0
  const val YES = 0
  const val NO = 1
  const val CANCEL = 2

  /** The answers to the next dialogs, in order. */
  val answers = ConcurrentLinkedQueue<DialogAnswer>()

  /** Prints the text, then asks the validator about the queued answer, or else the initial value. */
  @JvmStatic
  fun showInputDialog(parent: Component?, message: String, title: String, icon: Icon?, initialValue: String?, validator: InputValidator?): String? {
    val text = answers.poll()?.choice ?: initialValue
    println("[$title] $message: $text")
    // Here a text the validator rejects gives null, as Cancel does, whereas the platform keeps its
    // dialog open until the input passes.
    return text?.takeIf { validator == null || validator.canClose(it) }
  }

  @JvmStatic
  fun showErrorDialog(project: Project?, message: String, title: String) = println("[$title] $message")

  @JvmStatic
  fun showErrorDialog(message: String, title: String) = showErrorDialog(null, message, title)

  @JvmStatic
  fun showWarningDialog(message: String?, title: String) = println("[$title] $message")

  @JvmStatic
  fun showInfoMessage(project: Project?, message: String, title: String) = println("[$title] $message")

  @JvmStatic
  fun showInfoMessage(message: String, title: String) = showInfoMessage(null, message, title)

  /** YES, NO or CANCEL: the queued answer ("Yes", "No", "Cancel"), else Yes. */
  @JvmStatic
  fun showYesNoCancelDialog(message: String, title: String, icon: Icon?): Int =
    when (MessageDialogBuilder.Message(title, message).buttons("Yes", "No", "Cancel").show()) {
      "Yes" -> YES
      "No" -> NO
      else -> CANCEL
    }

  /** OK when the queued answer is the OK button's text (or none is queued), else CANCEL. */
  @JvmStatic
  fun showOkCancelDialog(message: String, title: String, okText: String, cancelText: String, icon: Icon?): Int =
    if (MessageDialogBuilder.Message(title, message).buttons(okText, cancelText).show() == okText) OK else CANCEL

  @JvmStatic
  fun getWarningIcon(): Icon = com.intellij.icons.AllIcons.General.Warning

  /** A dialog that asks for a line of text; headless, the queued answer is the text (none: the initial value). */
  open class InputDialog(project: Project?, private val message: String, title: String, icon: Icon?, initialValue: String?, private val validator: InputValidator?) : DialogWrapper(project) {
    /**
     * After Cancel this stub keeps the initial value, whereas the platform's getInputString gives
     * null unless the dialog closed with OK.
     */
    var inputString: String? = initialValue
      private set

    init {
      this.title = title
      init()
    }

    override fun createCenterPanel(): javax.swing.JComponent = javax.swing.JLabel(message)

    override fun answer(choice: String?) {
      if (choice == "Cancel") return doCancelAction()
      val text = choice ?: inputString
      if (validator != null && !validator.canClose(text)) return doCancelAction()
      inputString = text
      doOKAction()
    }
  }
}

/**
 * The platform's DoNotAskOption also has isToBeShown and canBeHidden, which this stub lacks.
 */
interface DoNotAskOption {
  fun rememberChoice(isSelected: Boolean, exitCode: Int)

  fun getDoNotShowMessage(): String

  abstract class Adapter : DoNotAskOption {
    override fun getDoNotShowMessage(): String = "Do not ask again"
  }
}

interface InputValidator {
  fun checkInput(inputString: String?): Boolean

  fun canClose(inputString: String?): Boolean = checkInput(inputString)
}

/** A validator that tells why an input is wrong; an input with no error text is right. */
interface InputValidatorEx : InputValidator {
  fun getErrorText(inputString: String?): String?

  override fun checkInput(inputString: String?): Boolean = getErrorText(inputString) == null
}

object MessageDialogBuilder {
  class Message(private val title: String, private val message: String) {
    private var buttons: List<String> = emptyList()
    private var defaultButton: String? = null
    private var doNotAsk: DoNotAskOption? = null

    fun buttons(vararg buttons: String) = apply { this.buttons = buttons.toList() }
    fun defaultButton(button: String?) = apply { defaultButton = button }
    /**
     * This stub ignores the button, whereas in the platform that button takes the keyboard focus.
     */
    fun focusedButton(button: String?) = this
    fun doNotAsk(option: DoNotAskOption?) = apply { doNotAsk = option }

    /** The text of the button chosen; the "do not ask again" option hears the choice and the box. */
    fun show(): String? {
      println("[$title] $message $buttons" + (doNotAsk?.let { " [ ] ${it.getDoNotShowMessage()}" } ?: ""))
      val answer = Messages.answers.poll()
      val chosen = answer?.choice ?: defaultButton ?: buttons.firstOrNull()
      println("Answered: $chosen" + if (answer?.doNotAskAgain == true) " (do not ask again)" else "")
      doNotAsk?.rememberChoice(answer?.doNotAskAgain ?: false, buttons.indexOf(chosen))
      return chosen
    }

    fun show(project: Project?): String? = show()
  }

  @JvmStatic
  fun yesNo(title: String, message: String) = YesNo(title, message)

  class YesNo(private val title: String, private val message: String) {
    private var yesText = "Yes"
    private var noText = "No"

    fun yesText(text: String) = apply { yesText = text }
    fun noText(text: String) = apply { noText = text }

    /** Whether the yes button was chosen: the queued answer, else yes, the default button. */
    fun ask(project: Project?): Boolean = Message(title, message).buttons(yesText, noText).show() == yesText
  }
}

/** The kind of a message shown to the user. */
class MessageType private constructor(private val name: String) {
  override fun toString() = name

  companion object {
    @JvmField
    val INFO = MessageType("INFO")
    @JvmField
    val WARNING = MessageType("WARNING")
    @JvmField
    val ERROR = MessageType("ERROR")
  }
}

// Stand-in for the host platform's parameter info hint: a controller per editor and parameter list
// start holds the items its handler found and draws them as lines of text (headless: nothing is
// painted); it updates when told of a change at its offset and closes when its handler finds no owner.
package com.intellij.codeInsight.hint

import com.intellij.lang.Language
import com.intellij.lang.parameterInfo.CreateParameterInfoContext
import com.intellij.lang.parameterInfo.ParameterInfoHandler
import com.intellij.lang.parameterInfo.ParameterInfoUIContext
import com.intellij.lang.parameterInfo.UpdateParameterInfoContext
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionsArea
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.util.messages.Topic
import java.awt.Color
import java.util.concurrent.CopyOnWriteArrayList

/** Told on a project's bus that what the parameter info at an offset shows has changed. */
fun interface ExternalParameterInfoChangesProvider {
  fun fireChangeAtOffset(editor: Editor, offset: Int)

  companion object {
    @JvmField
    val TOPIC = Topic(ExternalParameterInfoChangesProvider::class.java)
  }
}

/** A parameter info hint shown at a parameter list start of an editor. */
open class ParameterInfoControllerBase(
  val project: Project,
  val editor: Editor,
  val parameterListStart: Int,
  private val file: PsiFile,
  private val objects: Array<out Any>,
  private val handler: ParameterInfoHandler<Any, Any>,
) : Disposable {
  private var highlighted: Any? = null
  var currentParameter: Int = -1
    private set

  /** What the hint shows: a line per item. */
  @Volatile
  var lines: List<String> = emptyList()
    private set

  init {
    controllers.add(this)
    project.messageBus.connect(this).subscribe(ExternalParameterInfoChangesProvider.TOPIC, ExternalParameterInfoChangesProvider { changed, offset ->
      if (changed == editor && offset == parameterListStart) update()
    })
    update()
  }

  /** Asks the handler for the owner and the current parameter and draws the items again; closes when there is no owner. */
  fun update() {
    if (Disposer.isDisposed(this)) return
    val context = object : UpdateParameterInfoContext {
      override val project get() = this@ParameterInfoControllerBase.project
      override val file get() = this@ParameterInfoControllerBase.file
      override val editor get() = this@ParameterInfoControllerBase.editor
      override val parameterListStart get() = this@ParameterInfoControllerBase.parameterListStart
      override val objectsToView get() = objects
      override var highlightedParameter: Any?
        get() = highlighted
        set(value) { highlighted = value }

      override fun setCurrentParameter(index: Int) {
        currentParameter = index
      }
    }
    val owner = handler.findElementForUpdatingParameterInfo(context) ?: return Disposer.dispose(this)
    handler.updateParameterInfo(owner, context)
    lines = objects.map { item -> TextUIContext().also { handler.updateUI(item, it) }.text + if (item === highlighted) " (highlighted)" else "" }
  }

  override fun dispose() {
    controllers.remove(this)
  }

  /** Draws an item as text: the highlighted range in <b>, a disabled item in <s>. */
  private class TextUIContext : ParameterInfoUIContext {
    var text = ""
    override val defaultParameterColor: Color = Color.WHITE

    override fun setupUIComponentPresentation(text: String, highlightStartOffset: Int, highlightEndOffset: Int, isDisabled: Boolean, strikeout: Boolean,
                                              isDisabledBeforeHighlight: Boolean, background: Color): String {
      val marked = if (highlightStartOffset in 0..highlightEndOffset && highlightEndOffset <= text.length)
        text.substring(0, highlightStartOffset) + "<b>" + text.substring(highlightStartOffset, highlightEndOffset) + "</b>" + text.substring(highlightEndOffset)
      else text
      this.text = if (isDisabled || strikeout) "<s>$marked</s>" else marked
      return this.text
    }

    override fun setupRawUIComponentPresentation(htmlText: String) {
      text = htmlText
    }

    override fun setupSignatureHtmlPresentation(parameters: List<ParameterInfoUIContext.ParameterHtmlPresentation>, currentParameterIndex: Int,
                                                separator: String, isDeprecated: Boolean) {
      text = parameters.mapIndexed { index, p ->
        val one = p.nameAndType + (p.defaultValue?.let { " = $it" } ?: "")
        if (index == currentParameterIndex) "<b>$one</b>" else one
      }.joinToString(separator).let { if (isDeprecated) "<s>$it</s>" else it }
    }
  }

  companion object {
    private val controllers = CopyOnWriteArrayList<ParameterInfoControllerBase>()

    @JvmStatic
    fun findControllerAtOffset(editor: Editor, offset: Int): ParameterInfoControllerBase? =
      controllers.firstOrNull { it.editor == editor && it.parameterListStart == offset }

    /** The hints shown in the editor. */
    @JvmStatic
    fun controllersOf(editor: Editor): List<ParameterInfoControllerBase> = controllers.filter { it.editor == editor }

    @JvmStatic
    fun existsForEditor(editor: Editor): Boolean = controllers.any { it.editor == editor }
  }
}

/** The context of showing parameter info at a parameter list: a handler shows its items through it. */
class ShowParameterInfoContext(
  override val editor: Editor,
  override val project: Project,
  override val file: PsiFile,
  val offset: Int,
  override val parameterListStart: Int,
  var requestFocus: Boolean,
) : CreateParameterInfoContext {
  var highlightedElement: PsiElement? = null
  override var itemsToShow: Array<out Any>? = null

  /** Shows the items in a hint at the offset, in place of one shown there. */
  override fun showHint(element: PsiElement, offset: Int, handler: ParameterInfoHandler<Any, Any>) {
    val items = itemsToShow?.takeIf { it.isNotEmpty() } ?: return
    ParameterInfoControllerBase.findControllerAtOffset(editor, offset)?.let { Disposer.dispose(it) }
    ParameterInfoControllerBase(project, editor, offset, file, items, handler)
  }
}

object ShowParameterInfoHandler {
  /** The handlers registered for the languages (extension com.intellij.codeInsight.parameterInfo). */
  @JvmStatic
  fun getHandlers(project: Project, vararg languages: Language): Array<ParameterInfoHandler<Any, Any>>? {
    val handlers = ExtensionsArea.getKeyedExtensions<ParameterInfoHandler<Any, Any>>("com.intellij.codeInsight.parameterInfo")
    return languages.mapNotNull { handlers[it.id] }.distinct().toTypedArray()
  }
}

// Stand-in for the host platform's highlighting results: a highlight info is a highlighted range
// with its type (severity and colours), description and tooltip, kept by its highlighter; the
// registry of severities (built in, and those the severity providers add).
package com.intellij.codeInsight.daemon.impl

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.lang.annotation.ProblemGroup
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.GutterIconRenderer
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import org.jetbrains.concurrency.Promise
import javax.swing.Icon

open class HighlightInfo(
  val forcedTextAttributes: TextAttributes?,
  val forcedTextAttributesKey: TextAttributesKey?,
  val type: HighlightInfoType,
  val startOffset: Int,
  val endOffset: Int,
  private val description: String?,
  private val toolTip: String?,
  val severity: HighlightSeverity,
  val isAfterEndOfLine: Boolean,
  val needsUpdateOnTyping: Boolean?,
  val navigationShift: Int,
  val problemGroup: ProblemGroup?,
  val inspectionToolId: String?,
  val gutterIconRenderer: GutterIconRenderer?,
  val group: Int,
  val unresolvedReferenceQuickFixes: List<Any>,
) {
  /** The highlighter that shows this info, once there is one. */
  var highlighter: RangeHighlighter? = null

  /** The range as the text moved it since. */
  val actualStartOffset: Int get() = highlighter?.takeIf { it.isValid }?.startOffset ?: startOffset
  val actualEndOffset: Int get() = highlighter?.takeIf { it.isValid }?.endOffset ?: endOffset

  open fun getDescription(): String? = description
  open fun getToolTip(): String? = toolTip

  override fun toString() = "HighlightInfo($startOffset,$endOffset, $severity, '${getDescription()}')"

  class IntentionActionDescriptor(
    val action: IntentionAction,
    val options: List<IntentionAction>?,
    val displayName: String?,
    val icon: Icon?,
    val toolId: String?,
    val problemGroup: Any?,
    val severity: Any?,
    val fixRange: Any?,
  )

  companion object {
    /** The info that the highlighter's error stripe mark tells, if it is one. */
    @JvmStatic
    fun fromRangeHighlighter(highlighter: RangeHighlighter): HighlightInfo? = highlighter.errorStripeTooltip as? HighlightInfo
  }
}

interface HighlightInfoType {
  val attributesKey: TextAttributesKey
  fun getSeverity(psiElement: Any?): HighlightSeverity

  class HighlightInfoTypeImpl(private val severity: HighlightSeverity, override val attributesKey: TextAttributesKey) : HighlightInfoType {
    override fun getSeverity(psiElement: Any?): HighlightSeverity = severity
    override fun equals(other: Any?) = other is HighlightInfoTypeImpl && other.severity == severity && other.attributesKey == attributesKey
    override fun hashCode() = severity.hashCode() * 31 + attributesKey.hashCode()
    override fun toString() = "HighlightInfoType($severity, $attributesKey)"
  }
}

/** A description that is computed later, on request. */
interface AsyncDescriptionSupplier {
  fun requestDescription(): Promise<String>
}

/** Adds severities and their colours (extension point "com.intellij.severitiesProvider"). */
abstract class SeveritiesProvider {
  abstract fun getSeveritiesHighlightInfoTypes(): List<HighlightInfoType>

  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName<SeveritiesProvider>("com.intellij.severitiesProvider")
  }
}

/** The severities known: the built-in ones and those of the severity providers. */
class SeverityRegistrar private constructor() {
  private val builtIn = listOf(HighlightSeverity.INFORMATION, HighlightSeverity.GENERIC_SERVER_ERROR_OR_WARNING, HighlightSeverity.WEAK_WARNING,
                               HighlightSeverity.WARNING, HighlightSeverity.ERROR)

  /** All severities, from the least to the most severe. */
  val allSeverities: List<HighlightSeverity>
    get() = (builtIn + SeveritiesProvider.EP_NAME.extensionList.flatMap { it.getSeveritiesHighlightInfoTypes() }.map { it.getSeverity(null) })
      .distinct().sorted()

  fun getSeverity(name: String): HighlightSeverity? = allSeverities.firstOrNull { it.name == name }

  fun isSeverityValid(name: String): Boolean = getSeverity(name) != null

  /** The place of the severity in [allSeverities]; -1 for an unknown one. */
  fun getSeverityIdx(severity: HighlightSeverity): Int = allSeverities.indexOf(severity)

  companion object {
    private val instance = SeverityRegistrar()

    // The project is ignored and one registrar serves all; the platform keeps one per project,
    // with the severities added to it.
    @JvmStatic
    fun getSeverityRegistrar(project: Project?): SeverityRegistrar = instance
  }
}

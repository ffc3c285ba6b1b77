/*
 * Measures character advances of the UI, editor and monospaced fonts on this side and publishes
 * them to a RemoteControlSession, together with the anti-aliasing and fractional-metrics modes in
 * use. initialize subscribes to display, look-and-feel, color-scheme and registry changes. Each of
 * these leads to updateFontMetrics, which rebuilds the full set through getTextRenderingProperties
 * and captureScaledMetrics and stores it in textRenderingProperties. When text is drawn with a
 * combination outside that set, onMisSizedTextRendering collects its key, and one queued Swing
 * task sends the missing metrics through additionalFontMetrics. sentMetricsKeys records what the
 * session already holds, so between full updates a key is measured at most once.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package com.jetbrains.thinclient.unattendedHost

import com.intellij.ide.ui.AntialiasingType
import com.intellij.ide.ui.LafManagerListener
import com.intellij.ide.ui.UISettings
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.colors.EditorColorsListener
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.impl.FontFamilyService
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.registry.RegistryValue
import com.intellij.openapi.util.registry.RegistryValueListener
import com.intellij.ui.AppUIUtil
import com.intellij.util.ui.UIUtil
import com.jetbrains.FontMetricsAccessor
import com.jetbrains.JBR
import com.jetbrains.codeWithMe.model.CharacterAdvances
import com.jetbrains.codeWithMe.model.FontMetrics
import com.jetbrains.codeWithMe.model.FontMetricsKey
import com.jetbrains.codeWithMe.model.FontType
import com.jetbrains.codeWithMe.model.RemoteControlSession
import com.jetbrains.codeWithMe.model.RemoteTextRenderingProperties
import com.jetbrains.rd.platform.codeWithMe.lux.fractionalMetricsAwtHint
import com.jetbrains.rd.platform.codeWithMe.lux.fractionalMetricsEnabled
import com.jetbrains.rd.platform.codeWithMe.lux.textAntiAliasingHintToLx
import com.jetbrains.rd.platform.codeWithMe.lux.toAwtHint
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.thinclient.ui.addDisplayChangeListener
import java.awt.Font
import java.awt.Graphics2D
import java.awt.GraphicsEnvironment
import java.awt.RenderingHints
import java.awt.font.FontRenderContext
import java.awt.geom.AffineTransform
import javax.swing.SwingUtilities
import javax.swing.UIManager
import kotlin.math.roundToInt
import sun.java2d.SunGraphicsEnvironment

private val logger = logger<ThinClientFontMetricsReporter>()

private const val INTER_FONT_NAME = "Inter"
private const val UI_FONT_KEY = "Label.font"
private const val MONOSPACED_FONT_KEY = "TextArea.font"

@Suppress("unused")
class ThinClientFontMetricsReporter : ThinClientFontMetricsReporterBase {
  private val fontMetricsAccessor = JBR.getFontMetricsAccessor()
  /**
   * The cast requires the local graphics environment to be a SunGraphicsEnvironment; otherwise
   * construction fails with ClassCastException.
   */
  private val graphicsEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment() as SunGraphicsEnvironment

  /**
   * Holds the distinct horizontal scales of all screens in ascending order, for example [1.0, 2.0]
   * for two 2.0 monitors and one 1.0 monitor. Writing it triggers the advise set up in initialize.
   */
  private val monitorScales = Property(emptyList<Double>())

  private fun updateMonitorScales() {
    monitorScales.value = graphicsEnvironment.screenDevices
      .map { it.defaultConfiguration.defaultTransform.scaleX }
      .distinct()
      .sorted()
  }

  /**
   * roundToInt rounds halves up, so 13.5 becomes 14.0; the result stays a Float so it can be used
   * directly as a font size.
   */
  private fun Float.rounded() = roundToInt().toFloat()

  // typical font size for prompts in AI Assistant panel etc.
  private fun aiPanelDefaultFontSize(baseUiFontSize: Float) = (1.1f * baseUiFontSize).rounded()

  /**
   * Pairs of size and style; being a set, equal pairs collapse. With base 13f the AI size is
   * 1.1*13=14.3, which rounds to 14, giving (14,PLAIN), (13,BOLD), (13,PLAIN), (12,PLAIN),
   * (11,PLAIN) and (9,PLAIN): six entries, because 13 and its rounded value coincide.
   */
  private fun typicallyUsedFontVariants(baseUiFontSize: Float) = setOf(
    aiPanelDefaultFontSize(baseUiFontSize) to Font.PLAIN,
    baseUiFontSize to Font.BOLD,
    baseUiFontSize to Font.PLAIN,
    baseUiFontSize.rounded() to Font.PLAIN,
    baseUiFontSize.rounded() - 1 to Font.PLAIN,
    baseUiFontSize.rounded() - 2 to Font.PLAIN,
    baseUiFontSize.rounded() - 4 to Font.PLAIN
  )

  /**
   * Measures one font at one scale and hint pair: 128 ASCII advances from the font itself plus one
   * Han and one Hangul advance, all through a context built from the same transform and hints. The
   * key records scaleX and the hints converted to model values, matching how
   * onMisSizedTextRendering builds a key from a Graphics2D.
   */
  private fun captureMetrics(
    fontType: FontType,
    font: Font,
    fontStyle: Int,
    fontSize: Float,
    transform: AffineTransform,
    antialiasingHint: Any,
    fractionalMetricsHint: Any,
  ): FontMetrics {
    val fontRenderContext = FontRenderContext(transform, antialiasingHint, fractionalMetricsHint)

    // base family for all chars
    val fontMetrics = fontMetricsAccessor.getMetrics(font, fontRenderContext)
    // Index i holds the advance of code point i, for i in 0..127.
    val asciiAdvances = (0..127).map { fontMetricsAccessor.codePointWidth(fontMetrics, it) }.toFloatArray()

    // editor font gets its fallback font for CJK
    val relatedCjkFont = if (fontType == FontType.Editor) UIUtil.getFontWithFallback(font) else font
    // For UI and monospaced fonts the same font is used, so the Han and Hangul advances are
    // whatever that font itself reports.
    val cjkMetrics = fontMetricsAccessor.getMetrics(relatedCjkFont, fontRenderContext)

    // get CJK ideographs: 一 for Han and 가 for Hangul
    val hanAdvance = fontMetricsAccessor.codePointWidth(cjkMetrics, '一'.code)
    val hangulAdvance = fontMetricsAccessor.codePointWidth(cjkMetrics, '가'.code)

    return FontMetrics(
      FontMetricsKey(
        fontType,
        fontStyle,
        fontSize,
        transform.scaleX.toFloat(),
        textAntiAliasingHintToLx(antialiasingHint),
        fractionalMetricsEnabled(fractionalMetricsHint),
      ),
      CharacterAdvances(asciiAdvances, hanAdvance, hangulAdvance),
    )
  }

  /**
   * Reads the current UI and editor hints and the monitor scales, then measures each family only
   * when it is the expected one. Any other family yields an empty list, and the three lists are
   * concatenated into the returned metrics.
   */
  private fun getTextRenderingProperties(): RemoteTextRenderingProperties {
    val uiAAHint = AntialiasingType.getKeyForCurrentScope(false)
    val uiFMHint = AppUIUtil.getAdjustedFractionalMetricsValue()
    val editorAAHint = AntialiasingType.getKeyForCurrentScope(true)
    val editorFMHint = UISettings.getEditorFractionalMetricsHint()

    val scales = monitorScales.value

    val uiAA = textAntiAliasingHintToLx(uiAAHint)
    val uiFM = fractionalMetricsEnabled(uiFMHint)
    val editorAA = textAntiAliasingHintToLx(editorAAHint)
    val editorFM = fractionalMetricsEnabled(editorFMHint)

    logger.info("""
      Sending frontend text rendering properties and metrics to backend
      UI anti-aliasing mode: $uiAA
      UI fractional metrics: $uiFM
      Editor anti-aliasing mode: $editorAA
      Editor fractional metrics: $editorFM
      Monitor scales: $scales""".trimIndent()
    )

    // UI font
    val uiFont = UIManager.getFont("Label.font")
    // Each Inter variant from typicallyUsedFontVariants is measured at every monitor scale.
    val uiMetrics = if (uiFont.name == "Inter") {
      // UI is in Inter
      typicallyUsedFontVariants(uiFont.size2D).flatMap { (fontSize, fontStyle) ->
        val font = uiFont.deriveFont(fontStyle, fontSize)
        captureScaledMetrics(scales, editorAAHint, uiAAHint, editorFMHint, uiFMHint, FontType.UI, font, fontStyle, fontSize)
      }.also { metricsList ->
        val availableSizes = metricsList.map { it.key.fontSize }.distinct()
        logger.info("UI font (${uiFont.name}) metrics for sizes $availableSizes")
      }
    }
    else {
      logger.info("Non-standard UI font is used, metrics aren't sent")
      emptyList()
    }

    // Editor font
    val fontPreferences = EditorColorsManager.getInstance().globalScheme.fontPreferences
    val editorFontName = fontPreferences.fontFamily
    val editorMetrics = if (editorFontName == "JetBrains Mono") {
      // The editor size, the UI size and the AI panel size merge when equal, and each is measured
      // in styles 0..3 (plain, bold, italic, bold italic). Example: editor 13 and UI 13 give {13,
      // 14}, so 8 fonts per scale.
      val fontSizes = setOf(fontPreferences.getSize2D(editorFontName), uiFont.size2D, aiPanelDefaultFontSize(uiFont.size2D))
      val regularSubFamily = fontPreferences.regularSubFamily
      val boldSubFamily = fontPreferences.boldSubFamily

      // Editor is in JetBrains Mono, all font styles
      fontSizes.flatMap { fontSize ->
        (0..3).flatMap { fontStyle ->
          val font = FontFamilyService.getFont(editorFontName, regularSubFamily, boldSubFamily, fontStyle, fontSize)
          captureScaledMetrics(scales, editorAAHint, uiAAHint, editorFMHint, uiFMHint, FontType.Editor, font, fontStyle, fontSize)
        }
      }.also { metricsList ->
        logger.info("Editor font ($editorFontName) metrics for sizes $fontSizes")
      }
    }
    else {
      logger.info("Non-standard editor font is used, metrics aren't sent")
      emptyList()
    }

    // Monospaced font, unexpected but can exist to some extent
    val monospacedFont = UIManager.getFont("TextArea.font")
    val monospacedFontSize = monospacedFont.size2D
    // Only one variant is measured: plain style at the text-area font's own size.
    val monospacedMetrics = if (monospacedFont.name == "Monospaced") {
      captureScaledMetrics(scales, editorAAHint, uiAAHint, editorFMHint, uiFMHint, FontType.Monospaced, monospacedFont, Font.PLAIN, monospacedFontSize)
        .also {
          logger.info("Monospaced font metrics for size $monospacedFontSize")
        }
    }
    else {
      logger.info("Unexpected font is used in text area components, metrics aren't sent")
      emptyList()
    }

  return RemoteTextRenderingProperties(uiAA, uiFM, editorAA, editorFM, uiMetrics + editorMetrics + monospacedMetrics)
  }

  /**
   * updateMonitorScales runs before advise, so the handler never works from the initial empty
   * scale list. Display changes go through invokeLaterIfNeeded, so scale updates and the metrics
   * refresh they trigger happen on the EDT.
   */
  override fun initialize(lifetime: Lifetime, session: RemoteControlSession) {
    // Message-bus and registry listeners registered with this disposable are removed when the
    // lifetime ends.
    val lifetimeDisposable = lifetime.createNestedDisposable()

    addDisplayChangeListener(lifetime) { UIUtil.invokeLaterIfNeeded(::updateMonitorScales) }
    updateMonitorScales()
    monitorScales.advise(lifetime) { updateFontMetrics(session) }

    // A look-and-feel or color-scheme change can alter fonts or hints, so each triggers a full
    // rebuild and replacement of the published properties.
    ApplicationManager.getApplication().messageBus.connect(lifetimeDisposable).apply {
      subscribe(LafManagerListener.TOPIC, LafManagerListener { updateFontMetrics(session) })
      subscribe(EditorColorsManager.TOPIC, EditorColorsListener { updateFontMetrics(session) })
    }

    // These registry values feed the fractional-metrics hints read in getTextRenderingProperties;
    // the rebuild is moved onto the EDT.
    Registry.get("ide.text.fractional.metrics").addListener(
      object : RegistryValueListener {
        override fun afterValueChanged(value: RegistryValue): Unit = AppUIUtil.invokeOnEdt { updateFontMetrics(session) }
      },
      lifetimeDisposable
    )

    Registry.get("editor.text.fractional.metrics").addListener(
      object : RegistryValueListener {
        override fun afterValueChanged(value: RegistryValue): Unit = AppUIUtil.invokeOnEdt { updateFontMetrics(session) }
      },
      lifetimeDisposable
    )
  }

  /**
   * Families other than the three measured ones return without action. The key is derived from the
   * Graphics2D state in the same way captureMetrics builds it, so an equal key means matching
   * metrics were already sent.
   */
  override fun onMisSizedTextRendering(session: RemoteControlSession, g: Graphics2D) {
    val font = g.font
    val fontType = when (font.family) {
      "Inter" -> FontType.UI
      "JetBrains Mono" -> FontType.Editor
      "Monospaced" -> FontType.Monospaced
      else -> return
    }

    val fontStyle = font.style // 0..3
    val fontSize = font.size2D
    val monitorScale = g.deviceConfiguration.defaultTransform.scaleX.toFloat()
    val antiAliasing = textAntiAliasingHintToLx(g.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING))
    val fractionalMetrics = fractionalMetricsEnabled(g.getRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS))

    val metricsKey = FontMetricsKey(fontType, fontStyle, fontSize, monitorScale, antiAliasing, fractionalMetrics)

    // debounce: collect keys and send them together later
    val shouldSchedule = scheduledMetricsKeys.isEmpty()
    // A task is queued only when the set was empty and the key is new. A burst of reports within
    // one EDT cycle therefore yields a single task that sends every collected key and then empties
    // the set; a repeated key while a task is pending adds nothing.
    if (scheduledMetricsKeys.add(metricsKey) && shouldSchedule) {
      SwingUtilities.invokeLater {
        sendMetricsIfNotYet(session, scheduledMetricsKeys)
        scheduledMetricsKeys.clear()
      }
    }
  }

  /**
   * Keys from the last full update plus every later additional send; add both tests and marks a
   * key in one step.
   */
  private val sentMetricsKeys = mutableSetOf<FontMetricsKey>()
  /**
   * Keys awaiting the queued send; an empty set means no send task is pending.
   */
  private val scheduledMetricsKeys = mutableSetOf<FontMetricsKey>()

  /**
   * Rebuilds each new key's font from current settings and measures it with both axes scaled by
   * the key's monitor scale and the hints converted back to AWT values. All new metrics go out in
   * one fire, and nothing is fired when every key was already sent.
   */
  private fun sendMetricsIfNotYet(session: RemoteControlSession, keys: Collection<FontMetricsKey>) {
    val metricsList = mutableListOf<FontMetrics>()
    for (key in keys) {
      if (sentMetricsKeys.add(key)) {
        val fontType = key.fontType
        val fontStyle = key.style
        val fontSize = key.fontSize
        val monitorScale = key.monitorScale
        val antiAliasingHint = key.antiAliasing
        val fractionalMetricsEnabledHint = key.fractionalMetrics

        val font = when (fontType) {
          FontType.UI -> UIManager.getFont("Label.font").deriveFont(fontStyle, fontSize)
          FontType.Editor -> {
            val fontPreferences = EditorColorsManager.getInstance().globalScheme.fontPreferences
            FontFamilyService.getFont("JetBrains Mono", fontPreferences.regularSubFamily, fontPreferences.boldSubFamily, fontStyle, fontSize)
          }
          FontType.Monospaced -> UIManager.getFont("TextArea.font").deriveFont(fontStyle, fontSize)
        }

        val fontMetrics = captureMetrics(
          fontType,
          font,
          fontStyle,
          fontSize,
          AffineTransform.getScaleInstance(monitorScale.toDouble(), monitorScale.toDouble()),
          antiAliasingHint.toAwtHint(),
          fractionalMetricsAwtHint(fractionalMetricsEnabledHint)
        ).also {
          logger.info("Passing additional font metrics for $key")
        }
        metricsList += fontMetrics
      }
      else if (logger.isDebugEnabled) {
        logger.debug("Metrics sent for $key, but text is still mis-sized")
      }
    }

    if (metricsList.isNotEmpty()) {
      session.additionalFontMetrics.fire(metricsList)
    }
  }

  /**
   * The whole property value is replaced, then sentMetricsKeys is reset to exactly its keys. Keys
   * from earlier additional sends are forgotten and would be measured again if reported.
   */
  private fun updateFontMetrics(session: RemoteControlSession) {
    val props = getTextRenderingProperties()
    session.textRenderingProperties.set(props)

    // keep our cache in sync
    sentMetricsKeys.clear()
    props.fontMetrics.forEach { sentMetricsKeys += it.key }
  }

  // metrics for every monitor scale and for each combination of UI and editor hints in use
  private fun captureScaledMetrics(
    scales: List<Double>,
    editorAAHint: Any,
    uiAAHint: Any,
    editorFMHint: Any,
    uiFMHint: Any,
    fontType: FontType,
    font: Font,
    fontStyle: Int,
    fontSize: Float,
  ): List<FontMetrics> =
    scales.flatMap { scale ->
      buildList {
        // Each scale yields one to three captures. The first uses editor hints for the editor font
        // and UI hints otherwise. A second, never for Monospaced, uses UI anti-aliasing with
        // editor fractional metrics for UI fonts, or with UI fractional metrics for the editor
        // font. A third, editor only, uses UI anti-aliasing with editor fractional metrics.
        // Example: an editor font whose anti-aliasing and fractional hints both differ from the UI
        // gets 3 captures per scale, while a UI font with equal hints gets 1.
        val transform = AffineTransform.getScaleInstance(scale, scale)
        this += captureMetrics(fontType, font, fontStyle, fontSize, transform, if (fontType == FontType.Editor) editorAAHint else uiAAHint, if (fontType == FontType.Editor) editorFMHint else uiFMHint)

        // metrics that might be used for AA and FM from UI settings
        if ((fontType != FontType.Monospaced && editorFMHint != uiFMHint) || (fontType == FontType.Editor && editorAAHint != uiAAHint)) {
          this += captureMetrics(fontType, font, fontStyle, fontSize, transform, uiAAHint, if (fontType == FontType.Editor) uiFMHint else editorFMHint)
        }

        // editor font with UI anti-aliasing and editor fractional metrics
        if (fontType == FontType.Editor && editorAAHint != uiAAHint && editorFMHint != uiFMHint) {
          this += captureMetrics(fontType, font, fontStyle, fontSize, transform, uiAAHint, editorFMHint)
        }
      }
    }
}

// Stand-in for the backend's highlighting: it serves the markup models that the frontend adds to the
// shared documents and text controls (ready, analysis up to date, tooltips answered), adds to them the
// highlighters, foldings, gutter marks and hint inlays that the user asks for through the console (and rendered
// doc comments and declarative hints that a test asks for), and removes them again; it sends its highlighting registry (colours, a settings page, severities) to the
// frontend that asks for it, and keeps what the frontend sends back (highlighting levels, gutter
// clicks and hovers, fold states). No analysis of its own.
package standin

import com.jetbrains.ide.model.highlighterRegistration.AttributesDescriptorModel
import com.jetbrains.ide.model.highlighterRegistration.ColorSettingsPageModel
import com.jetbrains.ide.model.highlighterRegistration.ColorsSchemeAttributesEntry
import com.jetbrains.ide.model.highlighterRegistration.ColorsSchemeModel
import com.jetbrains.ide.model.highlighterRegistration.DefaultRegistryModel
import com.jetbrains.ide.model.highlighterRegistration.DemoTextTagAndTextAttributesKey
import com.jetbrains.ide.model.highlighterRegistration.HighlightSeverityModel
import com.jetbrains.ide.model.highlighterRegistration.HighlighterProperties
import com.jetbrains.ide.model.highlighterRegistration.IdeaTextAttributesKey
import com.jetbrains.ide.model.highlighterRegistration.SettingsPageDisplayPriority
import com.jetbrains.ide.model.highlighterRegistration.TextAttributesModel
import com.jetbrains.ide.model.highlighterRegistration.highlighterRegistrationHostModel
import com.jetbrains.ide.model.popups.RdPopupMenuItemKind
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.ide.model.AlignmentModel
import com.jetbrains.rd.ide.model.BackendDaemonStateEnum
import com.jetbrains.rd.ide.model.BackendHighlightingProgressStateEnum
import com.jetbrains.rd.ide.model.DeclarativeHintActionInvokedEvent
import com.jetbrains.rd.ide.model.DeclarativeHintModel
import com.jetbrains.rd.ide.model.DeclarativeHintOpenMenuEvent
import com.jetbrains.rd.ide.model.DeclarativeInlayHighlighterModel
import com.jetbrains.rd.ide.model.DeclarativeInlayHintEventsModel
import com.jetbrains.rd.ide.model.DefaultHighlighterModel
import com.jetbrains.rd.ide.model.CodeVisionAnchorKind
import com.jetbrains.rd.ide.model.CodeVisionHighlighterModel
import com.jetbrains.rd.ide.model.CodeVisionProviderModel
import com.jetbrains.rd.ide.model.TextCodeVisionEntry
import com.jetbrains.rd.ide.model.codeVisionSettingsModel
import com.jetbrains.rd.ide.model.DocRenderExtModel
import com.jetbrains.rd.ide.model.DocRenderFoldingModel
import com.jetbrains.rd.ide.model.DocRenderHighlighterModel
import com.jetbrains.rd.ide.model.TextUpdateModel
import com.jetbrains.rd.ide.model.FoldingHighlighterModel
import com.jetbrains.rd.ide.model.GutterMarkActionModel
import com.jetbrains.rd.ide.model.GutterMarkHighlighterModel
import com.jetbrains.rd.ide.model.GutterMarkHoverModel
import com.jetbrains.rd.ide.model.GutterMarkRendererModel
import com.jetbrains.rd.ide.model.IndentGuideHighlighterModel
import com.jetbrains.rd.ide.model.HighlightInfoModel
import com.jetbrains.rd.ide.model.HighlighterElement
import com.jetbrains.rd.ide.model.HighlighterElements
import com.jetbrains.rd.ide.model.HighlighterIds
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rd.ide.model.HintInlayHighlighterModel
import com.jetbrains.rd.ide.model.InlayPlacement
import com.jetbrains.rd.ide.model.InlayWithPresentationEventsModel
import com.jetbrains.rd.ide.model.InlineCompletionEventsModel
import com.jetbrains.rd.ide.model.MouseTrackingInlayExtensionModel
import com.jetbrains.rd.ide.model.InlayProperties
import com.jetbrains.rd.ide.model.RichStringModel
import com.jetbrains.rd.ide.model.RichTextModel
import com.jetbrains.rd.ide.model.CodeFoldingEventsModel
import com.jetbrains.rd.ide.model.IconId
import com.jetbrains.rd.ide.model.LineMarkerActionModel
import com.jetbrains.rd.ide.model.ImageIconModel
import com.jetbrains.rd.ide.model.MarkupDiagnostics
import com.jetbrains.rd.ide.model.PresentationModel
import com.jetbrains.rd.ide.model.RdColor
import com.jetbrains.rd.ide.model.RdDaemonSettings
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentIdWithFileId
import com.jetbrains.rd.ide.model.RdHighlightingLevel
import com.jetbrains.rd.ide.model.RdMarkupKey
import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.StringTooltipModel
import com.jetbrains.rd.ide.model.TooltipProviderModel
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.adviseOnce
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

class BackendMarkup(private val protocol: IProtocol, private val lifetime: Lifetime, private val documents: BackendDocuments, private val files: BackendFiles) {
  /** A markup model the frontend added, of a document (per project, or of no project) or of a text control. */
  class Markup(val documentId: RdDocumentId, val model: RdMarkupModel, val key: RdMarkupKey?) {
    /** The highlighters this backend added to it and did not remove, by id. */
    val highlighters: MutableMap<Long, HighlighterModel> = ConcurrentHashMap()
  }

  private val markups = CopyOnWriteArrayList<Markup>()
  private val ids = AtomicLong()
  private val tooltips = ConcurrentHashMap<Long, String>()

  /** What the frontend told the backend: levels set, gutter clicks and hovers, folds expanded or collapsed. */
  val received: MutableList<String> = CopyOnWriteArrayList()

  fun start() {
    protocol.documentsOperationModel.documents.view(lifetime) { documentLifetime, documentId, document ->
      document.markups.view(documentLifetime) { markupLifetime, key, markup ->
        if (markup is RdMarkupModel) serve(markupLifetime, Markup(documentId, markup, key))
      }
      document.textControls.view(documentLifetime) { controlLifetime, _, control ->
        control.markup.view(controlLifetime) { markupLifetime, markup ->
          if (markup is RdMarkupModel) serve(markupLifetime, Markup(documentId, markup, null))
        }
      }
    }
    val registration = protocol.highlighterRegistrationHostModel
    // The registry arrives over the wire after the frontend has set it up: the answer goes out on the backend's scheduler.
    registration.registry.adviseOnce(lifetime) { registry -> (registry as? DefaultRegistryModel)?.let { protocol.scheduler.queue { sendRegistry(it) } } }
    registration.backendReady.set(true)
    // The provider of the lenses it sends; a click on one of them is heard.
    val lensProvider = CodeVisionProviderModel("Backend lenses", emptyList(), CodeVisionAnchorKind.Default, "backend", false)
    lensProvider.clicked.advise(lifetime) { received.add("lens click ${it.textRange.startOffset}..${it.textRange.endOffset}") }
    protocol.codeVisionSettingsModel.providers[LENS_PROVIDER] = lensProvider
  }

  /** The solution is loaded as soon as it is served; the frontend may ask to analyse all again or drop all highlighters. */
  fun serve(solution: Solution) {
    solution.daemon.invalidateAll.advise(lifetime) { received.add("invalidate all") }
    solution.daemon.dropAllHighlighters.advise(lifetime) { received.add("drop all highlighters") }
    solution.isLoaded.set(true)
  }

  private fun serve(markupLifetime: Lifetime, markup: Markup) {
    markups.add(markup)
    markupLifetime.onTermination { markups.remove(markup) }
    val model = markup.model
    for (extension in model.extensions) {
      when (extension) {
        is TooltipProviderModel -> extension.getTooltip.set { id: Long -> StringTooltipModel(tooltips[id]) }
        is GutterMarkActionModel -> extension.leftClick.advise(markupLifetime) { received.add("gutter click ${it.id}") }
        is GutterMarkHoverModel -> extension.hover.advise(markupLifetime) { received.add("gutter hover ${it.hoverEvent} ${it.id}") }
        is CodeFoldingEventsModel -> extension.foldRegionsStatesChanged.advise(markupLifetime) { events ->
          events.forEach { received.add("fold ${it.id} expanded=${it.isExpanded}") }
        }
        is LineMarkerActionModel -> extension.click.advise(markupLifetime) { received.add("line marker ${it.button} ${it.id}") }
        is DocRenderExtModel -> extension.navigate.advise(markupLifetime) { received.add("doc link ${it.regionId} ${it.url}") }
        // The inlays' events (issue 10): clicks on presentation and debugger inlays, Escape in inline completion.
        is InlayWithPresentationEventsModel -> extension.mouseClicked.advise(markupLifetime) { received.add("inlay click ${it.highlighterId}") }
        is MouseTrackingInlayExtensionModel -> extension.sendMouseEvent.advise(markupLifetime) { received.add("inlay mouse $it") }
        is InlineCompletionEventsModel -> extension.escapeInlineCompletion.advise(markupLifetime) { received.add("inline completion escape") }
        is DeclarativeInlayHintEventsModel -> extension.sendEvent.advise(markupLifetime) {
          received.add(when (it) {
            is DeclarativeHintActionInvokedEvent -> "declarative hint click ${it.rangeMarkerId} hint ${it.hintIndex} node ${it.nodeIndex}"
            is DeclarativeHintOpenMenuEvent -> "declarative hint menu ${it.rangeMarkerId} hint ${it.hintIndex}"
          })
        }
        is MarkupDiagnostics -> extension.dumpAllHighlighters.set { _: Int -> HighlighterElements(markup.highlighters.values.map { HighlighterElement(it, emptyList()) }) }
      }
    }
    model.daemon.settings.set(RdDaemonSettings(RdHighlightingLevel.FORCE_HIGHLIGHTING))
    model.daemon.stateChanged.advise(markupLifetime) { received.add("highlighting level $it") }
    // The daemon reports idle and up to date at once, with no pass run, in this stub, unlike the
    // IDE, where these states follow the highlighting passes as they start and finish.
    model.daemon.highlightingProgressState.set(BackendHighlightingProgressStateEnum.IDLE)
    model.daemon.state.set(BackendDaemonStateEnum.UP_TO_DATE)
    model.isReady.set(true)
  }

  /** The frontend's markups of the file: those of its document in a project, or of its editors. */
  fun markupsOf(path: String, ofEditors: Boolean): List<Markup> {
    val documentId = RdDocumentIdWithFileId(files.fileId(files.folder.resolve(path)))
    return markups.filter { it.documentId == documentId && if (ofEditors) it.key == null else it.key?.projectId != null }
  }

  /**
   * Adds a highlighter of the attribute key over the range to the markup of the file's document (the
   * file must be open); with a severity, it is a problem whose tooltip the frontend asks for.
   */
  fun highlight(path: String, start: Int, end: Int, attributeKey: String, severity: String?): String {
    val key = IdeaTextAttributesKey(attributeKey, null)
    val info = severity?.let { HighlightInfoModel(it.uppercase(), isAfterEndOfLine = false, isFromInjection = false, hasTooltip = true) }
    return add(path, ofEditors = false, start, end) { id, version, text ->
      tooltips[id] = "$attributeKey${severity?.let { " ($it)" }.orEmpty()}"
      DefaultHighlighterModel(info, LAYER, true, version, false, false, false, text, key, id, properties(attributeKey, demoTextTag = attributeKey), start, end)
    }
  }

  /** Adds a folding of the range, with its placeholder, to the markup of the file's editors. */
  fun fold(path: String, start: Int, end: Int, placeholder: String): String = add(path, ofEditors = true, start, end) { id, version, text ->
    FoldingHighlighterModel(placeholder, false, null, false, LAYER, true, version, false, false, false, text, null, id, properties("Code Block"), start, end)
  }

  /** Adds a gutter mark with the tooltip beside the line of the offset, to the markup of the file's document. */
  fun gutter(path: String, offset: Int, tooltip: String): String = add(path, ofEditors = false, offset, offset) { id, version, _ ->
    tooltips[id] = tooltip
    val renderer = GutterMarkRendererModel(ImageIconModel(IconId("gutter/mark.svg", null, null)), RdPopupMenuItemKind.Gutter, listOf(id), false,
                                           AlignmentModel.LEFT, false, PresentationModel(tooltip), null, null, null)
    GutterMarkHighlighterModel(renderer, null, LAYER, false, version, false, false, false, null, null, id, properties("Gutter Mark"), offset, offset)
  }

  /** Adds a doc comment over the range to the markup of the file's editors, then its rendered text folding it. */
  fun renderDoc(path: String, start: Int, end: Int, html: String): String {
    var ownerId = 0L
    add(path, ofEditors = true, start, end) { id, version, text ->
      ownerId = id
      DocRenderHighlighterModel(null, LAYER, true, version, false, false, false, text, null, id, properties("Doc Comment"), start, end)
    }.takeIf { ownerId != 0L } ?: return "$path is not open"
    return add(path, ofEditors = true, start, end) { id, version, text ->
      DocRenderFoldingModel(html, ownerId, null, LAYER, true, version, false, false, false, text, null, id, properties("Doc Comment"), start, end)
    }
  }

  /** Adds an indent guide at the indent level over the range (a code block's lines) to the markup of the file's document. */
  fun indentGuide(path: String, start: Int, end: Int, indentLevel: Int): String = add(path, ofEditors = false, start, end) { id, version, text ->
    IndentGuideHighlighterModel(indentLevel, LAYER, true, version, false, false, false, text, null, id, properties("Indent Guide"), start, end)
  }

  /** Adds a code vision entry (a lens) with the text at the offset, to the markup of the file's editors. */
  fun lens(path: String, offset: Int, text: String): String = add(path, ofEditors = true, offset, offset) { id, version, _ ->
    val entry = TextCodeVisionEntry(text, LENS_PROVIDER, null, text, text, emptyList())
    CodeVisionHighlighterModel(entry, LAYER, false, version, false, false, false, null, null, id, properties("Code Vision"), offset, offset)
  }

  /** Adds a hint inlay with the text at the offset, to the markup of the file's editors. */
  fun inlay(path: String, offset: Int, text: String): String = add(path, ofEditors = true, offset, offset) { id, version, _ ->
    HintInlayHighlighterModel(InlayPlacement.INLINE, false, 0, RichTextModel(listOf(RichStringModel(text))), null, InlayProperties(),
                              LAYER, false, version, false, false, false, null, null, id, properties("Inlay Hint"), offset, offset)
  }

  /** Adds declarative hints at the offset (each a list of text nodes, clickable or not), to the markup of the file's editors. */
  fun declarativeHints(path: String, offset: Int, hints: List<DeclarativeHintModel>): String = add(path, ofEditors = true, offset, offset) { id, version, _ ->
    DeclarativeInlayHighlighterModel(hints, LAYER, false, version, false, false, false, null, null, id, properties("Inlay Hint"), offset, offset)
  }

  /** Sends the doc comment of the id a new rendered text, to the file's editors. */
  fun updateDoc(path: String, id: Long, html: String) = markupsOf(path, ofEditors = true).forEach { markup ->
    markup.model.extensions.filterIsInstance<DocRenderExtModel>().forEach { it.updateRegions.fire(listOf(TextUpdateModel(id, html))) }
  }

  /** Removes the highlighter (or folding, or gutter mark) of the id from the file's markups. */
  fun remove(path: String, id: Long): String {
    val holding = (markupsOf(path, false) + markupsOf(path, true)).filter { it.highlighters.remove(id) != null }
    if (holding.isEmpty()) return "No highlighter $id in $path"
    holding.forEach { it.model.highlightersRemoved.fire(HighlighterIds(listOf(id))) }
    tooltips.remove(id)
    return "Highlighter $id removed"
  }

  /** Adds the highlighter model that [create] makes of its new id, the document's version and the text of the range. */
  fun add(path: String, ofEditors: Boolean, start: Int, end: Int, create: (Long, com.jetbrains.rd.ide.model.RdDocumentVersion, String) -> HighlighterModel): String {
    val targets = markupsOf(path, ofEditors).ifEmpty { return "$path is not open" }
    val copy = documents.copyOf(targets.first().documentId) ?: return "No document $path"
    if (start < 0 || end < start || end > copy.text.length) return "The range $start..$end is out of the text (0..${copy.text.length})"
    val id = ids.incrementAndGet()
    val model = create(id, copy.version, copy.text.substring(start, end))
    for (markup in targets) {
      markup.highlighters[id] = model
      markup.model.highlightersAdded.fire(HighlighterElements(listOf(HighlighterElement(model, emptyList()))))
    }
    return "Highlighter $id added"
  }

  /** The backend's registry: its own colours of its keys, a settings page showing them, and its hint severity. */
  private fun sendRegistry(registry: DefaultRegistryModel) {
    val identifier = IdeaTextAttributesKey(IDENTIFIER_KEY, null)
    registry.colorsScheme.fire(ColorsSchemeModel("Default", listOf(ColorsSchemeAttributesEntry(identifier, false, TextAttributesModel(RdColor(0xFF8000FF.toInt()), null, null, 0))), emptyList()))
    registry.demoTextTagsMap.fire(listOf(DemoTextTagAndTextAttributesKey("identifier", identifier)))
    registry.colorSettingsPage.fire(ColorSettingsPageModel("Backend", "backend", SettingsPageDisplayPriority.OTHER_SETTINGS, "<identifier>name</identifier>",
                                                           listOf(AttributesDescriptorModel("Identifier", identifier)), emptyList(), emptyList(), emptyList(), emptyList()))
    registry.severities.set(listOf(HighlightSeverityModel("HINT", 5)))
  }

  /** A highlighter of a key is tagged with the key's name in the backend's dumps. */
  private fun properties(attributeId: String, demoTextTag: String? = null) =
    HighlighterProperties(attributeId, demoTextTag, isVerifiable = false, isBulkUpdatable = false, isVisibleIfFolded = false)

  companion object {
    const val LAYER = 5000
    const val IDENTIFIER_KEY = "BACKEND_IDENTIFIER"
    const val LENS_PROVIDER = "backend.lenses"
  }
}

/*
 * Mirrors gutter text annotations and custom line numbers that the backend supplies over the rd
 * protocol into a client editor's gutter. The preloader builds one manager per bound editor and
 * calls performPostInitiationActivities, which advises the protocol signals, installs document and
 * scrolling listeners and then publishes the protocol model. Edits, scrolling and provider or mode
 * changes queue line ranges; after 500 ms of quiet the batch is merged into one range and the
 * backend is asked for its line state. Each reply is shifted from the backend's document version
 * to the current text and stored under a range marker spanning one whole line, where
 * findRangeForLine later looks it up. A cleanup queued 10 s after the last request drops invalid
 * markers and every entry keyed by them.
 */
package com.jetbrains.thinclient.editors.gutter

import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LineNumberConverter
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.TextAnnotationGutterProvider
import com.intellij.openapi.editor.EditorGutterAction
import com.intellij.openapi.editor.ex.DocumentEx
import com.intellij.openapi.editor.ex.EditorGutterComponentEx
import com.intellij.openapi.editor.ex.RangeMarkerEx
import com.intellij.openapi.editor.ex.util.EditorUtil
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.util.Key
import com.intellij.util.containers.MultiMap
import com.intellij.util.ui.update.DebouncedUpdates
import com.intellij.util.ui.update.UpdateQueue
import com.jetbrains.rd.framework.impl.startAndAdviseSuccess
import com.jetbrains.rd.ide.document.DocumentSynchronizer
import com.jetbrains.rd.ide.model.CustomLineNumbers
import com.jetbrains.rd.ide.model.DoProviderActionData
import com.jetbrains.rd.ide.model.DocumentPositionInfo
import com.jetbrains.rd.ide.model.EditorGutterTextAnnotationsModel
import com.jetbrains.rd.ide.model.GutterLineStateModel
import com.jetbrains.rd.ide.model.GutterLinesModel
import com.jetbrains.rd.ide.model.LineAnnotationStateModel
import com.jetbrains.rd.ide.model.LineNumbersStateModel
import com.jetbrains.rd.ide.model.RdTextRange
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.ide.model.rdGutterModel
import com.jetbrains.rd.platform.codeWithMe.editors.gutter.LineAnnotationPersistenceInfo
import com.jetbrains.rd.platform.codeWithMe.editors.gutter.LineNumbersPersistenceInfo
import com.jetbrains.rd.platform.codeWithMe.editors.gutter.LinePersistenceInfo
import com.jetbrains.rd.platform.util.IDocumentRangeShifter
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.document.FrontendDocumentHost
import com.jetbrains.rdclient.editors.FrontendTextControlHostListener
import kotlinx.coroutines.Dispatchers
import java.awt.Component
import java.util.function.IntPredicate
import kotlin.math.max
import kotlin.math.min
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Holds all state for one editor for the lifetime it is given; nothing is wired up until
 * performPostInitiationActivities is called once after construction.
 */
@Suppress("UnstableApiUsage")
class ThinClientEditorGutterManager(
  private val editor: Editor,
  private val documentEx: DocumentEx,
  private val documentSynchronizer: DocumentSynchronizer,
  private val textControlModel: TextControlModel,
  private val textControlLifetime: Lifetime
) {

  /**
   * Set on the text control model only as the last step of performPostInitiationActivities, after
   * all its signals have been advised.
   */
  private val protocolGutter = EditorGutterTextAnnotationsModel()
  /**
   * Markers created by this manager; when the document's overlapping markers are walked,
   * membership here tells ours apart from everyone else's. Every per-line map is keyed by these
   * markers.
   */
  private val rangeMarkers = HashSet<RangeMarker>()
  private val annotationsData = AnnotationsData()
  /**
   * Null while no custom line number mode is active; replaced, with its stored lines dropped,
   * whenever the mode changes.
   */
  private var lineNumbersData: LineNumbersData? = null
  /**
   * Maps offsets taken at an older synchronizer version onto the current document text.
   */
  private val shifter: IDocumentRangeShifter = documentSynchronizer.createRangeShifter()
  /**
   * Collects (startLine, endLine) requests and, after 500 ms without a new one, runs the whole
   * batch on the EDT under the editor component's modality.
   */
  private val lineUpdateQueue: UpdateQueue<Pair<Int, Int>> =
    DebouncedUpdates.forScope(textControlLifetime.coroutineScope, "FrontendEditorGutterManager-line-updates", 500.toDuration(DurationUnit.MILLISECONDS))
      .withContext(Dispatchers.EDT).withComponentModality(editor.component)
      .runBatched { processBatchedLineUpdates(batch = it) }
  /**
   * runLatest keeps one pending cleanup; every line request re-queues it, so the cleanup runs 10 s
   * after the last request.
   */
  private val cleanUpQueue: UpdateQueue<Unit> =
    DebouncedUpdates.forScope(textControlLifetime.coroutineScope, "FrontendEditorGutterManager-clean-up", 10000.toDuration(DurationUnit.MILLISECONDS))
      .withContext(Dispatchers.EDT).withComponentModality(editor.component).runLatest { cleanUpInvalidRanges() }

  private fun performPostInitiationActivities() {
    if (LOG.isTraceEnabled) {
      LOG.trace("performPostInitiationActivities() called")
    }

    // Lets setFoldingHiddenLines find this manager to rebuild the converter; the key is cleared
    // when the lifetime ends.
    editor.putUserData(MANAGER, this)
    textControlLifetime.onTermination {
      editor.putUserData(MANAGER, null)
    }

    // Each new provider gets its own empty annotation map before it is registered as both
    // annotation provider and gutter action, then every line is re-requested so it has data to
    // show.
    protocolGutter.onProviderAdded.advise(textControlLifetime) { providerId ->
      if (LOG.isTraceEnabled) {
        LOG.trace("on new provider was added(): providerId=$providerId")
      }

      val myProvider = ThinClientTextAnnotationGutterProvider(providerId, this@ThinClientEditorGutterManager)

      annotationsData.providersIds2Providers[providerId] = myProvider
      annotationsData.providersIds2AnnotationsMap[providerId] = mutableMapOf()

      editor.gutter.registerTextAnnotation(myProvider as TextAnnotationGutterProvider, myProvider as EditorGutterAction)
      requestUpdatingAllLinesInformation()
    }

    // Unknown ids are ignored; the provider is closed only if the gutter still shows it, and lines
    // are re-requested only when other providers remain.
    protocolGutter.onProviderRemoved.advise(textControlLifetime) { providerId ->
      if (LOG.isTraceEnabled) {
        LOG.trace("on provider was removed(): providerId=$providerId")
      }

      val prov = annotationsData.providersIds2Providers[providerId]

      if (prov != null) {
        if (editor.gutter.textAnnotations.contains(prov)) {
          editor.gutter.closeTextAnnotations(listOf(prov))
        }

        annotationsData.providersIds2Providers.remove(providerId)
        annotationsData.providersIds2AnnotationsMap.remove(providerId)

        if (annotationsData.providersIds2Providers.isNotEmpty()) {
          requestUpdatingAllLinesInformation()
        }
      }
    }

    // NONE clears the data only if some was set; PRIMARY and BOTH build fresh data only when the
    // mode actually differs, so repeating a mode keeps the stored line numbers.
    protocolGutter.customLineNumbers.view(textControlLifetime) { lineNumberConverterlifetime, mode ->
      when (mode) {
        CustomLineNumbers.NONE -> {
          if (lineNumbersData != null) {
            lineNumbersData = null
            updateLineNumberConverter()
          }
        }
        CustomLineNumbers.PRIMARY -> {
          if (lineNumbersData?.mode != mode) {
            lineNumbersData = LineNumbersData(mode)
            updateLineNumberConverter()
          }
        }
        CustomLineNumbers.BOTH -> {
          if (lineNumbersData?.mode != mode) {
            lineNumbersData = LineNumbersData(mode)
            updateLineNumberConverter()
          }
        }
      }
    }

    editor.document.addDocumentListener(object : DocumentListener {
      override fun documentChanged(event: DocumentEvent) {
        val range = event.getNewRange()

        val startLineNumberToUpdate = max(0, documentEx.getLineNumber(range.startOffset) - 1)
        val endLineNumberToUpdate = max(0, documentEx.getLineNumber(range.endOffset) + 1)

        requestUpdatingCertainLinesInformation(startLineNumberToUpdate, endLineNumberToUpdate)
      }
    }, textControlLifetime.createNestedDisposable())

    // Only vertical position or height changes trigger a request, so horizontal scrolling does
    // not; the first event, with no old rectangle, always does.
    editor.scrollingModel.addVisibleAreaListener({ visibleAreaEvent ->
      val oldRect = visibleAreaEvent.oldRectangle
      val newRect = visibleAreaEvent.newRectangle

      if (oldRect == null || oldRect.y != newRect.y || oldRect.height != newRect.height) {
        requestUpdatingVisibleLinesInformation()
      }

    }, textControlLifetime.createNestedDisposable())

    textControlModel.rdGutterModel.textAnnotationsModel.set(protocolGutter)
  }

  /**
   * Picks the converters from the custom mode and the folding predicate: no mode gives the
   * folding-only converter or none, PRIMARY sets one custom converter, BOTH sets a primary and an
   * additional one. Custom modes also re-request all lines, since their text comes from the
   * backend.
   */
  fun updateLineNumberConverter() {
    val data = lineNumbersData
    val foldingHiddenLines = editor.getUserData(FOLDING_HIDDEN_LINES)
    if (data == null) {
      if (foldingHiddenLines != null) {
        editor.gutter.setLineNumberConverter(MyFoldingsLineNumberConverter(foldingHiddenLines), null)
      }
      else {
        editor.gutter.setLineNumberConverter(null, null)
      }
      return
    }
    if (data.mode == CustomLineNumbers.PRIMARY) {
      editor.gutter.setLineNumberConverter(MyLineNumberConverter(true, foldingHiddenLines), null)
      requestUpdatingAllLinesInformation()
    }
    else if (data.mode == CustomLineNumbers.BOTH) {
      editor.gutter.setLineNumberConverter(
        MyLineNumberConverter(true, foldingHiddenLines),
        MyLineNumberConverter(false, foldingHiddenLines)
      )
      requestUpdatingAllLinesInformation()
    }
  }

  private inner class MyFoldingsLineNumberConverter(val foldingHiddenLines: IntPredicate) : LineNumberConverter {
    override fun convert(editor: Editor, lineNumber: Int): Int? {
      if (foldingHiddenLines.test(lineNumber - 1)) return null
      return lineNumber
    }

    override fun getMaxLineNumber(editor: Editor): Int {
      return editor.document.lineCount
    }
  }

  /**
   * Line text comes only from convertLineNumberToString: the 1-based number becomes a 0-based
   * line, folded lines yield null, and otherwise the line's stored entry gives its primary or
   * additional string, or null when the line has no marker or entry.
   */
  private inner class MyLineNumberConverter(val isPrimary: Boolean, val foldingHiddenLines: IntPredicate?) : LineNumberConverter {
    override fun convert(editor: Editor, lineNumber: Int): Int? {
      return null
    }

    override fun getMaxLineNumber(editor: Editor): Int? {
      return null
    }

    override fun convertLineNumberToString(editor: Editor, lineNumber: Int): String? {
      if (foldingHiddenLines != null && foldingHiddenLines.test(lineNumber - 1)) return null
      return getLineNumbersPersistenceInfo(lineNumber - 1)?.let {
        return if (isPrimary) it.primaryLineNumber else it.additionalLineNumber
      }
    }

    /**
     * Filled from the latest getCustomLineNumbers reply; null until one has arrived.
     */
    override fun getMaxLineNumberString(editor: Editor): String? {
      val data = lineNumbersData ?: return null
      return if (isPrimary) data.primaryMaxLineNumber else data.additionalMaxLineNumber
    }
  }


  /**
   * Returns null for an unknown provider, a line outside the document, or a line with no marker or
   * no entry from this provider.
   */
  fun getLineAnnotationsPersistenceInfo(providerId: Int, lineNumber: Int): LineAnnotationPersistenceInfo? {
    val curMap = annotationsData.providersIds2AnnotationsMap[providerId] ?: return null

    return getPersistenceInfo(lineNumber, curMap)
  }

  private fun getLineNumbersPersistenceInfo(lineNumber: Int): LineNumbersPersistenceInfo? {
    val data = lineNumbersData ?: return null
    return getPersistenceInfo(lineNumber, data.lineNumbersMap)
  }

  /**
   * Lookup goes line to owned marker to value, so an entry follows its line through edits as long
   * as the marker stays valid.
   */
  private fun <T> getPersistenceInfo(lineNumber: Int, infoMap: Map<RangeMarker, T>): T? {
    val range = findRangeForLine(lineNumber) ?: return null
    return infoMap[range]
  }

  /**
   * Walks the document's markers overlapping the line and returns the first one owned by this
   * manager; returning false from the processor stops the walk. Lines outside 0..last give null
   * without touching the document.
   */
  private fun findRangeForLine(lineNumber: Int): RangeMarker? {
    if (lineNumber >= 0 && lineNumber <= getLastLineNumberForGutter()) {

      val lineStartOffset = documentEx.getLineStartOffset(lineNumber)
      val lineEndOffset = documentEx.getLineEndOffset(lineNumber)

      var foundFange: RangeMarker? = null

      documentEx.processRangeMarkersOverlappingWith(lineStartOffset, lineEndOffset) { range ->
        if (rangeMarkers.contains(range)) {
          foundFange = range
          false
        }
        else {
          true
        }
      }

      return foundFange
    }

    return null
  }

  private fun requestUpdatingAllLinesInformation() {
    requestUpdatingCertainLinesInformation(0, getLastLineNumberForGutter())
  }

  private fun requestUpdatingVisibleLinesInformation() {
    // A hidden editor requests nothing for scrolling; document edits and provider changes still
    // do.
    if (!editor.component.isVisible) return

    requestUpdatingCertainLinesInformation(getFirstVisibleLine(), getLastVisibleLine())
  }

  private fun requestUpdatingCertainLinesInformation(startLineNumber: Int, endLineNumber: Int) {
    if (LOG.isTraceEnabled) {
      LOG.trace("requestUpdatingCertainLinesInformation called: s=$startLineNumber, e=$endLineNumber, editor=$editor")
    }

    lineUpdateQueue.queue(Pair(startLineNumber, endLineNumber))
    // Every request also postpones the pending cleanup.
    cleanUpQueue.queue(Unit)
  }

  /**
   * Merges the batch into a single covering range: [(4,6),(20,22)] becomes 4..22, so the lines in
   * between are requested as well.
   */
  private fun processBatchedLineUpdates(batch: List<Pair<Int, Int>>) {
    if (batch.isEmpty()) return

    val startLineNumber = batch.minOf { it.first }
    val endLineNumber = batch.maxOf { it.second }

    requestLinesAnnotationsUpdatesFromBackend(startLineNumber, endLineNumber)
  }

  private fun requestLinesAnnotationsUpdatesFromBackend(startLineNumber: Int, endLineNumber: Int) {
    val lastLineNumberForGutter = getLastLineNumberForGutter()

    if (LOG.isTraceEnabled) {
      LOG.trace(
        "requestLinesAnnotationsUpdatesFromBackend called: startLineNumber=$startLineNumber, endLineNumber=$endLineNumber, " +
        " editor=$editor, document.lineCount=${documentEx.lineCount}, lastLineNumberForGutter=${lastLineNumberForGutter}"
      )
    }

    val fixedEndLineNumber = min(endLineNumber, lastLineNumberForGutter)

    if (startLineNumber > fixedEndLineNumber) {
      if (LOG.isTraceEnabled) {
        LOG.trace("wrong ranges, abandon annotations updating")
      }

      return
    }

    // The range runs from the first line's start offset to the last line's end offset and carries
    // the synchronizer version, which handleFreshLineStateInfo later shifts from.
    val range = RdTextRange(documentEx.getLineStartOffset(startLineNumber), documentEx.getLineEndOffset(fixedEndLineNumber))
    val requestData = DocumentPositionInfo(documentSynchronizer.version, range)

    protocolGutter.getLinesAnnotations.startAndAdviseSuccess(textControlLifetime, requestData) { stateInfo ->
      if (LOG.isTraceEnabled) {
        LOG.trace("on getLinesAnnotations response came: editor=$editor, stateInfo.annotationsStatesList.size=${stateInfo.lineList.size}")
      }

      handleFreshLineStateInfo(stateInfo)
    }

    // Line numbers are asked for only in a custom mode; the lineNumbersData?.let skips a reply
    // that arrives after the mode was switched off.
    if (lineNumbersData != null) {
      protocolGutter.getCustomLineNumbers.startAndAdviseSuccess(textControlLifetime, requestData) { stateInfo ->
        if (LOG.isTraceEnabled) {
          LOG.trace("on getCustomLineNumbers response came: editor=$editor, stateInfo.lineNumbersList.size=${stateInfo.lineList.size}")
        }
        lineNumbersData?.let {
          it.primaryMaxLineNumber = stateInfo.primaryMaxLine
          it.additionalMaxLineNumber = stateInfo.additionalMaxLine
          handleFreshLineStateInfo(stateInfo)
        }
      }
    }
  }

  /**
   * Turns one backend reply into stored per-line entries. changesStartOffset starts at the text
   * length and changesEndOffset at 0, so they stay inverted when no entry survives shifting, and
   * the early return below fires.
   */
  @Suppress("NAME_SHADOWING")
  private fun handleFreshLineStateInfo(linesModel: GutterLinesModel) {
    var changesStartOffset = documentEx.textLength
    var changesEndOffset = 0

    val newInfos = MultiMap.create<Int, LinePersistenceInfo>()

    for (lineModel in linesModel.lineList) {

      val oldVersion = linesModel.docVersion
      val oldStartOffset = lineModel.startOffset
      val oldEndOffset = lineModel.endOffset

      // Start and end are shifted with different flags; an entry whose shifted offsets leave
      // 0..textLength is skipped entirely.
      val rangeStartOffset = shifter.shiftOnePoint(oldVersion, oldStartOffset, false)
      if (rangeStartOffset < 0 || rangeStartOffset > documentEx.textLength) continue

      val rangeEndOffset = shifter.shiftOnePoint(oldVersion, oldEndOffset, true)
      if (rangeEndOffset < 0 || rangeEndOffset > documentEx.textLength) continue

      changesStartOffset = min(changesStartOffset, rangeStartOffset)
      changesEndOffset = max(changesEndOffset, rangeEndOffset)

      val rangeStartLineNumber = documentEx.getLineNumber(rangeStartOffset)
      val rangeEndLineNumber = documentEx.getLineNumber(rangeEndOffset)

      // An entry spanning several lines is stored once for every line it covers.
      for (lineNumber in rangeStartLineNumber..rangeEndLineNumber) {

        val info = parseLineNumberInfo(lineModel) ?: continue
        newInfos.putValue(lineNumber, info)
      }
    }

    if (changesStartOffset > changesEndOffset) return

    val lines2ranges = mutableMapOf<Int, RangeMarker>()

    val rangesToRemove = mutableListOf<RangeMarkerEx>()

    // Sorts our markers in the changed span: one still matching its line's exact start and end is
    // reused, one that edits have pushed off its line's bounds is dropped with its entries. Reused
    // markers whose lines get no new info keep their old entries.
    documentEx.processRangeMarkersOverlappingWith(changesStartOffset, changesEndOffset) { range ->
      if (rangeMarkers.contains(range)) {
        val rangeStartOffset = range.startOffset
        val rangeEndOffset = range.endOffset
        val lineNumber = documentEx.getLineNumber(rangeStartOffset)
        val lineStartOffset = documentEx.getLineStartOffset(lineNumber)
        val lineEndOffset = documentEx.getLineEndOffset(lineNumber)

        if (rangeStartOffset == lineStartOffset && rangeEndOffset == lineEndOffset) {
          lines2ranges[lineNumber] = range
        }
        else {
          rangesToRemove.add(range as RangeMarkerEx)
        }
      }
      true
    }

    for (range in rangesToRemove) {
      rangeMarkers.remove(range)
      onRangeMarkerInvalidation(range)
      range.dispose()
    }

    // Reuses the line's marker or creates one; several entries for one line, such as different
    // providers and line numbers, all go under that same marker.
    for ((lineNumber, infos) in newInfos.entrySet()) {

      val range = lines2ranges.getOrPut(lineNumber, { createRangeMarkerForLine(lineNumber) })

      for (info in infos) {
        updateLineNumberInfo(range, info)
      }
    }

    // Only a change touching the visible lines causes a repaint.
    repaintGutterIfNeed(documentEx.getLineNumber(changesStartOffset), documentEx.getLineNumber(changesEndOffset))
  }

  private fun createRangeMarkerForLine(lineNumber: Int): RangeMarker {
    val start = documentEx.getLineStartOffset(lineNumber)
    val end = documentEx.getLineEndOffset(lineNumber)
    val range = documentEx.createRangeMarker(start, end)
    // Registering the marker here is what lets findRangeForLine and the span walk above accept it.
    rangeMarkers.add(range)
    return range
  }

  private fun repaintGutterIfNeed(firstChangedLine: Int, lastChangedLine: Int) {
    if (!editor.component.isVisible) return

    val firstVisibleLine = getFirstVisibleLine()
    val lastVisibleLine = getLastVisibleLine()

    if (lastVisibleLine >= firstVisibleLine && lastVisibleLine >= 0 && firstVisibleLine <= getLastLineNumberForGutter() && lastChangedLine >= firstVisibleLine && lastVisibleLine >= firstChangedLine) {
      repaintGutter()
    }
  }

  /**
   * Revalidates markup when the gutter supports it, then asks Swing to repaint the component.
   */
  private fun repaintGutter() {
    (editor.gutter as? EditorGutterComponentEx)?.revalidateMarkup()
    (editor.gutter as? Component)?.repaint()
  }

  /**
   * Uses the bottom pixel row, clip.y + height - 1 (never below clip.y), and caps the result at
   * the last document line.
   */
  private fun getLastVisibleLine(): Int {
    val clip = editor.scrollingModel.visibleArea

    return min(
      EditorUtil.yPositionToLogicalLine(editor, clip.y + max(clip.height - 1, 0)),
      getLastLineNumberForGutter()
    )
  }

  private fun getFirstVisibleLine(): Int {
    val clip = editor.scrollingModel.visibleArea
    return max(EditorUtil.yPositionToLogicalLine(editor, clip.y), 0)
  }

  /**
   * Index of the last line, or 0 when lineCount is 0.
   */
  private fun getLastLineNumberForGutter(): Int = max(documentEx.lineCount - 1, 0)

  /**
   * Sends the 0-based line's offsets with the current synchronizer version so the backend can map
   * them to its own text; lineNum is not range-checked here.
   */
  fun doProviderAction(providerId: Int, lineNum: Int) {
    val annotationPositionInfo =
      DocumentPositionInfo(documentSynchronizer.version, RdTextRange(documentEx.getLineStartOffset(lineNum), documentEx.getLineEndOffset(lineNum)))
    val doProviderActionData = DoProviderActionData(providerId, annotationPositionInfo)
    protocolGutter.doProviderAction.fire(doProviderActionData)
  }

  /**
   * Invalid markers are removed through the iterator while it walks the set, then stripped from
   * every map and disposed.
   */
  private fun cleanUpInvalidRanges() {
    if (LOG.isTraceEnabled) {
      LOG.trace(
        "before cleanup: annotationsData.rangeMarkers.size=${rangeMarkers.size} " +
        "providersIds2AnnotationsMap.values[0?].size=${annotationsData.providersIds2AnnotationsMap.values.firstOrNull()?.size}"
      )
    }

    val iterator = rangeMarkers.iterator()

    while (iterator.hasNext()) {
      val range = iterator.next()

      if (!range.isValid) {
        iterator.remove()
        onRangeMarkerInvalidation(range)
        range.dispose()
      }
    }

    if (LOG.isTraceEnabled) {
      LOG.trace(
        "before cleanup: annotationsData.rangeMarkers.size=${rangeMarkers.size} " +
        "providersIds2AnnotationsMap.values[0?].size=${annotationsData.providersIds2AnnotationsMap.values.firstOrNull()?.size}"
      )
    }
  }

  /**
   * Removes the marker's entries from every provider's map and from the line number map.
   */
  private fun onRangeMarkerInvalidation(range: RangeMarker) {
    for ((_, ranges2Annotations) in annotationsData.providersIds2AnnotationsMap) {
      ranges2Annotations.remove(range)
    }

    lineNumbersData?.lineNumbersMap?.remove(range)
  }

  /**
   * Annotation models become entries tagged with their provider id; any other model type yields
   * null and is skipped by the caller.
   */
  private fun parseLineNumberInfo(lineModel: GutterLineStateModel): LinePersistenceInfo? {
    if (lineModel is LineAnnotationStateModel) {
      return LineAnnotationPersistenceInfo.fromModel(lineModel.providerId, lineModel.annotationPersistence)
    }

    if (lineModel is LineNumbersStateModel) {
      return LineNumbersPersistenceInfo.fromModel(lineModel)
    }

    return null
  }

  /**
   * Annotation entries for a provider no longer registered, and line number entries arriving after
   * the mode was switched off, are dropped.
   */
  private fun updateLineNumberInfo(range: RangeMarker, info: LinePersistenceInfo) {
    if (info is LineAnnotationPersistenceInfo) {
      val map = annotationsData.providersIds2AnnotationsMap[info.providerId] ?: return
      map[range] = info
    }

    if (info is LineNumbersPersistenceInfo) {
      val data = lineNumbersData ?: return
      data.lineNumbersMap[range] = info
    }
  }

  /**
   * Runs for each editor bound to a text control; it warns and gives up when the document is not a
   * DocumentEx or has no synchronizer, otherwise it builds and initializes a manager tied to the
   * binding's lifetime.
   */
  class FrontendEditorGutterPreloader : FrontendTextControlHostListener {

    override fun editorBound(
      lifetime: Lifetime,
      appSession: ClientAppSession,
      textControlId: TextControlId,
      editorModel: TextControlModel,
      editor: Editor
    ) {
      if (LOG.isTraceEnabled) {
        LOG.trace("register() called: editor=$editor")
      }

      val document = editor.document
      if (document !is DocumentEx) {
        LOG.warn("document $document is not an instance of DocumentEx. Can't provide text gutter annotations to Thin Client in this case.")
        return
      }

      val frontendDocumentHost = FrontendDocumentHost.getInstance(appSession)
      val documentId = textControlId.documentId
      val documentSynchronizer = frontendDocumentHost.getSynchronizer(documentId)

      if (documentSynchronizer == null) {
        LOG.warn("documentSynchronizer is `null. Can't provide text gutter annotations to Thin Client in this case. document=$document, documentId=$documentId")
        return
      }

      val model = ThinClientEditorGutterManager(editor, document, documentSynchronizer, editorModel, lifetime)
      model.performPostInitiationActivities()
    }
  }

  /**
   * Both maps share provider ids as keys; the provider handlers add and remove an id in both
   * together.
   */
  private class AnnotationsData {
    val providersIds2Providers = mutableMapOf<Int, TextAnnotationGutterProvider>()
    val providersIds2AnnotationsMap = mutableMapOf<Int, MutableMap<RangeMarker, LineAnnotationPersistenceInfo>>()
  }

  /**
   * Holds the per-line strings plus the widest primary and additional strings reported by the
   * backend.
   */
  private class LineNumbersData(val mode: CustomLineNumbers) {
    var primaryMaxLineNumber: String? = null
    var additionalMaxLineNumber: String? = null
    val lineNumbersMap = mutableMapOf<RangeMarker, LineNumbersPersistenceInfo>()
  }

  companion object {
    private val LOG: Logger = Logger.getInstance(ThinClientEditorGutterManager::class.java)
    /**
     * Predicate over 0-based lines that folding hides; the converters test it on each lookup.
     */
    private val FOLDING_HIDDEN_LINES: Key<IntPredicate> = Key.create("ThinClientEditorGutterManager.FOLDING_HIDDEN_LINES")
    private val MANAGER: Key<ThinClientEditorGutterManager> = Key.create("ThinClientEditorGutterManager.MANAGER")
    /**
     * Stores the predicate and removes it when the lifetime ends; an existing manager rebuilds its
     * converter at once, while one created later picks the predicate up on its next
     * updateLineNumberConverter call.
     */
    fun setFoldingHiddenLines(editor: Editor, lifetime: Lifetime, foldingHiddenLines: IntPredicate) {
      editor.putUserData(FOLDING_HIDDEN_LINES, foldingHiddenLines)
      lifetime.onTermination { editor.putUserData(FOLDING_HIDDEN_LINES, null) }
      editor.getUserData(MANAGER)?.updateLineNumberConverter()
    }
  }
}

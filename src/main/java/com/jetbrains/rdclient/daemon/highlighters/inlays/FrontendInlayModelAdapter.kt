/*
 * Mirrors the inlay data that the backend attaches to range highlighters as InlayInfo into real
 * inlays of one EditorImpl, and disposes them again. The listener callbacks afterBulkAdd,
 * beforeBulkRemove and afterUpdated drive the work: addInlay and createInlay place an inlay by its
 * placement, and createRenderer builds a layered presentation of text, icon, insets, background,
 * hover tooltip and click actions. InlayInfo.inlays is shared state that holds at most one inlay
 * per editor, so each adapter finds and replaces only the entry whose editor is its own. Inlays
 * flagged inPushToHintMode are created only on the remote dev host or after showPushToShowHints,
 * and hidePushToShowHints disposes them. Hovering an inlay asks tooltipProvider for a tooltip and
 * shows it through showTooltip.
 */
package com.jetbrains.rdclient.daemon.highlighters.inlays

import com.intellij.codeInsight.hint.HintManagerImpl
import com.intellij.codeInsight.hint.HintUtil
import com.intellij.codeInsight.hints.BlockConstrainedPresentation
import com.intellij.codeInsight.hints.BlockConstraints
import com.intellij.codeInsight.hints.BlockInlayWithIndentPaddingProvider
import com.intellij.codeInsight.hints.HorizontalConstrainedPresentation
import com.intellij.codeInsight.hints.HorizontalConstraints
import com.intellij.codeInsight.hints.InlayPresentationFactory
import com.intellij.codeInsight.hints.presentation.ContainerInlayPresentation
import com.intellij.codeInsight.hints.presentation.DynamicInsetPresentation
import com.intellij.codeInsight.hints.presentation.InlayPresentation
import com.intellij.codeInsight.hints.presentation.InsetPresentation
import com.intellij.codeInsight.hints.presentation.InsetValueProvider
import com.intellij.codeInsight.hints.presentation.MouseButton
import com.intellij.codeInsight.hints.presentation.PresentationFactory
import com.intellij.codeInsight.hints.presentation.RecursivelyUpdatingRootPresentation
import com.intellij.codeInsight.hints.presentation.RoundWithBackgroundPresentation
import com.intellij.codeInsight.hints.presentation.VerticalListInlayPresentation
import com.intellij.codeInsight.hints.presentation.WithAttributesPresentation
import com.intellij.idea.AppMode
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.InlayProperties
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.ex.util.EditorUtil
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.NlsContexts
import com.intellij.ui.LightweightHint
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.containers.addIfNotNull
import com.intellij.util.ui.JBUI
import com.jetbrains.ide.model.highlighterRegistration.TextAttributesKeyModel
import com.jetbrains.rd.ide.model.AbstractDocumentVersion
import com.jetbrains.rd.ide.model.BlockInlayIconDockingPosition
import com.jetbrains.rd.ide.model.InlayPlacement
import com.jetbrains.rd.ide.model.NotCalculatedTooltipModel
import com.jetbrains.rd.ide.model.RichTooltipModel
import com.jetbrains.rd.ide.model.StringTooltipModel
import com.jetbrains.rd.platform.daemon.TextAttributesRegistrationHost
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rd.ui.toSimpleText
import com.jetbrains.rd.ui.util.RichTextHtmlUtils
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.daemon.FrontendMarkupAdapterListener
import com.jetbrains.rdclient.daemon.components.FrontendMarkupHost
import com.jetbrains.rdclient.daemon.highlighters.tooltips.FrontendTooltipProvider
import com.jetbrains.rdclient.daemon.util.isBackendInlay
import com.jetbrains.rdclient.document.getDocumentSynchronizer
import com.jetbrains.rdclient.editors.FrontendTextControlHost
import java.awt.Cursor
import java.awt.Point
import java.awt.event.MouseEvent
import kotlin.math.max

/**
 * Returns null when an interaction controller is present; otherwise it returns an action group
 * whose children are always the empty array.
 */
internal fun getContextMenuGroup(hasInteractionController: Boolean): ActionGroup? {
  return if (hasInteractionController) null else object : ActionGroup() {
    override fun getChildren(e: AnActionEvent?): Array<AnAction> = EMPTY_ARRAY
  }
}

/**
 * One instance serves one editor, and its constructor ties the document watcher and the
 * push-to-hint controller to the given lifetime.
 */
class FrontendInlayModelAdapter(
  lifetime: Lifetime,
  internal val editor: EditorImpl,
  session: ClientAppSession,
  internal val tooltipProvider: FrontendTooltipProvider? = null,
) : FrontendMarkupAdapterListener {

  companion object {
    private val LOG = Logger.getInstance(FrontendInlayModelAdapter::class.java)
    /**
     * Added to the info priority of block inlays only, so a block inlay with priority 5 is
     * registered with priority -95.
     */
    private const val BLOCK_INLAY_PRIORITY_SHIFT = -100
    /**
     * Batches larger than this run in the inlay model's batch mode: 101 inlays use it, 100 do not.
     */
    private const val INLAY_BULK_UPDATE_LIMIT = 100
  }

  /**
   * Shared by every renderer built here, and passed on to block renderers.
   */
  val factory = PresentationFactory(editor)

  /**
   * Set only by showPushToShowHints and hidePushToShowHints; read through processPushToHintInlays.
   */
  private var showPushToHints = false
  /**
   * On the remote dev host, push-to-hint inlays are always processed, whatever showPushToHints
   * says.
   */
  private val isBackend = AppMode.isRemoteDevHost()
  private val frontendTextControlHost: FrontendTextControlHost

  init {
    FrontendInlayDocumentWatcher(editor, this).attach(lifetime)
    PushToHintController(editor, this).attach(lifetime)
    editor.inlayModel.setConsiderCaretPositionOnDocumentUpdates(false)
    frontendTextControlHost = FrontendTextControlHost.getInstance(session)
  }

  /**
   * Adds at most one inlay per editor: invalid highlighters, highlighters without InlayInfo, and
   * infos that already hold an inlay for this editor are skipped. When createInlay fails, nothing
   * is recorded.
   */
  private fun addInlay(highlighter: RangeHighlighterEx) {
    if (!highlighter.isValid) {
      LOG.debug("Skipping inlay add for invalid highlighter")
      return
    }
    val inlayInfo = highlighter.inlayInfo ?: run {
      LOG.debug("Skipping inlay add for highlighter with no inlay info")
      return
    }

    if (inlayInfo.inlays.any { it.editor == editor }) {
      LOG.debug("Skipping inlay add because inlay for this editor already exists")
      return
    }

    val inlay = createInlay(inlayInfo, highlighter.startOffset) ?: return
    inlayInfo.inlays.add(inlay)
  }

  /**
   * Returns null only when createRenderer does; otherwise the inlay comes from the editor's inlay
   * model at the given offset, using the placement-specific call.
   */
  private fun createInlay(inlayInfo: InlayInfo, offset: Int): Inlay<*>? {
    val renderer = createRenderer(inlayInfo) ?: run {
      LOG.trace("Failed to create renderer. Skipping inlay creation.")
      return null
    }

    return when (inlayInfo.placement) {
      InlayPlacement.INLINE ->
        editor.inlayModel.addInlineElement(offset, inlayInfo.relatesToPrecedingText, inlayInfo.priority, renderer)
      InlayPlacement.AFTER_LINE_END ->
        editor.inlayModel.addAfterLineEndElement(offset,
                                                 InlayProperties()
                                                   .relatesToPrecedingText(inlayInfo.relatesToPrecedingText)
                                                   .priority(inlayInfo.priority),
                                                 renderer)
      InlayPlacement.ABOVE_LINE, InlayPlacement.BELOW_LINE -> {
        // Block inlays get the priority shift, and ABOVE_LINE becomes the showAbove flag.
        val inlay = editor.inlayModel.addBlockElement(offset, inlayInfo.relatesToPrecedingText,
                                                      inlayInfo.placement == InlayPlacement.ABOVE_LINE,
                                                      inlayInfo.priority + BLOCK_INLAY_PRIORITY_SHIFT, renderer)
        (inlay.renderer as FrontendBlockHintRenderer).initialize(inlay)
        inlay
      }
    }
  }

  /**
   * Builds the presentation from the inside out: text and icon, combined; then insets; then
   * background; then the outer gap; then hover and click handling; then text attributes, a root
   * and constraints; finally a frontend renderer. Returns null only when there is neither text nor
   * icon.
   */
  private fun createRenderer(inlayInfo: InlayInfo): EditorCustomElementRenderer? {
    val text = inlayInfo.text.toSimpleText()

    val textPresentation = when (inlayInfo.placement) {
      // Blank inline text produces no text part, so the inlay then depends on the icon alone.
      InlayPlacement.INLINE, InlayPlacement.AFTER_LINE_END -> text.takeIf { it.isNotBlank() }?.let { factory.smallText(it) }
      // Each non-blank line becomes its own text, padded 2 px above and below, and the lines are
      // stacked. This branch is never null, so a block inlay gets a presentation even with blank
      // text and no icon.
      InlayPlacement.ABOVE_LINE, InlayPlacement.BELOW_LINE ->
        text.lines().filter(String::isNotBlank).map { InsetPresentation(factory.text(it), 0, 0, 2, 2) }.let { VerticalListInlayPresentation(it) }
    }

    val iconPresentation = inlayInfo.icon?.let {
        when (inlayInfo.placement) {
          InlayPlacement.INLINE, InlayPlacement.AFTER_LINE_END -> factory.smallScaledIcon(it.fromModel())
          InlayPlacement.ABOVE_LINE, InlayPlacement.BELOW_LINE -> {
            // Block placements with an icon require blockInlayProperties, and the !! throws if
            // they are missing.
            val blockInlayProperties = inlayInfo.inlayProperties.blockInlayProperties!!
            factory.scaledIcon(it.fromModel(), blockInlayProperties.iconSizeScaleFactor.toFloat())
          }
        }
    }

    val textAndIconPresentation: InlayPresentation? = when {
      textPresentation == null -> iconPresentation
      iconPresentation == null -> textPresentation
      else -> combineIconWithText(inlayInfo, iconPresentation, textPresentation)
    }
    var presentation = textAndIconPresentation ?: run {
      LOG.trace("Failed to create an inlay presentation based on the provided text and icon.")
      return null
    }

    // Used twice: as the reserved width in the equal-width adjustment, and split 2 + 2 as the
    // outer insets below. The adjustment therefore already counts these 4 px.
    val inlinePresentationToPresentationGap = 4

    when (inlayInfo.placement) {
      InlayPlacement.INLINE, InlayPlacement.AFTER_LINE_END -> {
        presentation = factory.inset(presentation, 1, 1)
        // The dynamic inset pads the 1 px-inset presentation so that, together with the 4 px gap,
        // its width becomes a multiple of the editor's space width.
        presentation = adjustToNextTextEqualWidth(presentation, inlinePresentationToPresentationGap)
      }
      InlayPlacement.ABOVE_LINE, InlayPlacement.BELOW_LINE -> {
        presentation = factory.inset(presentation, 3, 3)
      }
    }

    // draw rectangle around text to make it look like a button
    presentation = when (inlayInfo.placement) {
      InlayPlacement.INLINE, InlayPlacement.AFTER_LINE_END -> when {
        // A transparent background gets only the vertical offset for small text; otherwise a
        // rounded background with no extra inset is drawn.
        inlayInfo.inlayProperties.isBackgroundTransparent -> factory.offsetFromTopForSmallText(presentation)
        else -> factory.roundWithBackgroundAndNoInset(presentation)
      }

      InlayPlacement.ABOVE_LINE, InlayPlacement.BELOW_LINE -> {
        if (!inlayInfo.inlayProperties.isBackgroundTransparent) {
          // Block inlays use fixed 8 x 8 corner arcs, and the 2 px top and bottom inset is added
          // in both cases.
          presentation = RoundWithBackgroundPresentation(presentation, 8, 8)
        }
        factory.inset(presentation, 0, 0, 2, 2)
      }
    }

    if (inlayInfo.placement == InlayPlacement.INLINE || inlayInfo.placement == InlayPlacement.AFTER_LINE_END) {
      presentation = factory.inset(presentation,
                                   inlinePresentationToPresentationGap / 2, inlinePresentationToPresentationGap / 2)
    }

    // Each renderer gets its own hover listener, so tooltip state is kept per inlay.
    presentation = factory.onHover(presentation, CreateRendererHoverListener(this, inlayInfo))

    val project = editor.project
    // Without the project-level InlayHintInteractionController, for example when the editor has no
    // project, the inlay has neither a right-click menu nor a quick action.
    val inlayHintInteractionController = project?.getService(InlayHintInteractionController::class.java)
    if (inlayHintInteractionController != null) {
      presentation = factory.onClick(presentation, MouseButton.Right) { _, _ ->
        inlayHintInteractionController.showPopupMenu(editor, inlayInfo.id)
      }

      if (inlayInfo.inlayProperties.hasQuickAction) {
        // When Ctrl is not required, a plain click runs the quick action and then clears the
        // custom cursor. Otherwise the action goes through factory.reference, and the hand cursor
        // appears only while Ctrl is held.
        if (inlayInfo.inlayProperties.isCtrlNotRequiredForAction) {
          presentation = factory.referenceOnHover(presentation) { _, _ ->
            inlayHintInteractionController.executeQuickAction(editor, inlayInfo.id)
            editor.setCustomCursor(presentation, null)
          }
        } else {
          presentation = factory.reference(presentation) {
              inlayHintInteractionController.executeQuickAction(editor, inlayInfo.id)
          }
          val cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
          presentation = factory.withCursorOnHoverWhenControlDown(presentation, cursor)
        }
      }
    } else {
      LOG.trace("Failed to obtain ${InlayHintInteractionController::class.simpleName} service.")
    }

    // The attributes wrap everything built so far, so background and text colors come from this
    // key.
    val textAttributesWhichWillBeUsed = getTextAttributes(inlayInfo.textAttributesKeyModel)
    val withAttributes = WithAttributesPresentation(
      presentation,
      textAttributesWhichWillBeUsed,
      editor
    )

    val rootPresentation = RecursivelyUpdatingRootPresentation(withAttributes)
    return when (inlayInfo.placement) {
      InlayPlacement.AFTER_LINE_END, InlayPlacement.INLINE -> {
        // Priority 0 here because the real priority was already passed to the inlay model in
        // createInlay.
        val constraints = HorizontalConstraints(0, inlayInfo.relatesToPrecedingText,
                                                inlayInfo.placement == InlayPlacement.AFTER_LINE_END)
        val constrainedPresentation = HorizontalConstrainedPresentation(rootPresentation, constraints)
        FrontendInlineHintRenderer(inlayInfo.id, inlayInfo, listOf(constrainedPresentation))
      }
      InlayPlacement.ABOVE_LINE, InlayPlacement.BELOW_LINE -> {
        val constraints = BlockConstraints(inlayInfo.relatesToPrecedingText, 0)
        val constrainedPresentation = BlockConstrainedPresentation(rootPresentation, constraints)
        val blockInlayProperties = inlayInfo.inlayProperties.blockInlayProperties!!
        // The indent and the extra blank lines above and below come from blockInlayProperties,
        // which must be present for block placements.
        val paddingProvider = BlockInlayWithIndentPaddingProvider(editor,
                                                                  blockInlayProperties.indentStrategy.fromModel(),
                                                                  blockInlayProperties.indentWidthInCharacters,
                                                                  blockInlayProperties.extraLinesAbove,
                                                                  blockInlayProperties.extraLinesBelow)
        // createInlay casts block renderers to FrontendBlockHintRenderer, so this branch must keep
        // returning that type.
        FrontendBlockHintRenderer(inlayInfo.id, inlayInfo, paddingProvider, factory,  listOf(constrainedPresentation))
      }
    }
  }

  /**
   * Without a key model, the inlay uses the platform's inline parameter hint colors.
   */
  private fun getTextAttributes(textAttributesKeyModel: TextAttributesKeyModel?): TextAttributesKey = textAttributesKeyModel?.let {
    TextAttributesRegistrationHost.getInstance().getTextAttributesKey(it)
  } ?: DefaultLanguageHighlighterColors.INLINE_PARAMETER_HINT

  /**
   * Only backend inlays with InlayInfo are considered. Push-to-hint ones are dropped unless
   * processPushToHintInlays allows them, and the rest are added in one possibly batched operation.
   */
  override fun afterBulkAdd(highlighters: List<RangeHighlighterEx>) {
    val inlays = highlighters.getBackendInlays()
    // Push-to-hint inlays are only added on the backend or while push-to-hints are shown.
    val inlaysToUse = if (processPushToHintInlays())
      inlays
    else inlays.filter { !it.inlayInfo!!.inlayProperties.inPushToHintMode }

    bulkInlayOperation(inlaysToUse.size) {
      inlaysToUse.forEach {
        addInlay(it)
      }
    }
  }

  private fun processPushToHintInlays(): Boolean {
    return isBackend || showPushToHints
  }

  /**
   * Always removes this editor's inlay from the bookkeeping, but disposes it only while the editor
   * is not closing. When it was the only entry, the whole InlayInfo is detached from the
   * highlighter, so later updates for it return early.
   */
  private fun removeInlay(highlighter: RangeHighlighterEx) {
    val inlayInfo = highlighter.inlayInfo ?: run {
      LOG.debug("Can't remove inlay: no inlay info for highlighter")
      return
    }
    val inlay = inlayInfo.inlays.find { it.editor == editor } ?: run {
      LOG.debug("Can't remove inlay: no inlay for this editor in inlay info")
      return
    }
    // Avoid Inlay.getData() warnings. See the comment in beforeBulkRemove
    if (!frontendTextControlHost.isEditorClosing(editor)) {
      Disposer.dispose(inlay)
    }
    else {
      LOG.debug("Skipping inlay dispose: editor is closing")
    }
    if (inlayInfo.inlays.size == 1) { // inlay for this editor was the only one registered
      highlighter.inlayInfo = null
    }
    else {
      inlayInfo.inlays.remove(inlay)
    }
  }

  /**
   * Runs two passes: first over backend inlays tracked in InlayInfo, then over client inlays
   * stored in highlighter.inlay. Each pass is counted in advance so bulkInlayOperation can skip it
   * or choose batch mode.
   */
  override fun beforeBulkRemove(highlighters: List<RangeHighlighterEx>) {
    val inlaysCount = highlighters.count { it.isBackendInlay }
    bulkInlayOperation(inlaysCount) {
      highlighters.forEach {
        if (it.isBackendInlay) {
          removeInlay(it)
        }
      }
    }

    val highlightersWithClientInlays = highlighters.count { it.inlay != null }
    // Client inlays belonging to other editors are left untouched, and so are all of them while
    // this editor is closing; in both cases highlighter.inlay keeps its value.
    bulkInlayOperation(highlightersWithClientInlays) {
      highlighters.forEach {
        it.inlay?.also { clientInlay ->
          // Avoid Inlay.getData() warnings. The Inlay.getData() method is invoked when the editor text is deleted to get an array of
          // removed inlays and notify listeners. So, if the corresponding editor is already closed - getData() is called anyway and throws
          // a warning. See com.intellij.openapi.editor.impl.InlayModelImpl.notifyRemoved
          if (clientInlay.editor == editor && !frontendTextControlHost.isEditorClosing(editor)) {
            Disposer.dispose(it.inlay ?: return@bulkInlayOperation)
            it.inlay = null
          }
        }
      }
    }
  }

  /**
   * A highlighter with InlayInfo but no inlay for this editor gets one created. An existing inlay
   * may first be moved by a pending update request, then disposed when it became a hidden
   * push-to-hint inlay, or recreated when its text, icon or push-to-hint flag changed.
   */
  override fun afterUpdated(highlighter: RangeHighlighterEx) {
    val inlayInfo = highlighter.inlayInfo ?: return

    val inlay = inlayInfo.inlays.find { it.editor == editor }
    if (inlay != null) {
      var actualInlay: Inlay<*> = inlay
      // The request is applied only when its document version equals the synchronizer's current
      // one. A mismatch logs an error and keeps the old offset, and the finally block clears the
      // request in both cases.
      highlighter.inlayUpdateRequest?.also {
        try {
          if (currentDocumentVersion() == it.documentVersion) {
            actualInlay = moveInlay(inlay, inlayInfo, it.start)!!
          } else {
            val inlayText = if (LOG.isTraceEnabled) "'${inlayInfo.text.toSimpleText()} '" else ""
            LOG.error("Trying to mode inlay " + inlayText + "at ${inlay.offset} to an outdated offset")
          }
        } finally {
          highlighter.inlayUpdateRequest = null
        }
      }
      val inlayRenderer = actualInlay.renderer as FrontendInlayRenderer
      if (!processPushToHintInlays() && inlayInfo.inlayProperties.inPushToHintMode) {
        // we need this condition to handle case when we've turned on push-to-hints,
        // created inlays and then turned press-to-hints off - in such case on backend we will
        // see blocked hints as normal, but on client when we will update such hints we should also remove them
        // completely and don't show them as new created.
        inlayInfo.inlays.remove(actualInlay)
        Disposer.dispose(actualInlay)
        return
      }

      // Compared against the info captured in the renderer when it was built; any other change
      // keeps the inlay as it is.
      if (inlayRenderer.info.text != inlayInfo.text || inlayRenderer.info.icon != inlayInfo.icon ||
          inlayRenderer.info.inlayProperties.inPushToHintMode != inlayInfo.inlayProperties.inPushToHintMode) {
        // Moving to the same offset recreates the inlay with a fresh renderer built from the
        // current info.
        moveInlay(actualInlay, inlayInfo, actualInlay.offset)
      }
    }
    else {
      // The !! holds because inlayInfo was non-null at the top of this method.
      if (!processPushToHintInlays() && highlighter.inlayInfo!!.inlayProperties.inPushToHintMode) {
        // push-to-hint inlays are not created while push-to-hints are hidden
        return
      }

      addInlay(highlighter)
    }
  }

  /**
   * Disposes the old inlay and builds a new one at newOffset. When creation fails, the result is
   * null and this editor is left with no inlay in the info.
   */
  fun moveInlay(inlay: Inlay<*>, inlayInfo: InlayInfo, newOffset: Int): Inlay<*>? {
    inlayInfo.inlays.remove(inlay)
    Disposer.dispose(inlay)

    val newInlay = createInlay(inlayInfo, newOffset)
    inlayInfo.inlays.addIfNotNull(newInlay)

    return newInlay
  }

  /**
   * Requires the editor to have a project and the document a synchronizer; either !! throws
   * otherwise.
   */
  private fun currentDocumentVersion(): AbstractDocumentVersion? {
    val document = editor.document
    val project = editor.project!!
    return document.getDocumentSynchronizer(project)!!.version
  }

  /**
   * A count of 0 skips the call entirely; any other count runs the action, in batch mode above the
   * limit.
   */
  private fun bulkInlayOperation(inlaysCount: Int, action: () -> Unit) {
    if (inlaysCount == 0)
      return
    editor.inlayModel.execute(inlaysCount > INLAY_BULK_UPDATE_LIMIT, action)
  }

  /**
   * Sets the flag before adding, so later callbacks also accept push-to-hint inlays. Without a
   * code vision markup contributor, only the flag changes, and addInlay skips any inlay already
   * present for this editor.
   */
  fun showPushToShowHints() {
    showPushToHints = true

    val markupContributor = FrontendMarkupHost.getInstance().findCodeVisionMarkupContributor(editor) ?: return
    val inlays = markupContributor.storage.getAll().values
      .getBackendInlays().filter { it.inlayInfo!!.inlayProperties.inPushToHintMode }

    bulkInlayOperation(inlays.size) {
      inlays.forEach { inlay ->
        addInlay(inlay)
      }
    }
  }

  /**
   * Disposes only this editor's push-to-hint inlays and keeps their InlayInfo, so
   * showPushToShowHints can recreate them later.
   */
  fun hidePushToShowHints() {
    showPushToHints = false

    val markupContributor = FrontendMarkupHost.getInstance().findCodeVisionMarkupContributor(editor) ?: return
    val inlays = markupContributor.storage.getAll().values
      .getBackendInlays().filter { it.inlayInfo!!.inlayProperties.inPushToHintMode }

    bulkInlayOperation(inlays.size) {
      inlays.forEach {
        val inlayInfo = it.inlayInfo!!
        val inlay = inlayInfo.inlays.find { x -> x.editor == editor }
        if (inlay != null) {
          Disposer.dispose(inlay)
          inlayInfo.inlays.remove(inlay)
        }
      }
    }
  }

  /**
   * Requires both the backend marker and an InlayInfo, which is why the callers' !! on inlayInfo
   * hold.
   */
  private fun Collection<RangeHighlighterEx>.getBackendInlays() = filter { it.isBackendInlay && it.inlayInfo != null }

  /**
   * Inline placements always put the icon before the text. For blocks, diff is how much taller the
   * text is: with text 20 px and icon 12 px, diff is 8. LEFT_BOTTOM then pads the icon 8 px on
   * top; LEFT_CENTER pads (8 + 1) / 2 = 4 px above and below.
   */
  private fun combineIconWithText(
    inlayInfo: InlayInfo,
    iconPresentation: InlayPresentation,
    textPresentation: InlayPresentation,
  ): InlayPresentation = when (inlayInfo.placement) {
    InlayPlacement.INLINE, InlayPlacement.AFTER_LINE_END -> factory.seq(iconPresentation, textPresentation)
    InlayPlacement.ABOVE_LINE, InlayPlacement.BELOW_LINE -> {
      val blockProperties = inlayInfo.inlayProperties.blockInlayProperties!!
      val diff = max(0, textPresentation.height - iconPresentation.height)
      when (blockProperties.iconDockingPosition) {
        BlockInlayIconDockingPosition.TOP_LEFT -> VerticalListInlayPresentation(
          listOf(iconPresentation, textPresentation))

        BlockInlayIconDockingPosition.LEFT_TOP -> factory.seq(iconPresentation, textPresentation)

        BlockInlayIconDockingPosition.LEFT_BOTTOM -> factory.seq(
          ContainerInlayPresentation(iconPresentation, InlayPresentationFactory.Padding(0, 0, diff, 0)),
          textPresentation)

        BlockInlayIconDockingPosition.LEFT_CENTER -> factory.seq(
          ContainerInlayPresentation(iconPresentation,
                                     InlayPresentationFactory.Padding(0, 0, (diff + 1) / 2, (diff + 1) / 2)),
          textPresentation
        )

        BlockInlayIconDockingPosition.BOTTOM_LEFT -> VerticalListInlayPresentation(
          listOf(textPresentation, iconPresentation))
      }
    }
  }

  /**
   * Forces the presentation to have equal width to the next presentation taking into account scaled font size.
   */
  private fun adjustToNextTextEqualWidth(base: InlayPresentation, reservedWidth: Int = 0): InlayPresentation {
    return DynamicInsetPresentation(base, AdjustToNextTextEqualWidthProvider(this, base, reservedWidth))
  }

  /**
   * Anchors the hint at the mouse for inline inlays. For block inlays it anchors at the top of the
   * hovered block inlay's content, below its top padding, or at the mouse when no block inlay
   * under the pointer is found. The x coordinate is then reset to the mouse position.
   */
  internal fun showTooltip(inlayInfo: InlayInfo, e: MouseEvent, @NlsContexts.HintText text: String): LightweightHint {
    val label = HintUtil.createInformationLabel(text)
    label.border = JBUI.Borders.empty(4, 3)
    val hint = LightweightHint(label)
    val constraint: Short = 1
    val editorLocation = editor.contentComponent.locationOnScreen
    val pointOnEditor = Point(e.xOnScreen - editorLocation.x, e.yOnScreen - editorLocation.y)

    val tooltipPoint = when (inlayInfo.placement) {
      InlayPlacement.INLINE, InlayPlacement.AFTER_LINE_END -> {
        HintManagerImpl.getHintPosition(hint, editor, editor.xyToVisualPosition(pointOnEditor), constraint)
      }

      InlayPlacement.ABOVE_LINE, InlayPlacement.BELOW_LINE -> {
        val absolutLine = editor.yToVisualLine(pointOnEditor.y)
        // Only block inlays of this adapter's renderer type whose bounds contain the pointer
        // qualify.
        val blockInlay = editor.inlayModel.getBlockElementsForVisualLine(absolutLine,
                                                                         inlayInfo.placement == InlayPlacement.ABOVE_LINE).firstOrNull { inlay ->
          inlay.renderer is FrontendBlockHintRenderer && inlay.bounds?.contains(pointOnEditor) == true
        }
        if (blockInlay == null) {
          HintManagerImpl.getHintPosition(hint, editor, RelativePoint(editor.contentComponent, pointOnEditor), constraint)
        }
        else {
          val p = (blockInlay.renderer as? FrontendBlockHintRenderer)
            ?.let { renderer ->
              blockInlay.bounds?.let { bounds ->
                Point(pointOnEditor.x, bounds.y + renderer.padding.top)
              }
            } ?: pointOnEditor
          HintManagerImpl.getHintPosition(hint, editor, RelativePoint(editor.contentComponent, p), constraint)
        }
      }
    }

    // Measured against the top-level window, so the hint starts horizontally at the pointer
    // whatever the vertical anchor was.
    tooltipPoint.x = e.xOnScreen - editor.contentComponent.topLevelAncestor.locationOnScreen.x

    HintManagerImpl.getInstanceImpl().showEditorHint(hint, editor, tooltipPoint,
                                                     42,
                                                     0, false,
                                                     HintManagerImpl.createHintHint(editor, tooltipPoint, hint, constraint).setContentActive(false))
    // Returned so the hover listener can check visibility and hide it.
    return hint
  }

  /**
   * Asks the tooltip provider on hover and shows the answer. tooltip holds the hint that is
   * showing, and onHoverFinished clears it.
   */
  private class CreateRendererHoverListener(private val adapter: FrontendInlayModelAdapter, private val inlayInfo: InlayInfo) : InlayPresentationFactory.HoverListener {
    var tooltip: LightweightHint? = null

    // Once a tooltip request is rejected, no further requests are made
    var tooltipRejected: Boolean = false

    override fun onHover(event: MouseEvent, translated: Point) {
      if (tooltipRejected) return
      if (!adapter.editor.contentComponent.isShowing) return
      // No new request is made while a tooltip from this listener is still visible.
      if (tooltip?.isVisible == true) return

      adapter.tooltipProvider?.requestTooltip(inlayInfo.id) {
        when (it) {
          is NotCalculatedTooltipModel -> {
            FrontendInlayModelAdapter.LOG.debug("Received NotCalculatedTooltipModel. Retry.")
            return@requestTooltip
          }
          is RichTooltipModel -> updateTooltip(event, RichTextHtmlUtils.escapeAndHighlight(it.richText))
          is StringTooltipModel -> updateTooltip(event, it.text)
          else -> {
            FrontendInlayModelAdapter.LOG.trace("Received an unsupported tooltip model: $it. Tooltip request rejected.")
            tooltipRejected = true
            return@requestTooltip
          }
        }
      }
    }

    override fun onHoverFinished() {
      tooltip?.hide()
      tooltip = null
    }

    /**
     * A null text rejects all future requests, while blank text simply shows nothing and keeps
     * requests allowed.
     */
    private fun updateTooltip(event: MouseEvent, text: String?) {
      if (text == null) {
        FrontendInlayModelAdapter.LOG.trace("Received tooltip value is null. Tooltip request rejected.")
        tooltipRejected = true
        return
      }
      if (text.isNotBlank()) {
        tooltip = adapter.showTooltip(inlayInfo, event, text)
      }
    }
  }

  /**
   * Pads the presentation so that base width plus reservedWidth becomes a multiple of the space
   * width. With a space of 7, a base of 30 and a reserve of 4, 34 % 7 = 6 gives 1 extra pixel:
   * left (1 + 1) / 2 = 1, right 0, total 35.
   */
  private class AdjustToNextTextEqualWidthProvider(private val adapter: FrontendInlayModelAdapter, private val base: InlayPresentation, private val reservedWidth: Int) : InsetValueProvider {
    fun getInset(roundUp: Boolean): Int {
      val spaceWidth = EditorUtil.getPlainSpaceWidth(adapter.editor)
      var additionalWidth = spaceWidth - (base.width + reservedWidth) % spaceWidth

      // An exact multiple would otherwise add a whole space, so it is reset to 0.
      if (additionalWidth == spaceWidth) {
        additionalWidth = 0
      }

      // An odd extra pixel goes to the left side.
      return if (roundUp) (additionalWidth + 1) / 2 else additionalWidth / 2
    }

    override val left: Int
      get() {
        return getInset(true)
      }

    override val right: Int
      get() {
        return getInset(false)
      }
  }
}

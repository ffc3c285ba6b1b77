/*
 * Mirrors backend folding range highlighters into fold regions of one editor's FoldingModelImpl.
 * The markup listener callbacks afterBulkAdd, beforeBulkRemove and afterUpdated keep only folding
 * highlighters. Inside batch folding operations they create, reuse or remove fold regions, and
 * record each live region in its FoldingInfo's regions list. The first bulk add runs
 * initialization under a lock and then sets frontendFoldingInitializationCompleted; later adds
 * either re-initialize or merge, depending on the backend's initialization flag. Expanded states
 * come from callbacks built by getIsExpandedCallback, which during a reload consult the restore
 * records that beforeBulkRemove collects in the companion object.
 */
package com.jetbrains.rdclient.daemon.highlighters.foldings

import com.intellij.codeInsight.folding.CodeFoldingManager
import com.intellij.codeInsight.folding.impl.CodeFoldingManagerImpl
import com.intellij.codeInsight.folding.impl.EditorFoldingInfo
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.FoldRegion
import com.intellij.openapi.editor.FoldingGroup
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.impl.FoldingKeys
import com.intellij.openapi.editor.impl.FoldingModelImpl
import com.intellij.openapi.editor.impl.zombie.CodeFoldingZombieUtils
import com.intellij.openapi.editor.markup.EffectType
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.Ref
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.JBColor
import com.intellij.util.PlatformUtils
import com.jetbrains.rd.ui.bedsl.extensions.ignoreOnReentrancy
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.valueOrDefault
import com.jetbrains.rdclient.daemon.FrontendMarkupAdapterListener
import com.jetbrains.rdclient.daemon.util.isBackendFolding

/**
 * One adapter serves one editor. isExpandedCallbackFactory is invoked afresh each time a callback
 * is built, so settings changes are picked up per batch, and the backend property is read on every
 * later bulk add.
 */
open class FrontendEditorFoldingModelAdapter(
    val editor: Editor,
    val riderBackendFoldingInitializationInProgress: IOptProperty<Boolean>,
    val isExpandedCallbackFactory: () -> (FoldingInfo) -> Boolean
) : FrontendMarkupAdapterListener {
    protected open fun isUserFoldRegionsSupported(): Boolean {
        return false
    }

    /**
     * Subclasses set this to false so that a recreated region keeps its current expanded state
     * instead of taking the state opposite to collapsedByDefault.
     */
    protected open val applyIsExpandedUpdatesFromBackend = true

    /**
     * When enabled, traceRange paints coloured highlighters at layer 6000 so merge decisions can
     * be seen in the editor.
     */
    private val uiRegionDebugging = Registry.`is`("rdclient.fold.debug.ui.enabled", false)


    /**
     * Keyed by FoldingInfo.groupId. Entries are created in createFoldRegion, adopted from existing
     * regions in canBeReused, and dropped in beforeBulkRemove when the last region of a group is
     * removed.
     */
    protected val groups: MutableMap<Long, FoldingGroup> = mutableMapOf()
    /**
     * The cast throws ClassCastException if the editor uses another folding model implementation.
     */
    protected val foldingModel = editor.foldingModel  as FoldingModelImpl
    /**
     * Lazy, so the project-level manager is looked up only when a region is first reused and needs
     * markUpdated.
     */
    private val foldingManager = lazy { CodeFoldingManager.getInstance(editor.project) as CodeFoldingManagerImpl }
    private val frontendEditorFoldingInfo: EditorFoldingInfo = EditorFoldingInfo.get(editor)

    private var frontendFoldingInitializationCompleted = false
    /**
     * The unsynchronized read is a fast path. A false result falls through to the lock, which
     * waits for an initialization running in doAfterBulkAdd, because that block sets the flag only
     * in its finally clause.
     */
    fun isFoldingInitializationCompleted(): Boolean {
        if (frontendFoldingInitializationCompleted) return true
        return synchronized(lock) {
            frontendFoldingInitializationCompleted
        }
    }

    private val lock = Any()

    /**
     * Final, so subclasses cannot bypass the foldingStateChangeFromBackend.ignoreOnReentrancy
     * wrapper around the real work.
     */
    final override fun afterBulkAdd(highlighters: List<RangeHighlighterEx>) {
        foldingStateChangeFromBackend.ignoreOnReentrancy {
            doAfterBulkAdd(highlighters)
        }
    }

    private fun traceRange(start: Int, end: Int, attr: TextAttributes) {
        if (uiRegionDebugging) {
            editor.markupModel.addRangeHighlighter(
                start, end, 6000, attr, HighlighterTargetArea.EXACT_RANGE
            )
        }
    }

    /**
     * Non-folding highlighters are ignored, and nothing happens if none remain, so no batch
     * operation is opened for unrelated markup.
     */
    private fun doAfterBulkAdd(highlighters: List<RangeHighlighterEx>) {
        val backendFoldingHighlighters = highlighters.filter { it.isBackendFolding }
        if (backendFoldingHighlighters.isEmpty()) return

        foldingModel.runBatchFoldingOperationDoNotCollapseCaret {
            if (logger.isTraceEnabled) logger.trace("doAfterBulkAdd (runBatchFoldingOperation): allHighlighters=${highlighters.size}, foldings=${backendFoldingHighlighters.size}")

            if (frontendFoldingInitializationCompleted) {
                // After the first initialization, the model is reported as initializing only while
                // a reload is in progress.
                setFoldingInitializationInProgress(editor, isReloadingState(editor))

                // While the backend still reports initialization, regions are merged in
                // initialization mode: expansion comes from settings and carets can force it.
                if (riderBackendFoldingInitializationInProgress.valueOrDefault(false)) {
                    initFoldings(backendFoldingHighlighters)
                } else {
                    try {
                        addFoldings(backendFoldingHighlighters)
                    } finally {
                        setReloadingState(editor, false)
                        CodeFoldingManagerImpl.setAsyncExpandStatusMap(editor, null)
                    }
                }
            } else {
                // The lock is held for the whole first initialization, so
                // isFoldingInitializationCompleted callers block until it finishes.
                synchronized(lock) {
                    try {
                        CodeFoldingManagerImpl.markAsAsyncFoldingUpdater(editor)
                        setFoldingInitializationInProgress(editor, true)
                        initFoldings(backendFoldingHighlighters)
                        CodeFoldingZombieUtils.getZombieRegions(editor, true) { it.shouldNeverExpand() }
                    } finally {
                        // Set in finally, so a failing initialization still sends later adds down
                        // the merge path rather than repeating initialization.
                        frontendFoldingInitializationCompleted = true
                    }
                }
            }
        }
    }

    /**
     * Recomputes expansion with the initialization-mode callback. Each highlighter must carry
     * foldingInfo with a region for this editor; otherwise the non-null assertion or first()
     * throws.
     */
    fun updateCollapsedStates(highlighters: List<RangeHighlighter>) {
        val isExpandedCallback = getIsExpandedCallback(true)
        foldingModel.runBatchFoldingOperationDoNotCollapseCaret {
            highlighters.forEach { h ->
                val info = h.foldingInfo!!
                val region = info.regions.first { it.editor == this.editor }

                region.isExpanded = isExpandedCallback(h.startOffset, h.endOffset, info)
            }
        }
    }

    /**
     * By default the only candidate is a region with exactly these offsets. Subclasses may return
     * several candidates.
     */
    protected open fun getExistingFoldRegionsAtRange(start : Int, end : Int, foldingInfo: FoldingInfo) : List<FoldRegion> {
        val reuseCandidate = foldingModel.getFoldRegion(start, end)
        return reuseCandidate?.let{ listOf(it) } ?: listOf()
    }

    /**
     * Only the first compatible candidate fills mergeResult. A region not created by the frontend
     * is reused in place: its markers are refreshed and it stays in the model. A frontend-created
     * region is detached from the frontend folding info and then removed, but its offsets and
     * expanded state are kept in mergeResult with the flag false. For example, a collapsed
     * compatible frontend region at 10..50 yields (region, false, false), and a new collapsed
     * region is later created at 10..50.
     */
    private fun mergeExistingFoldingRegion(
        existingFoldRegion: FoldRegion,
        foldingInfo: FoldingInfo,
        mergeResult: Ref<Triple<FoldRegion, Boolean, Boolean>>
    ) {
        val canReuseExistingFoldRegionAsIs = existingFoldRegion.let { region ->
            val isExpanded = region.isExpanded

            if (CodeFoldingManagerImpl.isFrontendCreated(region)) {
                frontendEditorFoldingInfo.removeRegion(region)
                false
            } else {
                true
            }.also {
                if (mergeResult.isNull && canBeReused(region, foldingInfo)) {
                    if (it) {
                        copyMarkersToRegion(foldingInfo, region)
                        foldingManager.value.markUpdated(region)
                        mergeResult.set(Triple(region, isExpanded, true))
                        return
                    } else {
                        mergeResult.set(Triple(region, isExpanded, false))
                    }
                }
            }
        }

        // Every candidate that was not reused as is leaves the model, including incompatible ones
        // and frontend-created ones recorded above.
        foldingModel.removeFoldRegion(existingFoldRegion)
    }

    /**
     * Expansion priority is the async expand status map entry for the exact TextRange, then the
     * merge-mode callback. Carets never force expansion here.
     */
    protected open fun addFoldings(highlighters: Collection<RangeHighlighter>) {
        val expandedCacheMap = CodeFoldingManagerImpl.getAsyncExpandStatusMap(editor) ?: emptyMap()
        val isExpandedCallback = getIsExpandedCallback(false)

        highlighters.forEach { h ->
            val foldingInfo = h.foldingInfo ?: return@forEach

            // Regions that a subclass reports as custom are left entirely to that subclass.
            val isCustomFoldRegion = isCustomFoldRegion(h, foldingInfo)
            if (isCustomFoldRegion) {
                return@forEach
            }

            val isExpanded = expandedCacheMap[TextRange.create(h)] ?: isExpandedCallback(h.startOffset, h.endOffset, foldingInfo)
            mergeRangeHighlighterWithExistingFoldRegions(h.startOffset, h.endOffset, foldingInfo, isExpanded, false,
                getExistingFoldRegionsAtRange(h.startOffset, h.endOffset, foldingInfo)
            )

            if (uiRegionDebugging && expandedCacheMap.containsKey(TextRange.create(h))) {
                traceRange(h.startOffset, h.endOffset, cyanExoticStateFromFrontend)
            }
        }
    }

    protected open fun isCustomFoldRegion(rangeHighlighter: RangeHighlighter, foldingInfo: FoldingInfo): Boolean{
        return false
    }

    /**
     * Unlike addFoldings, a caret strictly inside a range forces the region open, so
     * initialization never hides the caret.
     */
    protected open fun initFoldings(highlighters: List<RangeHighlighter>) {
        val isExpandedCallback = getIsExpandedCallback(true)

        highlighters.forEach { h ->
            val foldingInfo = h.foldingInfo ?: return@forEach

            val defaultExpansion = isExpandedCallback(h.startOffset, h.endOffset, foldingInfo)
            val existingFoldRegionsAtRange = getExistingFoldRegionsAtRange(h.startOffset, h.endOffset, foldingInfo)

            // Saved regions are adjusted to the new default before merging, so a reused region
            // carries the corrected state.
            updateDefaultExpansionStatusInSavedRegions(existingFoldRegionsAtRange, defaultExpansion)

            mergeRangeHighlighterWithExistingFoldRegions(h.startOffset, h.endOffset, foldingInfo,
                defaultExpansion, isMandatoryExpanded(h.startOffset, h.endOffset),
                existingFoldRegionsAtRange
            )
        }
        // Scheduled after all merges, so zombie regions that were reused, and so lost their zombie
        // key, are not cleaned up.
        CodeFoldingZombieUtils.postponeAndScheduleCleanupZombieRegions(editor)
    }

    /**
     * A region is reset only when its state differs both from its stored collapsed-by-default
     * value and from the new default. For example, with collapsedByDefault true, expanded false
     * and a new default of true, the region becomes expanded; with expanded true, it is left
     * alone.
     */
    private fun updateDefaultExpansionStatusInSavedRegions(
        existingFoldRegionsAtRange: List<FoldRegion>,
        defaultExpansion: Boolean
    ) {
        existingFoldRegionsAtRange.forEach { region ->
            val collapsedByDef = CodeFoldingManagerImpl.getCollapsedByDefault(region)
            if (collapsedByDef != null && region.isExpanded != collapsedByDef && region.isExpanded != defaultExpansion) {
                region.isExpanded = defaultExpansion
            }
        }
    }

    /**
     * In initialization mode or on JetBrains Client, the callback uses only the settings-based
     * value and ignores offsets.
     */
    private fun getIsExpandedCallback(foldingInitializationForOpenedEditor: Boolean): (Int, Int, FoldingInfo) -> Boolean {
        val isExpandStateFromSettingsCallbackWithEnrichment = isExpandedCallbackFactory()

        val isExpandedCallback =
            if (foldingInitializationForOpenedEditor || PlatformUtils.isJetBrainsClient()) {
                { _: Int, _: Int, foldingInfo: FoldingInfo -> isExpandStateFromSettingsCallbackWithEnrichment(foldingInfo) }

            } else {
                if (isReloadingState(editor)) {
                    { start: Int, end: Int, foldingInfo: FoldingInfo ->
                        traceRange(start, end, cyanExoticStateFromFrontend)

                        val enrichedByCollapsedByDefFoldingInfoExpanded =
                            isExpandStateFromSettingsCallbackWithEnrichment(foldingInfo)

                        // The key must match a record written by beforeBulkRemove exactly: same
                        // offsets, attributeId and placeholder. A shifted range finds no record
                        // and falls back to the settings value.
                        val requestedState =
                            foldingRestoreRecords[FoldingRestoreRecord(
                                start, end, foldingInfo.attributeId, foldingInfo.placeholderText
                            )]

                        requestedState ?: enrichedByCollapsedByDefFoldingInfoExpanded
                    }
                } else {
                    { _: Int, _: Int, foldingInfo: FoldingInfo ->
                        isExpandStateFromSettingsCallbackWithEnrichment(foldingInfo)
                        true
                    }
                }
            }
        return isExpandedCallback
    }

    /**
     * Each candidate is merged or removed first. Then a region is reused, recreated from a
     * frontend region's state, or created fresh, and the result is appended to
     * foldingInfo.regions.
     */
    private fun mergeRangeHighlighterWithExistingFoldRegions(
        startOffset: Int,
        endOffset: Int,
        foldingInfo: FoldingInfo,
        defaultExpansion: Boolean,
        mandatoryExpansion: Boolean,
        existingFoldRegionsAtRange: List<FoldRegion>
    ) {

        var foldRegion: FoldRegion?
        val mergeFoldRegionResult = Ref<Triple<FoldRegion, Boolean, Boolean>>()

        existingFoldRegionsAtRange.forEach { existingFoldRegion ->
            mergeExistingFoldingRegion(existingFoldRegion, foldingInfo, mergeFoldRegionResult)
        }

        // No compatible candidate was found, so a new region is created, open if either the
        // default or a caret inside requires it.
        if (mergeFoldRegionResult.isNull) {
            traceRange(startOffset, endOffset, redFromBackend)
            foldRegion = createNewRegionOrIgnore(
                startOffset,
                endOffset,
                foldingInfo,
                defaultExpansion || mandatoryExpansion
            )
        } else {
            val (existingFoldRegion, isExpanded, canReuseExistingFoldRegionAsIs) = mergeFoldRegionResult.get()
            if (canReuseExistingFoldRegionAsIs) {
                // Clearing the zombie key marks the reused region as confirmed by the backend.
                FoldingKeys.ZOMBIE_REGION_KEY.set(existingFoldRegion, null)
                traceRange(existingFoldRegion.startOffset, existingFoldRegion.endOffset, greenMergedWithExisting)
                foldRegion = existingFoldRegion
            } else {
                traceRange(
                    existingFoldRegion.startOffset,
                    existingFoldRegion.endOffset,
                    blueMergedWithCreatedByFrontend
                )
                // The replacement keeps the frontend region's offsets, its expanded state and its
                // can-be-removed-when-collapsed mark.
                foldRegion = createNewRegionOrIgnore(
                    existingFoldRegion.startOffset, existingFoldRegion.endOffset, foldingInfo,
                    isExpanded || mandatoryExpansion,
                    CodeFoldingManagerImpl.canBeRemovedWhenCollapsed(existingFoldRegion)
                )
            }
        }

        // A null result means the model rejected the range, so nothing is recorded in
        // foldingInfo.regions.
        foldRegion?.let {
            // A reused region keeps its own state, so the caret rule must be applied after the
            // merge as well.
            if (mandatoryExpansion && !it.isExpanded) {
                traceRange(startOffset, endOffset, cyanExoticStateFromFrontend)
                it.isExpanded = true
            }

            foldingInfo.regions.add(it)
        }
    }

    /**
     * The caret must be strictly inside the range and not at offset 0. For region 10..20, caret
     * offsets 11 to 19 force expansion, while 10 and 20 do not.
     */
    private fun isMandatoryExpanded(startOffset: Int, endOffset: Int) = editor.caretModel.allCarets.any { caret ->
        val offset = caret.offset
        offset != 0 && startOffset + 1 <= offset && offset < endOffset
    }

    override fun beforeBulkRemove(highlighters: List<RangeHighlighterEx>) {
        // Returns early when no folding highlighters are present, avoiding an empty batch
        // operation.
        if (highlighters.all { !it.isBackendFolding }) return

        foldingModel.runBatchFoldingOperationDoNotCollapseCaret {
            if (logger.isTraceEnabled) {
                val foldings = highlighters.filter { it.isBackendFolding }
                logger.trace("beforeBulkRemove (runBatchFoldingOperation): allHighlighters=${highlighters.size}, foldings=${foldings.size}")
            }

            // Restore records are collected only during a reload, for getIsExpandedCallback to
            // read when the same ranges come back.
            val collectRecordsForRestore = isReloadingState(editor)
            highlighters.forEach { h ->
                val foldingInfo = h.foldingInfo ?: return@forEach

                with(foldingInfo.regions) {
                    firstOrNull { it.editor == editor }?.let {
                        remove(it)

                        if (it.isValid) {
                            // Only states that differ from the default are recorded. For example,
                            // with collapsedByDefault true and the region expanded, the stored
                            // value is true.
                            if (collectRecordsForRestore && it.isExpanded == foldingInfo.collapsedByDefault) {
                                foldingRestoreRecords[FoldingRestoreRecord(
                                    h.startOffset, h.endOffset, foldingInfo.attributeId, foldingInfo.placeholderText
                                )] = it.isExpanded
                            }

                            it.group?.let { group ->
                                if (foldingModel.getGroupedRegions(group).size == 1 /* grouped region being removed*/)
                                    groups.remove(foldingInfo.groupId)
                            }

                            // An invalid region is only unlinked from foldingInfo.regions; only
                            // valid regions are removed from the model.
                            foldingModel.removeFoldRegion(it)
                        }
                    }
                }
            }
        }

    }

    /**
     * Final for the same reason as afterBulkAdd: the reentrancy wrapper must not be bypassed.
     */
    final override fun afterUpdated(highlighter: RangeHighlighterEx) {
        foldingStateChangeFromBackend.ignoreOnReentrancy {
            doAfterUpdated(highlighter)
        }
    }

    private fun doAfterUpdated(highlighter: RangeHighlighterEx) {
        val foldingInfo = highlighter.foldingInfo ?: return

        val oldRegion = foldingInfo.regions.firstOrNull { it.editor == editor } ?: return

        // A compatible region stays in place. At most its expansion is flipped, and only when the
        // current state equals collapsedByDefault.
        if (canBeReused(oldRegion, foldingInfo)) {
            if (applyIsExpandedUpdatesFromBackend && oldRegion.isExpanded == foldingInfo.collapsedByDefault) {
                foldingModel.runBatchFoldingOperationDoNotCollapseCaret {
                    oldRegion.isExpanded = !foldingInfo.collapsedByDefault
                }
            }
            return
        }

        foldingModel.runBatchFoldingOperationDoNotCollapseCaret {
            if (logger.isTraceEnabled) logger.trace("doAfterUpdated (runBatchFoldingOperation): a single folding")

            val oldIsExpanded = oldRegion.isExpanded
            // Captured before removal, so the replacement keeps the mark.
            val oldCanBeRemovedWhenCollapsed = CodeFoldingManagerImpl.canBeRemovedWhenCollapsed(oldRegion)
            foldingInfo.regions.remove(oldRegion)
            foldingModel.removeFoldRegion(oldRegion)

            // The replacement follows the highlighter's current offsets, not the old region's.
            createNewRegionOrIgnore(
                highlighter.startOffset,
                highlighter.endOffset,
                foldingInfo,
                if (applyIsExpandedUpdatesFromBackend) !foldingInfo.collapsedByDefault else oldIsExpanded,
                oldCanBeRemovedWhenCollapsed
            )?.let {
                foldingInfo.regions += it
            }
        }
    }

    /**
     * Placeholders must match. When both sides are grouped, the first sighting of a groupId adopts
     * the region's group into groups, and later regions must share that group. The neverExpands
     * check is skipped in that case. Otherwise neverExpands must agree and both sides must be
     * ungrouped.
     */
    protected open fun canBeReused(oldRegion: FoldRegion, foldingInfo: FoldingInfo): Boolean {
        if (oldRegion.placeholderText != foldingInfo.placeholderText) return false

        val group = oldRegion.group
        val groupId = foldingInfo.groupId

        if (group != null && groupId != null) {
            val existing = groups.getOrPut(groupId) { group }
            return group == existing
        }

        if (oldRegion.shouldNeverExpand() != foldingInfo.neverExpands) return false

        return group == null && groupId == null
    }

    /**
     * neverExpands always overrides the requested state, so such regions are created collapsed.
     */
    protected open fun createNewRegionOrIgnore(
        start: Int,
        end: Int,
        foldingInfo: FoldingInfo,
        isExpanded: Boolean,
        canBeRemovedWhenCollapsed: Boolean = false
    ): FoldRegion? {
        val newRegion = createFoldRegion(start, end, foldingInfo)

        if (newRegion == null) {
            logger.warn("Unable to insert ($start, $end) in the folding tree. Maybe the duplicate range already/still exist.")
            return null
        }

        newRegion.isExpanded = isExpanded && !foldingInfo.neverExpands

        if (canBeRemovedWhenCollapsed) CodeFoldingManagerImpl.markAsCanBeRemovedWhenCollapsed(newRegion)

        return newRegion
    }

    protected open fun createFoldRegion(start: Int, end: Int, info: FoldingInfo): FoldRegion? {
        val group = info.groupId?.let {
            groups.getOrPut(it) { FoldingGroup.newGroup(it.toString()) }
        }
        // Returns null when the model refuses the range, for example an overlapping or duplicate
        // one; the caller logs this and skips the region.
        val region = foldingModel.createFoldRegion(start, end, info.placeholderText, group, info.neverExpands)
        if (region == null) return null

        copyMarkersToRegion(info, region)
        return region
    }

    /**
     * Markers are only added, never cleared. collapsedByDefault is overwritten, and the region is
     * always marked as auto-created.
     */
    private fun copyMarkersToRegion(foldingInfo: FoldingInfo, existingRegion: FoldRegion) {
        if (foldingInfo.isDocComment()) {
            existingRegion.markAsDocComment()
        }

        if (foldingInfo.isDefinition()) {
            existingRegion.markAsDefinition()
        }

        if (foldingInfo.isCodeBlock()) {
            existingRegion.markAsCodeBlock()
        }

        CodeFoldingManagerImpl.setCollapsedByDefault(existingRegion, foldingInfo.collapsedByDefault)
        CodeFoldingManagerImpl.markAsAutoCreated(existingRegion)
    }

    companion object {
        /**
         * These attributes exist only for traceRange debugging output.
         */
        val redFromBackend = TextAttributes().apply { withAdditionalEffect(EffectType.ROUNDED_BOX, JBColor.RED) }
        val greenMergedWithExisting = TextAttributes().apply { withAdditionalEffect(EffectType.ROUNDED_BOX, JBColor.GREEN) }
        val blueMergedWithCreatedByFrontend =
            TextAttributes().apply { withAdditionalEffect(EffectType.ROUNDED_BOX, JBColor.BLUE) }
        val cyanExoticStateFromFrontend =
            TextAttributes().apply { withAdditionalEffect(EffectType.WAVE_UNDERSCORE, JBColor.CYAN) }

        /**
         * Stored in editor user data; an absent value counts as not reloading.
         */
        private val RESTORE_FOLDING_STATE: Key<Boolean> = Key.create("RESTORE_FOLDING_STATE")

        /**
         * One map shared by all adapters and editors. It is cleared whenever any editor leaves the
         * reload state.
         */
        private val foldingRestoreRecords = mutableMapOf<FoldingRestoreRecord, Boolean>()

        /**
         * Does nothing for folding models that are not FoldingModelImpl.
         */
        fun setFoldingInitializationInProgress(editor: Editor, isInProgress: Boolean) {
            (editor.foldingModel as? FoldingModelImpl)?.onFoldInitializationStatusChanged(isInProgress)
        }

        fun setReloadingState(editor: Editor, inReload: Boolean) {
            RESTORE_FOLDING_STATE.set(editor, inReload)

            if (!inReload) foldingRestoreRecords.clear()
        }

        fun isReloadingState(editor: Editor) = RESTORE_FOLDING_STATE.get(editor) == true

        @JvmStatic
        protected val logger = Logger.getInstance(FrontendEditorFoldingModelAdapter::class.java)
    }

}

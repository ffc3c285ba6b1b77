// Stand-in for the protocol models of find usages: the backend's usage sessions (a Find Usages tab, a
// Show Usages popup), their usages in batches, targets and grouping rules, and the usages it highlights
// in an editor. A session and its lists are bound while the session is in the model's sessions.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rd.util.reactive.ViewableMap

class FindUsagesModel {
  /** The backend's usage sessions by id; the frontend removes one when its view closes. */
  val sessions = ViewableMap<Int, RdUsagesSession>()
  val highlights = Signal<RdHighlights>()
  val groupingRules = OptProperty<RdUsageGroupingRules>()
  val resetMaximalScopeContext = Signal<Unit>()

  init {
    sessions.view(Lifetime.Eternal) { lifetime, _, session -> session.bindWhile(lifetime) }
  }
}

val Solution.findUsagesHost: FindUsagesModel get() = getOrCreateExtension(FindUsagesModel::class, ::FindUsagesModel)

abstract class RdUsagesSession(val title: String) {
  /** True while the session is in the model. */
  var isBound: Boolean = false
    private set

  val usages = RdUsageList()
  val isSearchComplete = OptProperty<Boolean>()

  internal fun bindWhile(lifetime: Lifetime) {
    isBound = true
    usages.isBound = true
    lifetime.onTermination {
      isBound = false
      usages.isBound = false
    }
  }
}

/** A Find Usages tab; a goto session ([gotoSessionKey]) shows its usages in a view the frontend already has. */
class RdFindUsagesSession(
  title: String,
  val targets: RdUsageTargetList,
  val gotoSessionKey: Int? = null,
  val navigateToSingleUsageImmediately: Boolean = false,
  val isShowCancelButton: Boolean = false,
) : RdUsagesSession(title) {
  val addPerformOperationAction = RdCall<RdAddPerformOperationActionRequest, Unit>()
  val canReRun = OptProperty<Boolean>()
  val reRun = Signal<Unit>()
  val showOnDiagram = Signal<Unit>()
}

/** A Show Usages popup. */
class RdShowUsagesSession(title: String, val navigateToSingleUsageImmediately: Boolean = false) : RdUsagesSession(title) {
  val handledOnBackend = OptProperty<Boolean>()
  val runFindUsages = Signal<Unit>()
  val runFindUsagesSettings = Signal<Unit>()
  val showMoreUsages = Signal<Unit>()
  /** The name of the scope the user chose. */
  val changeScope = Signal<String>()
  val maximalScopeProposed = Signal<Unit>()
}

data class RdAddPerformOperationActionRequest(
  val commandName: String,
  val cannotMakeString: String,
  val shortDescription: String,
  val checkReadOnlyStatus: Boolean,
)

/** The usages of a session, in the batches the backend adds. */
class RdUsageList {
  var isBound: Boolean = false
    internal set

  val items = ViewableList<List<RdUsageBase>>()
  val navigateTo = RdCall<RdUsageNavigationData, Unit>()
  val navigateToGroup = Signal<RdUsageGroupNavigationData>()
  /** Whether the usage of the index is still valid, and its range now. */
  val updateItem = RdCall<Int, RdUsageUpdateInfo>()
}

abstract class RdUsageBase(
  val index: Int,
  val fileId: RdDocumentId?,
  val startOffset: Int,
  val endOffset: Int,
  val groups: List<RdUsageGroup>,
  val icon: IconModel?,
  val isAccessedForReading: Boolean,
  val isAccessedForWriting: Boolean,
)

/** A usage shown by its text. */
class RdUsage(
  index: Int, fileId: RdDocumentId?, startOffset: Int, endOffset: Int, groups: List<RdUsageGroup>, icon: IconModel?,
  isAccessedForReading: Boolean, isAccessedForWriting: Boolean,
  val text: String,
  val displayName: RichTextModel,
) : RdUsageBase(index, fileId, startOffset, endOffset, groups, icon, isAccessedForReading, isAccessedForWriting)

/** A usage in a line of a document, merged with the others of that line. */
class RdMergeableUsage(
  index: Int, fileId: RdDocumentId?, startOffset: Int, endOffset: Int, groups: List<RdUsageGroup>, icon: IconModel?,
  isAccessedForReading: Boolean, isAccessedForWriting: Boolean,
  /** The text of the line. */
  val text: String,
  val position: RdUsagePosition,
) : RdUsageBase(index, fileId, startOffset, endOffset, groups, icon, isAccessedForReading, isAccessedForWriting)

/** Where a usage is: its line and column (0-based), its start offset, the occurrence within the line's text. */
data class RdUsagePosition(
  val documentMoniker: String,
  val line: Int,
  val column: Int,
  val startOffset: Int,
  val occurrenceRangeStartOffset: Int,
  val occurrenceRangeEndOffset: Int,
)

/** The group of a usage under one grouping rule; its text names the levels separated by "\". */
data class RdUsageGroup(val groupingRuleId: String, val text: String, val icon: IconModel? = null, val priority: Int? = null)

class RdUsageGroupingRule(
  val id: String,
  val groupingRuleName: String,
  val rank: Int,
  val icon: IconModel? = null,
  val groupingActionId: String? = null,
  val groupingActionInverted: Boolean = false,
  val isSeparable: Boolean = false,
  val isNavigateable: Boolean = false,
  val priorityDependsOnUsages: Boolean = false,
  val configurable: Boolean = true,
) {
  val enabled = OptProperty<Boolean>()
}

class RdUsageGroupingRules(val items: List<RdUsageGroupingRule>)

class RdUsageTarget(val index: Int, val name: String, val icon: IconModel? = null) {
  val isValid = OptProperty<Boolean>()
}

class RdUsageTargetList(val title: String, val items: List<RdUsageTarget>) {
  val navigateTo = Signal<RdUsageTargetNavigationData>()
}

data class RdUsageNavigationData(val index: Int, val requestFocus: Boolean)

data class RdUsageGroupNavigationData(val index: Int, val groupingRuleId: String, val requestFocus: Boolean)

data class RdUsageTargetNavigationData(val index: Int, val requestFocus: Boolean)

data class RdUsageUpdateInfo(val isValid: Boolean, val range: RdTextRange)

enum class RdUsageKind { Target, ReadUsage, WriteUsage, Other }

data class RdUsageOccurrence(val start: Int, val end: Int, val kind: RdUsageKind)

/** The usages to highlight in a text control. */
data class RdHighlights(val textControlId: TextControlId, val occurrences: List<RdUsageOccurrence>)

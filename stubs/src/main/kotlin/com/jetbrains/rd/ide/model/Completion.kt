// Stand-in for the protocol models of completion items and how they are shown.
package com.jetbrains.rd.ide.model

data class CompletionPresentationModel(val text: String, val typeText: String? = null)

/** An item of a completion session of the backend: its id, its rank, how it is shown. */
data class CompletionItem(val id: Int, val priority: Long, val presentation: CompletionPresentationModel?, val shouldStopLookupInsertion: Boolean? = null)

/** The summary the backend gives of a lookup item. */
class LookupSummaryInfo

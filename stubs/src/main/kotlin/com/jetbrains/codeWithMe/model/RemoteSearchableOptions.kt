// Stand-in for the protocol model by which the client asks the backend for the searchable options of
// its settings pages.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.impl.RdCall

data class SearchableOption(val text: String, val path: String?, val hit: String?, val configurableId: String?, val configurableDisplayName: String?)

class RemoteSearchableOptionsModel {
  val requestOptions = RdCall<Unit, List<SearchableOption>>()
}

fun getRemoteSearchableOptions(protocol: IProtocol): RemoteSearchableOptionsModel =
  protocol.getOrCreateExtension(RemoteSearchableOptionsModel::class, ::RemoteSearchableOptionsModel)

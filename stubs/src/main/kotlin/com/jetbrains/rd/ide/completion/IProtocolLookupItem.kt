// Stand-in for the protocol platform's marker of a lookup item that comes from the backend.
package com.jetbrains.rd.ide.completion

import com.jetbrains.rd.ide.model.LookupSummaryInfo

interface IProtocolLookupItem {
  var summaryInfo: LookupSummaryInfo?
}

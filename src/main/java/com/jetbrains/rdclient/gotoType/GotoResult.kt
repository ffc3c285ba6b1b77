package com.jetbrains.rdclient.gotoType

import com.jetbrains.rd.ide.model.SearchItemData
import com.jetbrains.rd.ide.model.SearchPopup

/**
 * Data for one specific search result.
 */
data class GotoResult(
    val searchItemData: SearchItemData,
    val searchPopup: SearchPopup,
    val gotoHostPopup: GotoPopupSession
)

/*
 * Revalidates and repaints a component list once a second for as long as the coroutine scope
 * running it stays active.
 */
package com.jetbrains.thinclient.lux.actions

import com.intellij.ui.components.JBList
import com.jetbrains.thinclient.lux.holders.LuxFrontendComponentHolder
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.time.delay

internal class LuxInspectorDialogComponentsListListClosure1x1x2(
    private val list: JBList<LuxFrontendComponentHolder>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        while (scope.isActive) {
            list.revalidate()
            list.repaint()
            // The delay suspends rather than blocks, so cancelling the scope ends the loop at the
            // next check.
            delay(Duration.ofSeconds(1))
        }
    }
}

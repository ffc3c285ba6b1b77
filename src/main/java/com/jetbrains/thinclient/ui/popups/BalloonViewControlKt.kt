/*
 * Shows a balloon model by creating a BalloonViewControl bound to the given lifetime.
 */
@file:JvmName("BalloonViewControlKt")

package com.jetbrains.thinclient.ui.popups

import com.jetbrains.rd.ide.model.BeBalloon
import com.jetbrains.rd.util.lifetime.Lifetime

internal fun BeBalloon.showBalloon(lifetime: Lifetime) {
  val viewControl = BalloonViewControl(this, lifetime)
  viewControl.showBalloon()
}

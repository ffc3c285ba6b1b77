package com.jetbrains.rdclient.actions

import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.diagnostic.logger

/**
 * The place as the backend knows it: all popup places share one name, so that what the backend
 * answers for one popup serves the others.
 */
fun normalizeActionPlace(place: String): String = if (ActionPlaces.isPopupPlace(place)) ActionPlaces.POPUP else place

/** Logs an error when the place was not normalized by [normalizeActionPlace]. */
fun assertNormalizedActionPlace(place: String) {
  // Normalizing is idempotent, so a place that changes on normalizing was not normalized.
  if (normalizeActionPlace(place) != place) {
    // Only logs; the place is still used as given.
    logger<ActionCallPolicy>().error("Action place '$place' is not normalized")
  }
}

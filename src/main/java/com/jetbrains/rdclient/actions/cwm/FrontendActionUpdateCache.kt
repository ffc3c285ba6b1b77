package com.jetbrains.rdclient.actions.cwm

import com.intellij.openapi.actionSystem.ActionPlaces
import com.jetbrains.ide.model.uiautomation.ComponentId
import com.jetbrains.rdclient.actions.assertNormalizedActionPlace

/**
 * One-shot cache for [AnAction.update] or [AnAction.getTemplatePresentation] or other place-dependent
 * synchronized action info from the backend that is valid during a single pass.
 * At the beginning of the pass, it makes sense to invoke [clear]
 *
 * [ignorePopupPlaces] - controls whether the cache will be active for [ActionPlaces.isPopupPlace] places
 * or not
 */
internal class FrontendActionUpdateCache<ActionId: Any, Value: Any>(private val ignorePopupPlaces: Boolean) {
  /**
   * Values are grouped per (place, component) pair, so either clear method can drop a whole group
   * at once.
   */
  private val placeWithComponentId2ActionIdWithValues = HashMap<Pair<String, ComponentId?>, HashMap<ActionId, Value>>()

  /**
   * @param place normalized place, i.e. returned from [getNormalizedPlace]
   */
  fun getValue(backendActionId: ActionId, place: String, componentId: ComponentId?): Value? {
    assertNormalizedActionPlace(place)
    // When popup places are ignored, reads always miss and the matching writes are silently
    // dropped, so popup updates never hit the cache.
    if (ignorePopupPlaces && ActionPlaces.isPopupPlace(place)) return null
    // Locks on the instance, the same monitor used by the synchronized clear methods.
    return synchronized(this) {
      // Even a read creates an empty bucket for an unseen (place, component) pair.
      getCache(place, componentId)[backendActionId]
    }
  }

  /**
   * @param place normalized place, i.e. returned from [getNormalizedPlace]
   */
  fun putValue(backendActionId: ActionId, place: String, componentId: ComponentId?, value: Value) {
    assertNormalizedActionPlace(place)
    if (ignorePopupPlaces && ActionPlaces.isPopupPlace(place)) return
    synchronized(this) {
      getCache(place, componentId)[backendActionId] = value
    }
  }

  /**
   * @param place normalized place, i.e. returned from [getNormalizedPlace]
   */
  @Synchronized
  fun clear(place: String) {
    assertNormalizedActionPlace(place)
    // Removes every component bucket under this place, including the one with a null component.
    placeWithComponentId2ActionIdWithValues.keys.removeIf { it.first == place }
  }

  @Synchronized
  fun clear(componentId: ComponentId) {
    // Removes this component's buckets in all places; buckets with a null component are kept.
    placeWithComponentId2ActionIdWithValues.keys.removeIf { it.second == componentId }
  }

  private fun getCache(place: String, componentId: ComponentId?) =
    placeWithComponentId2ActionIdWithValues.computeIfAbsent(place to componentId) { HashMap() }
}

// Stand-in for the host platform's fold regions restored from an editor's last state ("zombies")
// until the real ones arrive. Headless, no state is restored (see Necropolis), so there are none.
package com.intellij.openapi.editor.impl.zombie

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.FoldRegion

object CodeFoldingZombieUtils {
  /** The restored regions that match, taken out of the zombie set when [remove]. */
  @JvmStatic
  fun getZombieRegions(editor: Editor, remove: Boolean, predicate: (FoldRegion) -> Boolean): List<FoldRegion> =
    editor.foldingModel.allFoldRegions.filter { com.intellij.openapi.editor.impl.FoldingKeys.ZOMBIE_REGION_KEY.get(it) != null && predicate(it) }
      .also { regions -> if (remove) regions.forEach { com.intellij.openapi.editor.impl.FoldingKeys.ZOMBIE_REGION_KEY.set(it, null) } }

  /** Removes the zombie regions that no real region took over. */
  @JvmStatic
  fun postponeAndScheduleCleanupZombieRegions(editor: Editor) {
    // Removed at once here; the host platform schedules this cleanup for later.
    val model = editor.foldingModel
    model.allFoldRegions.filter { com.intellij.openapi.editor.impl.FoldingKeys.ZOMBIE_REGION_KEY.get(it) != null }.forEach { model.removeFoldRegion(it) }
  }
}

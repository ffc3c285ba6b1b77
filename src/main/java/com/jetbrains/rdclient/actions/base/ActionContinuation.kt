package com.jetbrains.rdclient.actions.base

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.DataKey

/** The rest of an action that runs on the backend: awaiting it waits until the backend has done the action. */
interface ActionContinuation {
  suspend fun await()
}

/**
 * Given in a data context by whoever runs an action and wants to wait for it: the code that hands
 * the action to the backend puts the continuation here.
 */
class ActionContinuationHolder {
  /**
   * Set by the code that hands the action over and read by the waiting code, which may run on
   * another thread.
   */
  @Volatile
  private var current: ActionContinuation? = null

  /**
   * Null until a continuation is set; a later set replaces the earlier one.
   */
  val continuation: ActionContinuation? get() = current

  fun setContinuation(continuation: ActionContinuation) {
    current = continuation
  }
}

/**
 * Whoever wants to wait puts a holder under this key; a context without it gives no holder.
 */
val BACKEND_ACTION_CONTINUATION_KEY: DataKey<ActionContinuationHolder> = DataKey.create("BACKEND_ACTION_CONTINUATION_KEY")

/** The holder of the focused context, if it gives one. */
fun getActionContinuationHolder(): ActionContinuationHolder? = BACKEND_ACTION_CONTINUATION_KEY.getData(DataManager.getInstance().dataContext)

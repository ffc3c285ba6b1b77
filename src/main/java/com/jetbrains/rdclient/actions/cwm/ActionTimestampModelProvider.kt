package com.jetbrains.rdclient.actions.cwm

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.diagnostic.runAndLogException
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.model.ActionTimestampModel
import com.jetbrains.rd.ide.model.ActionTimestampSetModel
import com.jetbrains.rd.ide.model.FragileTimestampModel
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TransientTimestampModel

/**
 * Implementation of [ActionTimestampModelProvider] provides relevant [ActionTimestampModel] for the dedicated
 * [DataContext] snapshot. These models are passed to the backend to sanity check that the backend actually expects
 * the same env for executing action via RD
 *
 * All the implementations of this EP are required to run under read-action
 */
interface ActionTimestampModelProvider {
  /**
   * Returns [ActionTimestampModel] that represents the state to be restored on the backed side.
   * The method is called under read lock in order to read relatively to the surrounding context
   *
   * IMPORTANT: implementations of this method should use provided [dataContext] instead *of ever calling other
   * data sources*, even more so from async invocations
   *
   * @return [ActionTimestampModel] that corresponds to its own timestamp provider model
   *
   *         [dataContext] Swing [DataContext] that corresponds to the action that we are invoking
   */
  fun createTimestampModel(actionId: String, dataContext: DataContext): ActionTimestampModel?

  /**
   * Method for enlisting affected editors by the timestamps.
   * In case some editor is declared as affected by predicate, the corresponding document (via [RdDocumentId])
   * will be post-validated to be unchanged
   *
   * By default, doesn't define any affected editors
   *
   * @param timestampModel timestamp model that corresponds to this timestamp provider
   *
   * @return textControlIds (a.k.a [TextControlId]) of the editors that might be altered by the action that is
   * associated with the current [ActionTimestampModel]
   */
  fun getAffectedEditors(timestampModel: ActionTimestampModel): List<@JvmSuppressWildcards TextControlId?> = emptyList()

  /**
   * Method for enlisting affected documents (via [RdDocumentId]) by the timestamps.
   * In case some editor is declared as affected by predicate, the corresponding document
   * will be post-validated to be unchanged
   *
   * By default, doesn't define any affected documents
   *
   * @param timestampModel timestamp model that corresponds to this timestamp provider
   *
   * @return [RdDocumentId]s (that uniquely identify documents)
   * of the editors that might be altered by the action that is
   * associated with the current [ActionTimestampModel].
   *
   * A document might belong to a client that is not exposed for the current dataContext and that's why
   * needs to be specified via document ID, which is was exposed by the code in the general code view
   */
  fun getAffectedDocuments(timestampModel: ActionTimestampModel): List<@JvmSuppressWildcards RdDocumentId?> = emptyList()

  companion object {
    private val EP = ExtensionPointName<ActionTimestampModelProvider>("com.intellij.rdclient.actionTimestampProvider")

    // The frontendId is passed to providers as their actionId argument.
    fun createTimestampModelSet(
      frontendId: String,
      dataContext: DataContext,
      performUpdate: Boolean
    ): ActionTimestampSetModel {
      // Each provider runs under its own read action and any exception is logged and treated as
      // null, so one failing provider drops only its own model and the set is still built.
      return EP.extensionList
        .mapNotNull { provider -> logger.runAndLogException { runReadAction { provider.createTimestampModel(frontendId, dataContext) } } }
        // transient timestamp models are dropped when an update is performed
        .filter { !(performUpdate && it is TransientTimestampModel) }
        .let { ActionTimestampSetModel(it) }
    }

    // Merges an old and a new set so that fragile models are kept. A fragile model whose class has
    // no counterpart in the new set is carried over from the old one, appended after the new
    // models.
    fun preserveFragileTimestamps(
      newSetModel: ActionTimestampSetModel,
      oldSetModel: ActionTimestampSetModel
    ): ActionTimestampSetModel {
      // Matching is by concrete class, so a new fragile model of the same class replaces every old
      // one of that class.
      val newFragileTimestampClasses = newSetModel.models.filterIsInstance<FragileTimestampModel>().map { it.javaClass }
      val lostFragileTimestamps = oldSetModel.models
        .filterIsInstance<FragileTimestampModel>()
        .filterNot { it.javaClass in newFragileTimestampClasses }
      // With nothing lost, the new set is returned as is and no new instance is built.
      return if (lostFragileTimestamps.isEmpty()) newSetModel else ActionTimestampSetModel(newSetModel.models + lostFragileTimestamps)
    }

    // Unlike createTimestampModelSet, this drops transient models regardless of any update flag.
    fun filterOutTransientTimestamps(setModel: ActionTimestampSetModel): ActionTimestampSetModel {
      val models = setModel.models
        .filterNot { it is TransientTimestampModel } // filter out timestamps that can change any second
      return ActionTimestampSetModel(models)
    }
  }
}

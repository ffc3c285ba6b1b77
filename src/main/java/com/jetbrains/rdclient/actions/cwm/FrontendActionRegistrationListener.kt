/*
 * Application-level listener for frontend action registration, with callbacks before and after a
 * registration batch plus one when initial registration finishes; every callback defaults to a
 * no-op.
 */
package com.jetbrains.rdclient.actions.cwm

import com.intellij.util.messages.Topic
import com.jetbrains.rd.ide.model.ActionRegistrationModel
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
interface FrontendActionRegistrationListener {

  fun beforeActionRegistration(models: List<ActionRegistrationModel>) {}

  fun afterActionRegistration(models: List<ActionRegistrationModel>) {}

  fun initialRegistrationDone(models: List<ActionRegistrationModel>) {}

  companion object {
    /**
     * No broadcast to child buses; immediate delivery requested.
     */
    @Topic.AppLevel
    @JvmField
    val TOPIC = Topic(FrontendActionRegistrationListener::class.java, Topic.BroadcastDirection.NONE, true)
  }

}

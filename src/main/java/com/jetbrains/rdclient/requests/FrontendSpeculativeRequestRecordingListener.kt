package com.jetbrains.rdclient.requests

import com.intellij.openapi.client.ClientAppSession
import com.intellij.util.application
import com.intellij.util.messages.Topic
import org.jetbrains.annotations.ApiStatus

/**
 * Notified when recording of speculative requests starts and finishes for a [ClientAppSession].
 */
interface FrontendSpeculativeRequestRecordingListener {

	fun recordingStarted(session: ClientAppSession)
	fun recordingFinished(session: ClientAppSession)

	companion object {

		// Application-level topic; publishing goes to all subscribers regardless of session, which
		// receive the session as an argument.
		@Topic.AppLevel
		@ApiStatus.Internal
		val TOPIC: Topic<FrontendSpeculativeRequestRecordingListener> = Topic(
			FrontendSpeculativeRequestRecordingListener::class.java,
		)

		// Wraps action with the started/finished notifications through the synchronous publisher;
		// the result of action is not returned.
		fun <T> withListener(session: ClientAppSession, action: () -> T) {
			application.messageBus.syncPublisher(TOPIC).withListener(session, action)
		}
	}

}

/** Tells the listener that recording starts, runs the action, and tells it that recording finished, even when the action fails. */
private fun <T> FrontendSpeculativeRequestRecordingListener.withListener(session: ClientAppSession, action: () -> T) {
	recordingStarted(session)
	try {
		action()
	}
	finally {
		recordingFinished(session)
	}
}

package com.jetbrains.thinclient.welcomeScreen

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.wm.ex.WindowManagerEx
import com.intellij.openapi.wm.impl.welcomeScreen.WelcomeFrame
import com.intellij.util.getApplication
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.ConcurrentHashMap

object ThinClientWelcomeManager {
  private val logger = Logger.getInstance(ThinClientWelcomeManager::class.java)

  /** don't show the welcome frame when in remote dev session */
  private var isRemoteDevSession = false
  val shouldShowWelcomeFrame: Boolean get() = !isRemoteDevSession
  fun registerRemoteDevSession() {
    isRemoteDevSession = true
  }

  /**
   * Reasons that currently suppress showing the welcome screen or exiting the client; each one is held for the given lifetime.
   */
  private val exitSuppressReasons = ConcurrentHashMap<String, Unit>().keySet(Unit)
  fun suppressAutomaticClientExit(lifetime: Lifetime, reason: String) {
    // Registers the reason only if the lifetime is still alive. On termination, only the removal
    // that leaves the set empty triggers the check.
    lifetime.bracketIfAlive({ exitSuppressReasons.add(reason) }) {
      logger.info("Client application lifetime has been terminated. " +
                      "Check if welcome frame need to be shown.")
      exitSuppressReasons.remove(reason)
      if (exitSuppressReasons.isEmpty()) {
        showWelcomeScreenOrExit()
      }
    }
  }

  /**
   * When no project frames are left, shows the welcome frame; in a remote dev session exits the client instead,
   * unless the exit is currently suppressed.
   */
  fun showWelcomeScreenOrExit() {
    // Deferred to the UI thread in non-modal state, so it runs after modal dialogs close and sees
    // the frames as they are then.
    getApplication().invokeLater({
      val windowManager = WindowManagerEx.getInstanceEx()
      if (windowManager.projectFrameHelpers.isEmpty()) {
        if (isRemoteDevSession) {
          // Checked again here because a reason may be added between scheduling and running.
          if (exitSuppressReasons.isEmpty()) {
            logger.info("Exit application instead of showing welcome frame in remote dev session")
            getApplication().exit()
          }
          else {
            logger.info("Client would've exited, but will wait instead because: ${exitSuppressReasons.joinToString()}")
          }
        }
        else {
          WelcomeFrame.showIfNoProjectOpened()
        }
      }
    }, ModalityState.nonModal())
  }
}

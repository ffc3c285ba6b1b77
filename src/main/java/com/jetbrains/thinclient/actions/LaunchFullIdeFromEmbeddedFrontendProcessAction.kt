package com.jetbrains.thinclient.actions

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.util.SystemInfo
import com.intellij.remoteDev.util.ProductInfo
import com.intellij.util.PlatformUtils
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import java.io.IOException
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.name
import kotlin.io.path.readText

private val LOG = logger<OpenFullIdeFromEmbeddedFrontendProcessAction>()

internal fun isStartedFromBigIdeOnMacOs(): Boolean {
  if (!PlatformUtils.isJetBrainsClient()) return false
  if (!SystemInfo.isMac) return false
  val home = Path.of(PathManager.getHomePath())
  // On macOS the home directory is expected to sit directly inside the .app bundle directory
  if (SystemInfo.isMac && !home.parent.name.endsWith(".app")) {
    LOG.debug { "Application directory name doesn't end with .app suffix: $home" }
    return false
  }
  val productInfo = home.resolve("Resources/product-info.json")
  if (!productInfo.exists()) {
    LOG.debug { "Cannot find Resources/product-info.json in $home" }
    return false
  }
  // Only IOException is caught; other parse failures propagate to the caller.
  return try {
    val info = ProductInfo.fromJson(productInfo.readText())
    // A product code other than JBC means the frontend runs from a full IDE's bundle
    info.productCode != "JBC"
  }
  catch (e: IOException) {
    LOG.debug(e) { "Failed to load $productInfo: $e" }
    return false
  }
}

/**
 * Opens the full IDE whose application bundle this frontend was started from (macOS only): the
 * bundle is opened as a new instance, as the Finder would.
 */
internal class OpenFullIdeFromEmbeddedFrontendProcessAction : DumbAwareAction(PlatformFrontendSplitBundle.message("action.OpenFullIdeFromEmbeddedFrontend.text")) {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = isStartedFromBigIdeOnMacOs()
  }

  override fun actionPerformed(e: AnActionEvent) {
    val bundle = Path.of(PathManager.getHomePath()).parent
    LOG.debug { "Opening the full IDE from $bundle" }
    try {
      GeneralCommandLine("open", "-n", "-a", bundle.toString()).createProcess()
    }
    catch (ex: IOException) {
      LOG.warn("Cannot open the full IDE from $bundle", ex)
    }
  }
}

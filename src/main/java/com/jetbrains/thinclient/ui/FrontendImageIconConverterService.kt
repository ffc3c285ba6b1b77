/*
 * Fills in image sources for cached icons and then repaints the UI. The sources come either from a
 * model that already carries them or from a host request made over the session protocol. Both
 * paths store the sources in the loader's imageSources reference and emit into repaintFlow.
 * repaintFlow is debounced and collected on the UI dispatcher, so a burst of updates leads to a
 * single repaint of the showing windows.
 */
package com.jetbrains.thinclient.ui

import com.intellij.openapi.application.UI
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.ui.icons.CachedImageIcon
import com.jetbrains.rd.ide.model.ImageIconModel
import com.jetbrains.rd.ide.model.shellModel
import com.jetbrains.rd.ui.icons.converters.ProtocolImageDataLoader
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.thinclient.getFrontendAppSessionOrNull
import java.awt.Window
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch

@Service
internal class FrontendImageIconConverterService(val coroutineScope: CoroutineScope){
    /**
     * With no replay or buffer, emit suspends until the collector accepts the value, so
     * non-suspending callers launch a coroutine to emit.
     */
    private val repaintFlow = MutableSharedFlow<Unit>()

    init {
        coroutineScope.launch(Dispatchers.UI) {
            // For example, ten emits within 100 ms produce one repaint, 300 ms after the last
            // emit.
            repaintFlow.debounce(300.toDuration(DurationUnit.MILLISECONDS)).collectLatest { repaintEverything() }
        }
    }

    fun updateIconSourcesIfNeeded(icon: CachedImageIcon, model: ImageIconModel, loader: ProtocolImageDataLoader) {
        // Sources are filled only when the model has them and the loader has none yet, so existing
        // loader sources are never overwritten.
        if (model.imageSources != null && loader.imageSources.get() == null) {
            logger<FrontendImageIconConverterService>().trace {
                "Updating sources for cached model from new request for $model"
            }

            loader.imageSources.set(model.imageSources)
            coroutineScope.launch {
                repaintFlow.emit(Unit)
            }
        }
    }

    fun loadIconIfNeeded(icon: CachedImageIcon, model: ImageIconModel, loader: ProtocolImageDataLoader) {
        coroutineScope.launch {
            // Resolve the real icon first
            icon.realIcon

            if (loader.wasRequested) {
                logger<FrontendImageIconConverterService>().trace {
                    "Requesting sources from host for $model"
                }

                loadIcon(model, loader)
            } else {
                logger<FrontendImageIconConverterService>().trace {
                    "No need to request sources from host for $model"
                }
            }
        }
    }

    private suspend fun loadIcon(model: ImageIconModel, loader: ProtocolImageDataLoader) {
        // Without a frontend session, or when the host returns null, no sources are set and no
        // repaint is requested.
        getFrontendAppSessionOrNull()?.let { session ->
            session.protocol.shellModel.loadIconSources.startSuspending(model.id)?.let { iconSources ->
                logger<FrontendImageIconConverterService>().trace {
                    "Requested sources from host for $model"
                }

                loader.imageSources.set(iconSources)
                repaintFlow.emit(Unit)
            }
        }
    }

    private fun repaintEverything() {
        // Window.getWindows includes hidden and undisplayed windows, which the showing check
        // filters out.
        for (window in Window.getWindows()) {
            // Avoiding repaint on not visible window
            if (!window.isShowing) continue

            window.repaint()
        }
    }
}

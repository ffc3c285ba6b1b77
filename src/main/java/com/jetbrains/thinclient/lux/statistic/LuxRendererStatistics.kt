/*
 * Estimates how large each batch of draw operations is and publishes the estimates as
 * OpenTelemetry counters. The public gatherStatistics records the batch length, then sizes each
 * operation by summing per-type unit counts for its state changes and its command, descending into
 * shapes and images. Each step runs through nested reportSub calls, which add one call and the
 * computed size to counters keyed by a class name. Counters are built lazily and cached in
 * companion maps shared by every instance, while the per-instance tallies are cleared after each
 * operation.
 */
package com.jetbrains.thinclient.lux.statistic

import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.remoteDev.tracing.Lux
import com.jetbrains.rd.ide.model.LxArcShape
import com.jetbrains.rd.ide.model.LxBackgroundColorStateChange
import com.jetbrains.rd.ide.model.LxBasicStroke
import com.jetbrains.rd.ide.model.LxCacheableImage
import com.jetbrains.rd.ide.model.LxCachedImage
import com.jetbrains.rd.ide.model.LxClearStateCommand
import com.jetbrains.rd.ide.model.LxClipStateChange
import com.jetbrains.rd.ide.model.LxCopyAreaCommand
import com.jetbrains.rd.ide.model.LxCubicCurveShape
import com.jetbrains.rd.ide.model.LxDiffImage
import com.jetbrains.rd.ide.model.LxDrawGlyphShapeCommand
import com.jetbrains.rd.ide.model.LxDrawGlyphTextCommand
import com.jetbrains.rd.ide.model.LxDrawImageCommand
import com.jetbrains.rd.ide.model.LxDrawOperation
import com.jetbrains.rd.ide.model.LxDrawShapeCommand
import com.jetbrains.rd.ide.model.LxDrawTextCommand
import com.jetbrains.rd.ide.model.LxEllipseShape
import com.jetbrains.rd.ide.model.LxFillShapeCommand
import com.jetbrains.rd.ide.model.LxImage
import com.jetbrains.rd.ide.model.LxImageContent
import com.jetbrains.rd.ide.model.LxLineShape
import com.jetbrains.rd.ide.model.LxMultipleGradientPaint
import com.jetbrains.rd.ide.model.LxNonCacheableImage
import com.jetbrains.rd.ide.model.LxPaintStateChange
import com.jetbrains.rd.ide.model.LxPathShape
import com.jetbrains.rd.ide.model.LxPngImageContent
import com.jetbrains.rd.ide.model.LxPolygonShape
import com.jetbrains.rd.ide.model.LxQuadCurveShape
import com.jetbrains.rd.ide.model.LxRectShape
import com.jetbrains.rd.ide.model.LxRoundRectShape
import com.jetbrains.rd.ide.model.LxShape
import com.jetbrains.rd.ide.model.LxStateChange
import com.jetbrains.rd.ide.model.LxStrokeStateChange
import com.jetbrains.rd.ide.model.LxTransformStateChange

import io.opentelemetry.api.metrics.LongCounter

class LuxRendererStatistics {
  private val drawStatistics = StatisticsInfo("Draw_Commands_List")
  private val batchingStatistics = StatisticsInfo("Operation_batch_flushes")

  /**
   * Each change is counted twice, under "State_Changes" and under its own class name, but the same
   * size is returned once, so the sum is not doubled. For example, a gradient paint with 3 colors
   * and 3 fractions adds 6, and a clip with a null shape adds 0.
   */
  private fun StatisticsInfo.reportStateChanges(stateChanges: List<LxStateChange>): Int {
    return stateChanges.sumOf { stateChange ->
      reportSub("State_Changes") {
        reportSub(stateChange::class.java.simpleName) {
          when (stateChange) {
            is LxTransformStateChange -> 6
            is LxClipStateChange -> stateChange.shape?.let { shape -> reportShape(shape) } ?: 0
            is LxBackgroundColorStateChange -> 1
            is LxPaintStateChange -> when (val paint = stateChange.paint) {
              is LxMultipleGradientPaint -> paint.colors.size + paint.fractions.size
              else -> 1
            }
            is LxStrokeStateChange -> when (val strokeShape = stateChange.strokeShape) {
              is LxBasicStroke -> strokeShape.dash?.size ?: 0
              else -> 1
            }
            else -> 1
          }
        }
      }
    }
  }

  private fun StatisticsInfo.reportOperation(operation: LxDrawOperation) {
    // The state-change total plus the command size goes to this node's own counters through
    // report. For example, an LxDrawTextCommand with 5 characters counts 7, while an
    // LxDrawGlyphTextCommand with 5 characters counts 5.
    report(reportStateChanges(operation.stateChanges) + reportSub(operation.command::class.java.simpleName) {
      when (val command = operation.command) {
        is LxDrawShapeCommand -> reportShape(command.shape)
        is LxFillShapeCommand -> reportShape(command.shape)
        is LxDrawImageCommand -> getImageSize(command.image, this)
        is LxDrawTextCommand -> command.text.length + 2
        is LxDrawGlyphTextCommand -> command.text.length
        is LxDrawGlyphShapeCommand -> reportShape(command.shape)
        is LxCopyAreaCommand -> 1
        is LxClearStateCommand -> 1
        else -> 0.also {
          // An unrecognised command still reaches report, but with a size of 0.
          logger.warn("Unknown command: $command")
        }
      }
    })
  }

  private fun getImageSize(image: LxImage, info: StatisticsInfo): Int {
    // An LxCachedImage counts as 1 whatever it holds. An LxDiffImage without content counts as 0.
    return info.reportSub(image::class.java.simpleName) {
      when (image) {
        is LxCachedImage -> 1
        is LxCacheableImage -> getImageContentSize(image.content)
        is LxNonCacheableImage -> getImageContentSize(image.content)
        is LxDiffImage -> image.content?.let { content -> getImageContentSize(content) } ?: 0
        else -> 0.also {
          logger.warn("Unknown image: $image")
        }
      }
    }
  }

  // PNG payload is counted in 4-byte units
  private fun getImageContentSize(content: LxImageContent): Int {
    // Integer division drops any remainder, so 1000 bytes give 250 and 3 bytes give 0.
    return when (content) {
      is LxPngImageContent -> content.bytes.size / 4
      else -> 0.also {
        logger.warn("Unknown image: $content")
      }
    }
  }

  private fun StatisticsInfo.reportShape(shape: LxShape): Int {
    return reportSub(shape::class.java.simpleName) {
      getShapeSize(shape)
    }
  }

  /**
   * Sizes are fixed per shape type except for polygons and paths. A triangle polygon gives 3 + 3 +
   * 1 = 7, and a path counts the values of every segment plus 1.
   */
  private fun getShapeSize(shape: LxShape): Int {
    return when (shape) {
      is LxRectShape -> 4
      is LxArcShape -> 6
      is LxEllipseShape -> 4
      is LxLineShape -> 4
      is LxPolygonShape -> shape.xPoints.size + shape.yPoints.size + 1
      is LxRoundRectShape -> 6
      is LxPathShape -> shape.elements.sumOf { it.segment.size } + 1
      is LxCubicCurveShape -> 8
      is LxQuadCurveShape -> 6
      else -> 0.also {
        logger.warn("Unknown shape $shape")
      }
    }
  }

  fun gatherStatistics(operations: List<LxDrawOperation>) {
    // Every call, even one with an empty list, adds one flush to the calls counter and the list
    // length to the size counter.
    batchingStatistics.report(operations.size)
    for (operation in operations) {
      gatherStatistics(operation)
    }
  }

  private fun gatherStatistics(operation: LxDrawOperation) {
    drawStatistics.reportOperation(operation)
    // This resets only the in-memory callCount, totalSize and subInfos. The OpenTelemetry counters
    // keep their running totals, so the tree never grows past a single operation.
    batchingStatistics.clear()
    drawStatistics.clear()
  }

  /**
   * A node in a tree of named tallies whose children are created on first use by reportSub.
   */
  private class StatisticsInfo(val name: String) {
    private val subInfos = mutableMapOf<String, StatisticsInfo>()
    private var callCount = 0
    private var totalSize = 0

    fun report(size: Int) {
      val sizeCounter = getSizeCounter(name)
      val callCounter = getCallCounter(name)
      sizeCounter.add(size.toLong())
      callCounter.add(1L)
      callCount++
      totalSize += size
    }

    fun reportSub(name: String, subReporter: StatisticsInfo.() -> Int): Int {
      // The child is looked up by its bare name and not by its path. Because of that, an
      // LxRectShape reached through a clip or through a draw command shares the same counters.
      val subInfo = subInfos.getOrPut(name) { StatisticsInfo(name) }
      val sizeCounter = getSizeCounter(name)
      val callCounter = getCallCounter(name)
      // The call is recorded before subReporter runs. subReporter receives the child as its
      // receiver, so any nested reportSub call hangs beneath this child.
      subInfo.callCount++
      callCounter.add(1L)
      val size = subReporter(subInfo)
      sizeCounter.add(size.toLong())
      subInfo.totalSize += size
      return size
    }

    @Suppress("PROFILE_API_USAGE")
    private fun getSizeCounter(name: String) = sizeCountersMap.getOrPut(name) {
      // Names take the form "lux.LuxRendererStatistics.LxRectShape.size". Each one is built only
      // once per name, because getOrPut stores the result.
      val sizeCounterName = "lux.LuxRendererStatistics.$name.size"
      meter.counterBuilder(sizeCounterName)
        .setUnit("bytes")
        .build()
    }

    @Suppress("PROFILE_API_USAGE")
    private fun getCallCounter(name: String) = callCountersMap.getOrPut(name) {
      val callCounterName = "lux.LuxRendererStatistics.$name.calls"
      meter.counterBuilder(callCounterName)
        .setUnit("1")
        .build()
    }

    fun clear() {
      callCount = 0
      totalSize = 0
      subInfos.clear()
    }
  }

  companion object {
    @Suppress("PROFILE_API_USAGE")
    private val meter = TelemetryManager.getMeter(Lux)
    /**
     * These maps belong to the companion object, so every LuxRendererStatistics instance writes to
     * the same counter for a given name.
     */
    private val sizeCountersMap = mutableMapOf<String, LongCounter>()
    private val callCountersMap = mutableMapOf<String, LongCounter>()
    private val logger = Logger.getInstance(Companion::class.java)
  }
}

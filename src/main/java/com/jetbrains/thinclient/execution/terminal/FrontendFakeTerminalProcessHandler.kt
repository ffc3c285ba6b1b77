/*
 * A process handler for a terminal whose process runs remotely. Bytes written to its input go to
 * the view model's input signal, and destroying or detaching it locally throws.
 */
package com.jetbrains.thinclient.execution.terminal

import com.intellij.execution.process.ProcessHandler
import com.jetbrains.codeWithMe.model.BeTerminalWidget
import java.io.OutputStream

internal class FrontendFakeTerminalProcessHandler(private val viewModel: BeTerminalWidget) : ProcessHandler() {
  override fun getProcessInput(): OutputStream {
    return object : OutputStream() {

      override fun write(b: Int) {
        // A single byte is sent as a one-element array; for example, 65 is fired as [65].
        write(byteArrayOf(b.toByte()))
      }

      override fun write(b: ByteArray) {
        viewModel.input.fire(b.toList())
      }
    }
  }

  override fun detachIsDefault(): Boolean {
    return false
  }

  override fun destroyProcessImpl() {
    throw UnsupportedOperationException()
  }

  override fun detachProcessImpl() {
    throw UnsupportedOperationException()
  }
}

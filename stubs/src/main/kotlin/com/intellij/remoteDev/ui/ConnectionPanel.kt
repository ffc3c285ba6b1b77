// Stand-in for the host platform's panel that connects to a join link: a field for the link and a
// button that hands it to the connection manager (headless: the button is clicked in code).
package com.intellij.remoteDev.ui

import java.net.URI
import javax.swing.JPanel

class ConnectionPanel(private val manager: ConnectionManager) : JPanel() {
  var remoteUrl: String = ""

  /** The Connect button: connects as the user of this process. */
  fun connect() = manager.connect(System.getProperty("user.name"), URI(remoteUrl.trim())) {}
}

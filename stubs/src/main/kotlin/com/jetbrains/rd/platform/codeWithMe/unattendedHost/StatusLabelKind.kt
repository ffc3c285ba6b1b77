// Stand-in for the remote-development platform's kinds of the host status label.
package com.jetbrains.rd.platform.codeWithMe.unattendedHost

enum class StatusLabelKind { Normal, Warning, Danger }

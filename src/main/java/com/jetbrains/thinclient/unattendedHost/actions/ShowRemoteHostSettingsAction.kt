package com.jetbrains.thinclient.unattendedHost.actions

/**
 * Action that shows the remote host settings
 */
class ShowRemoteHostSettingsAction : RemoteControllerAction("ShowSettings")

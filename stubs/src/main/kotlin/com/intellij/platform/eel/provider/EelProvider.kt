// Stand-in for the host platform's eel provider: resolves a descriptor to its machine and keeps a
// project's descriptor, machine and remote base path.
package com.intellij.platform.eel.provider

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelMachine

object EelInitialization {
  suspend fun runEelInitialization(descriptor: EelDescriptor): EelMachine = descriptor.machine
}

private val descriptorKey = Key<EelDescriptor>("eel.descriptor")
private val machineKey = Key<EelMachine>("eel.machine")
private val remoteBasePathKey = Key<String>("eel.remoteProjectBasePath")

/** The path in its machine's terms: a path of this machine's disk is the local environment's. */
fun java.nio.file.Path.asEelPath(): com.intellij.platform.eel.EelPath = com.intellij.platform.eel.localEelPath(this)

fun Project.setEelDescriptor(descriptor: EelDescriptor) = putUserData(descriptorKey, descriptor)

fun Project.setEelMachine(machine: EelMachine) = putUserData(machineKey, machine)

fun Project.setRemoteProjectBaseNioPath(path: String) = putUserData(remoteBasePathKey, path)

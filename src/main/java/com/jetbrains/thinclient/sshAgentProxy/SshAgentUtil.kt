/*
 * Finds an SSH private key to use with agent forwarding and checks whether an SSH agent can be
 * reached. The key lookup makes two passes over one directory: first the well-known key names,
 * then any key pair found through its .pub file. Each pass returns as soon as it finds a match.
 */
package com.jetbrains.thinclient.sshAgentProxy

import com.intellij.openapi.diagnostic.Logger
import com.intellij.ssh.Ssh
import com.intellij.ssh.SshConnectionService
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.nameWithoutExtension
import kotlin.io.path.notExists

object SshAgentUtil {
    private val logger = Logger.getInstance(SshAgentUtil::class.java)

    /**
     * Returns the private key path as a string, or null when the directory is missing or holds no
     * complete pair; a null argument falls back to Ssh.getHomeSshDirectory().
     */
    fun findDefaultSshPrivateKeyPath(homeSshDirectory: Path? = null): String? {
        logger.info("Try to find default SSH key path or first match")
        val defaultPrivateKeys = sequenceOf("id_rsa", "id_dsa", "id_ecdsa", "id_ed25519", "id_xmss")
        val sshDirectory = homeSshDirectory ?: Ssh.getHomeSshDirectory()
        if (!sshDirectory.notExists()) {
            // The order of the names sets priority: when id_rsa and id_ed25519 both exist with
            // their .pub files, id_rsa wins; a private key without its .pub file is skipped.
            defaultPrivateKeys
                .asSequence()
                .map { keyName ->
                    SshKeyPair(
                        privateKeyPath = sshDirectory.resolve(keyName),
                        publicKeyPath = sshDirectory.resolve("${keyName}.pub")
                    )
                }
                .firstOrNull { keyPath ->
                    keyPath.privateKeyPath.exists() && keyPath.publicKeyPath.exists()
                }?.privateKeyPath
                ?.also {
                    logger.info("Found default SSH key path: $it")
                    return it.toString()
                }

            logger.info("Try to find first SSH key match")
            // Sorting by path makes the pick independent of listing order; given work.pub and
            // work, the result is the path of work. A null listing falls through to the final null
            // return.
            sshDirectory
                .toFile()
                .listFiles { file -> !file.isDirectory && file.extension == "pub" }
                ?.asSequence()
                ?.sorted()
                ?.firstOrNull { file ->
                    file.parentFile.resolve(file.nameWithoutExtension).exists()
                }?.toPath()
                ?.also {
                    logger.info("Found first SSH key path: $it")
                    // Return path without extension .pub
                    return it.parent.resolve(it.nameWithoutExtension).toString()
                }
        } else {
            logger.info("Unable to find default SSH key. Directory does not exist: $sshDirectory")
            return null
        }

        logger.info("Unable to find SSH keys in directory: $sshDirectory")
        return null
    }

    fun isSshAgentRunning(): Boolean {
        // Only the first element of the factory's result is checked; a null result counts as not
        // running.
        val sshAgentConnector = SshConnectionService.getInstance().agentProxyConnectorFactory.get()
        return sshAgentConnector?.first?.isAvailable ?: false
    }

    data class SshKeyPair(val privateKeyPath: Path, val publicKeyPath: Path)
}

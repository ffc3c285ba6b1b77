/*
 * Switches the host into and out of unattended mode, in which join requests are accepted or
 * declined by code instead of by a person. initUnattendedMode takes the next lifetime from a
 * sequence, starts a direct-connection listener under it, and caches the listening address and a
 * single-use token. exitUnattendedMode ends that lifetime, and termination handlers then clear the
 * cached details and address. remoteDevDirectLink builds a tcp link from that address, the token
 * and build data. The accept methods admit controllers by earlier token use, a valid fresh token
 * or a password, and the companion opens projects, reusing one it already opened for the same
 * path.
 */
package com.jetbrains.rdserver.unattendedHost.connection

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.impl.OpenProjectTask
import com.intellij.ide.impl.ProjectUtil
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Key
import com.intellij.platform.PlatformProjectOpenProcessor
import com.intellij.platform.project.setNewProjectId
import com.intellij.ui.ExperimentalUI
import com.jetbrains.rd.platform.setRdProjectId
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.threading.SpinWait
import com.jetbrains.rd.util.threading.coroutines.launch
import com.jetbrains.rdserver.connection.ClientAcceptState
import com.jetbrains.rdserver.connection.remoteDevHostCertificate
import com.jetbrains.rdserver.startup.RdServerConnectionManager
import com.jetbrains.rdserver.startup.RdServerDirectConnectionsListener
import com.jetbrains.rdserver.startup.RdServerPort
import com.jetbrains.rdserver.startup.SecureClientData
import com.jetbrains.rdserver.startup.setIsRdLightBackend

import java.net.InetAddress
import java.net.URI
import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.CompletableFuture

import kotlinx.coroutines.Dispatchers

import org.jetbrains.annotations.ApiStatus

/**
 * Application-level service; every caller reaches the same instance through instance, so the mode
 * flag, the lifetimes and the cached connection data are shared host-wide.
 */
@Service(Service.Level.APP)
@ApiStatus.Internal
class UnattendedModeManagerImpl {


    /**
     * Hands the project to the connection manager only while unattended mode is on.
     * initUnattendedMode calls this for projects that were already open when the mode starts.
     */
    fun attachToProjectIfNeeded(project: Project) {
        if (isUnattendedMode) {
            _connectionManager.attachProject(project)
        }
    }



    companion object {

        internal val LOG = Logger.getInstance(
            UnattendedModeManagerImpl::class.java
        )
        val instance: UnattendedModeManagerImpl
            get() = ApplicationManager.getApplication().service()

        /**
         * Written only by prepareProject (at the end, after a successful open), so only projects
         * opened through it can be found again by path.
         */
        val UNATTENDED_HOST_PROJECT_PATH_KEY: Key<String> = Key.create("UnattendedHostProjectPathKey")
        val UNATTENDED_HOST_PROJECT_LINK_KEY: Key<String> = Key.create("UnattendedHostProjectLinkKey")

        /**
         * Returns an open project for the path, reusing an earlier one when possible. When
         * lightProjectIds is non-null, the project is tagged as a light backend with the given ids
         * before it initialises. Returns null if opening yields no project.
         */
        private suspend fun prepareProject(
            projectPath: String,
            lightProjectIds: LightProjectIds?,
        ): Project? {
            // Check already opened project first
            val alreadyOpenProjectForPath = ProjectManager.getInstanceIfCreated()?.openProjects?.find { openProject ->
                val path  = openProject.getUserData(UNATTENDED_HOST_PROJECT_PATH_KEY)
                // Plain string equality, so "/a/b" and "/a/b/" count as different projects and the
                // second call opens a new one.
                path == projectPath
            }?.let {
                LOG.info("Project at path '${projectPath}' is already open")
                // This return leaves prepareProject itself, not just the lambda, because let is
                // inline; the open logic below is skipped.
                return it
            }

            val projectPathPath = Path.of(projectPath)
            val options = OpenProjectTask {
                // Open options
                PlatformProjectOpenProcessor.configureToOpenDotIdeaOrCreateNewIfNotExists(this, projectPathPath, null)

                // The project always gets its own frame instead of replacing the one that is
                // already shown.
                forceOpenInNewFrame = true

                // Configures light projects
                beforeInit = { project: Project ->
                    if (lightProjectIds != null) {
                        // Runs in beforeInit, so the light-backend flag and both ids are in place
                        // before project components initialise.
                        project.setIsRdLightBackend(true)
                        project.setRdProjectId(lightProjectIds.rdProjectId)
                        project.setNewProjectId(lightProjectIds.kernelProjectId)
                    }
                }

                beforeOpen = UnattendedModeManagerImplCompanionPrepareProjectOptionsClosure1x2()

            }
            LOG.info("Opening or importing a project against path ${projectPathPath}")
            val project = ProjectUtil.openOrImportAsync(projectPathPath, options)

            if (project == null) {
                LOG.info("Project is not defined after opening")
                return null
            }

            // Tagging happens only here, after a non-null result, so a failed open leaves nothing
            // for the reuse lookup to match.
            project.putUserData(UNATTENDED_HOST_PROJECT_PATH_KEY, projectPath)
            return project
        }

        val shouldTrustAllProjects: Boolean
            get() {
                // An unset variable gives null and then false; only the exact strings "true" and
                // "1" enable trusting.
                val remoteDevTrust = System.getenv("REMOTE_DEV_TRUST_PROJECTS").toBooleanWithNumerics() ?: false
                return remoteDevTrust
            }

        /**
         * Exact, case-sensitive match: "1" gives true and "0" gives false, while "TRUE", "yes" or
         * null all give null.
         */
        fun String?.toBooleanWithNumerics(): Boolean? = when (this) {
            "true" -> true
            "1" -> true
            "false" -> false
            "0" -> false
            else -> null
        }
    }

    /**
     * Parent of everything this manager owns; both the mode lifetimes and the connection manager's
     * lifetime are nested in it.
     */
    private val unattendedLifetime: LifetimeDefinition = service<UnattendedHostLifetimeService>().unattendedLifetime

    /**
     * Gives out one lifetime per init, so each unattended session's listener and handlers can be
     * ended as a group.
     */
    private val unattendedModeSequentialLifetimes: SequentialLifetimes = SequentialLifetimes(unattendedLifetime)
    /**
     * Terminated until the first init, and again after exit; other code can bind work to the
     * current session through it.
     */
    var unattendedModeLifetime: Lifetime = Lifetime.Terminated
        private set

    /**
     * Created once on a nested lifetime rather than on a session lifetime, so it outlives
     * exitUnattendedMode and is reused by the next init.
     */
    private val _connectionManager = UnattendedHostConnectionManagerImpl(unattendedLifetime.createNested(), null)

    var isUnattendedMode: Boolean = false
    /**
     * Is set only when Backend is in [isUnattendedMode] mode.
     */
    @Volatile
    var remoteDevConnectionAddress: Pair<InetAddress, Int>? = null

    /**
     * Non-null only while a session lifetime is alive; its termination handler resets this, which
     * lets the next init start a fresh listener.
     */
    private var currentConnectionDetails: DirectConnectionDetails? = null

    /**
     * Holds a single client: each call to setClientJoinedViaPassword replaces the previous one.
     */
    private var lastClientJoinedViaPassword: ClientId? = null

    val connectionManager: RdServerConnectionManager
        get() = _connectionManager

    fun initUnattendedMode(address: InetAddress?, port: RdServerPort): DirectConnectionDetails {
        // A repeat call during a live session returns the same address and token without starting
        // a second listener.
        currentConnectionDetails?.let { return it }
        LOG.info("Host switching to unattended mode, join requests will be denied/accepted programmatically..")
        isUnattendedMode = true


        // Only logged, not thrown; the init goes on and replaces the session lifetime.
        if (!unattendedModeSequentialLifetimes.isTerminated) {
            // That's not a normal situation. Previous mode must be terminated by now
            LOG.error("Attempting to initialize RD mode while previous init lifetime is still alive")
        }

        ProjectManager.getInstanceIfCreated()?.openProjects?.forEach { attachToProjectIfNeeded(it) }

        // Every handler and the listener below are bound to this lifetime, so exitUnattendedMode
        // tears them down together.
        val listenerLifetime = unattendedModeSequentialLifetimes.next()
        this.unattendedModeLifetime = listenerLifetime

        listenerLifetime.onTermination {
            currentConnectionDetails = null
        }

        listenerLifetime.launch(Dispatchers.IO, action = UnattendedModeManagerImplInitUnattendedModeClosure4())

        // Details are cached only after the listener has started, so a failure there leaves
        // currentConnectionDetails null.
        val details = createRemoteListener(listenerLifetime, address, port)
        currentConnectionDetails = details
        return details
    }

    fun exitUnattendedMode()  {
        LOG.info("Host exiting unattended mode")
        isUnattendedMode = false
        // Ending the session lifetime runs its handlers, which clear currentConnectionDetails and
        // remoteDevConnectionAddress.
        unattendedModeSequentialLifetimes.terminateCurrent()
    }

    fun setClientJoinedViaPassword(clientId: ClientId) {
        lastClientJoinedViaPassword = clientId
    }

    fun wasClientJoinedViaPassword(clientId: ClientId): Boolean {
        // True only for the most recent password client; an earlier one is forgotten once another
        // is recorded.
        return clientId == lastClientJoinedViaPassword
    }

    private fun createRemoteListener(
        lifetime: Lifetime,
        address: InetAddress?,
        port: RdServerPort,
    ): DirectConnectionDetails {
        LOG.info("Create remote listener for unattended host")
        // When the environment variable is set, its value is registered as the local test token
        // before the single-use token is fetched.
        System.getenv("CWM_UNATTENDED_HOST_TOKEN")?.let {
            UnattendedHostTokenService.instance.setLocalTestToken(it)
        }
        val currentToken = UnattendedHostTokenService.instance.createOrGetSingleUseConnectionToken()
        val rdServerDirectConnectionsListener = RdServerDirectConnectionsListener.instance
        // The listener routes joins through connectionManager and stops when the session lifetime
        // ends.
        val listeningAddress = rdServerDirectConnectionsListener.startListener(
            lifetime,
            connectionManager,
            address,
            port
        )

        // The address is published only if the lifetime is still alive, and reset to null on
        // termination, which is what remoteDevDirectLink waits for.
        lifetime.bracketIfAlive({ remoteDevConnectionAddress = listeningAddress }, { remoteDevConnectionAddress = null })

        return DirectConnectionDetails(listeningAddress, currentToken)
    }

    /**
     * Regular projects: no light-backend tagging happens.
     */
    suspend fun openProject(projectPath: String): Project? {
        return prepareProject(projectPath, null)
    }

    internal suspend fun openLightProject(projectPath: String, lightProjectIds: LightProjectIds): Project? {
        return prepareProject(projectPath, lightProjectIds)
    }

    fun remoteDevDirectLink(): String? {

        if (LOG.isTraceEnabled) {
            LOG.trace("Get direct link for Unattended host connection. (unattended mode: $isUnattendedMode)")
        }

        // Outside unattended mode no link exists, because no listener is running.
        if (!isUnattendedMode) {
            return null
        }

        // Same token the listener's details carry, unless the token service has issued a new one
        // meanwhile.
        val joinToken = UnattendedHostTokenService.instance.createOrGetSingleUseConnectionToken()

        // Wait until the listener address is available.
        SpinWait.spinUntil(Lifetime.Eternal, Duration.ofMillis(1000)) { remoteDevConnectionAddress != null }

        if (LOG.isTraceEnabled) {
            LOG.trace("Got remote host connection address after timeout: $remoteDevConnectionAddress")
        }

        // The wait above lasts at most about one second and cannot be cancelled (Eternal
        // lifetime); if the address is still unset, there is no link.
        val remoteConnectionAddress = remoteDevConnectionAddress ?: return null

        val fingerprint = remoteDevHostCertificate.value.fingerprint
        // Leading letters and dashes are stripped, so a build string like "AB-123.45" becomes
        // "123.45".
        val clientBuild = ApplicationInfo.getInstance().build.toString()
            .trimStart { it.isLetter() || it == '-' }

        val productCode = ApplicationInfo.getInstance().build.productCode
        val jreBuild = getJreBuild()
        // The jb parameter is appended only when a JRE build is known; otherwise the query ends
        // with newUi.
        val jb = jreBuild?.let { "&jb=${it}" } ?: ""

        return URI("tcp",
                   null,
                   remoteConnectionAddress.first.hostAddress,
                   remoteConnectionAddress.second,
                   null,
                   null,
                   "jt=${joinToken}&p=${productCode}&fp=$fingerprint&cb=$clientBuild&newUi=${ExperimentalUI.isNewUI()}$jb").toASCIIString()
    }


    /**
     * Frontend guests are always declined.
     */
    fun shouldAutomaticallyAcceptGuest(project: Project, data: SecureClientData): CompletableFuture<ClientAcceptState> {
        // Returns an already completed future, so callers get the decline without waiting.
        return CompletableFuture.completedFuture(ClientAcceptState.Declined)
    }

    /**
     * Accept, decline, or ask for password from a controller.
     */
    fun shouldAutomaticallyAcceptController(data: SecureClientData): ClientAcceptState {
        val tokenService = UnattendedHostTokenService.instance

        // Check if controller previously joined the host
        when (tokenService.hasClientUsedValidTokenPreviously(data)) {
            // Only an explicit true accepts; false or any other result moves on to the token
            // check.
            true -> return ClientAcceptState.Accepted
            else -> { }
        }

        // Check if controller pass correct token
        data.singleUseToken?.let { token ->
            if (token.isNotEmpty()) {
                // Verify the token
                if (LOG.isDebugEnabled) {
                    LOG.debug("Controller ${data.userName} is joining with token")
                }
                // A non-empty token is checked against the single-use token; an empty or missing
                // one skips straight to the password step.
                if (tokenService.verifySingleUseConnectionToken(data)) {
                    if (LOG.isDebugEnabled) {
                        LOG.debug("Accepting ${data.userName} because of valid token")
                    }
                    return ClientAcceptState.Accepted
                } else {
                    // A rejected token does not decline by itself; the password step below can
                    // still admit the client.
                    LOG.warn("Declining invalid token from ${data.userName}")
                }
            }
        }

        // Check if token is invalid, request for password if available
        if (tokenService.hasPassword) {
            if (LOG.isDebugEnabled) {
                LOG.debug("Connecting client provided no valid token, requesting password ${data.userName}")
            }
            // Password is chosen whenever a password is set, for both a missing token and an
            // invalid one.
            return ClientAcceptState.Password
        }

        // Nothing left to do - time to declined
        LOG.warn("No valid token, no password set, declining ${data.userName}")
        // Reached only with no earlier token use, no valid token and no password.
        return ClientAcceptState.Declined
    }
}

/*
 * Hosts the Compose UI for one InoriModel and feeds Android lifecycle, connectivity and intent
 * events into it. The composition stores the model in a field, asks for notification permission
 * once logged in, and opens any channel named in the intent. While resumed it checks the
 * connection every 30 seconds, reports validated-network changes, and sets screen orientation from
 * model state. onStop and onNewIntent reach the model only through that field, so they do nothing
 * before the first composition.
 */
package chat.inorivoice.android

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class MainActivity : ComponentActivity() {

    // Kept in sync with the composition so onNewIntent can reach the active
    // model.
    private var model: InoriModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            val appModel = viewModel<InoriModel>()
            // SideEffect runs after each committed composition, so the field is only set once the
            // UI has actually composed with this model.
            SideEffect { model = appModel }
            val permissionLauncher = rememberLauncherForActivityResult(
                ActivityResultContracts.RequestPermission()
            ) { }
            // Keyed on loggedIn, so a channel named in the intent before login opens as soon as
            // loggedIn turns true.
            LaunchedEffect(appModel.loggedIn) {
                if (appModel.loggedIn &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    ContextCompat.checkSelfPermission(
                        this@MainActivity,
                        Manifest.permission.POST_NOTIFICATIONS
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
                // The launch intent may carry a channel to open once logged in.
                val channelId = intent.getIntExtra(
                    "messageChannel",
                    intent.getIntExtra("dmChannel", 0)
                )
                if (appModel.loggedIn && channelId != 0) {
                    // Extras are removed first so a later rerun of this effect, such as after
                    // logging in again, does not reopen the same channel.
                    intent.removeExtra("dmChannel"); intent.removeExtra("messageChannel")
                    appModel.setTab(if (appModel.isDirectMessage(channelId)) "friends" else "home")
                    // A community is chosen only when the channel is in the loaded list and has a
                    // positive communityId; otherwise only the tab and channel change.
                    appModel.channels.firstOrNull { it.id() == channelId }
                        ?.let { channel ->
                            channel.id("communityId")
                                .takeIf { it > 0 }
                                ?.let(appModel::setCommunity)
                        }
                    appModel.openChannel(channelId)
                }
            }
            LaunchedEffect(appModel) {
                // Check the connection right away and then every 30 seconds
                // while resumed.
                lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                    // Set on every resume and cleared in onStop.
                    appModel.alerts.foreground = true
                    appModel.checkConnection()
                    // repeatOnLifecycle cancels this loop when the activity leaves RESUMED and
                    // restarts it on the next resume, which starts with an immediate check.
                    while (isActive) { delay(30_000); appModel.checkConnection() }
                }
            }
            DisposableEffect(appModel) {
                val connectivity = getSystemService(ConnectivityManager::class.java)
                // Remembers the last network seen as validated, so networkRestored fires once per
                // validation rather than on every capability update.
                var liveNetwork: Network? = null
                val callback = object : ConnectivityManager.NetworkCallback() {
                    override fun onLost(network: Network) {
                        if (liveNetwork == network) liveNetwork = null
                        // Losing one network while another stays active is not reported.
                        if (connectivity.activeNetwork == null) appModel.networkLost()
                    }
                    override fun onCapabilitiesChanged(
                        network: Network,
                        capabilities: NetworkCapabilities
                    ) {
                        if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                            if (liveNetwork != network) {
                                liveNetwork = network
                                appModel.networkRestored()
                            }
                        } else if (liveNetwork == network) {
                            // Clearing it lets a later revalidation of the same network call
                            // networkRestored again.
                            liveNetwork = null
                        }
                    }
                }
                connectivity.registerDefaultNetworkCallback(callback)
                // Unregistering here keeps the callback from outliving this composition or calling
                // a replaced model.
                onDispose { connectivity.unregisterNetworkCallback(callback) }
            }
            val desiredOrientation = appOrientation(
                appModel.loggedIn,
                appModel.page,
                appModel.screenOwner,
                appModel.voice.video != null
            )
            SideEffect {
                // Compared first so the orientation is requested only when the derived value
                // changes, not on every recomposition.
                if (requestedOrientation != desiredOrientation) {
                    requestedOrientation = desiredOrientation
                }
            }
            LaunchedEffect(Unit) {
                // Runs once per composition, restoring state before checking for updates.
                appModel.restore()
                appModel.checkUpdates()
            }
            InoriUi(appModel)
        }
    }

    override fun onStop() {
        model?.alerts?.foreground = false
        super.onStop()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the activity intent so the loggedIn-keyed effect sees these extras if the model
        // is missing or not logged in yet.
        setIntent(intent)
        val channelId = intent.getIntExtra("messageChannel", intent.getIntExtra("dmChannel", 0))
        val m = model
        if (channelId != 0 && m != null && m.loggedIn) {
            // Handled here, so the loggedIn-keyed effect must not open it again.
            intent.removeExtra("dmChannel"); intent.removeExtra("messageChannel")
            // Same tab, community and channel steps as the loggedIn-keyed effect.
            m.setTab(if (m.isDirectMessage(channelId)) "friends" else "home")
            m.channels.firstOrNull { it.id() == channelId }
                ?.let { channel ->
                    channel.id("communityId")
                        .takeIf { it > 0 }
                        ?.let(m::setCommunity)
                }
            m.openChannel(channelId)
        }
    }
}

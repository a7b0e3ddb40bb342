/*
 * Routes call audio to a chosen output and publishes the outputs on offer as Compose state. On
 * Android 12 (S) and later it uses the communication-device APIs; before that it uses the
 * speakerphone flag. start registers device callbacks on the main looper, then refreshes and
 * reapplies the last choice. Each callback runs refresh, which rebuilds available, selected and
 * deviceType. select and refresh do nothing unless active, so they only work between start and
 * stop.
 */
package chat.inorivoice.android

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

/** Own speaker and earpiece while voice call is active. */
class VoiceAudioRouting(context: Context) {
    private val audio = context.getSystemService(AudioManager::class.java)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Keeps repeated start calls from registering the callbacks twice.
     */
    private var active = false

    var selected by mutableStateOf(VoiceOutput.Automatic)
        private set
    var deviceType by mutableStateOf<Int?>(null)
        private set
    var available by mutableStateOf(setOf(VoiceOutput.Automatic))
        private set

    private val deviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(added: Array<out AudioDeviceInfo>) = refresh()
        override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>) = refresh()
    }
    /**
     * Created only on S and later, where this listener type exists; start posts its callbacks onto
     * main.
     */
    private val communicationDeviceListener = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        AudioManager.OnCommunicationDeviceChangedListener { refresh() }
    } else {
        null
    }

    fun start() {
        if (!active) {
            active = true
            audio.registerAudioDeviceCallback(deviceCallback, main)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                communicationDeviceListener?.let { audio.addOnCommunicationDeviceChangedListener({ runnable -> main.post(runnable) }, it) }
            }
        }
        refresh()
        // Reapplies the remembered choice. If refresh has just reset it to Automatic, this clears
        // any forced route instead.
        select(selected)
    }

    fun select(output: VoiceOutput): Boolean {
        // Refuses outputs the last refresh did not offer.
        if (!active || output !in available) return false
        val done = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (output == VoiceOutput.Automatic) {
                    audio.clearCommunicationDevice()
                    true
                } else {
                    // True only when a device of the matching type is listed and
                    // setCommunicationDevice accepts it. No match gives null, which is not equal
                    // to true.
                    audio.availableCommunicationDevices.firstOrNull { it.type == type(output) }?.let { device ->
                        audio.setCommunicationDevice(device)
                    } == true
                }
            } else {
                audio.isSpeakerphoneOn = output == VoiceOutput.Speaker
                // With a headset attached, turning speakerphone off sends audio to the headset
                // rather than the earpiece, so Earpiece is reported as failed.
                output != VoiceOutput.Earpiece || !externalDevice()
            }
        } catch (error: RuntimeException) {
            // The error is logged and the previous selection is kept.
            DiagnosticLog.record("audio-route", error)
            false
        }
        if (done) selected = output
        // Runs even after a failure, so the published state reflects the device again.
        refresh()
        return done
    }

    private fun type(output: VoiceOutput) = when (output) {
        VoiceOutput.Speaker -> AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
        VoiceOutput.Earpiece -> AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
        VoiceOutput.Automatic -> AudioDeviceInfo.TYPE_UNKNOWN
    }

    private fun externalDevice() = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any { it.type in externalTypes }

    private fun refresh() {
        if (!active) return
        val outputs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audio.availableCommunicationDevices
        } else {
            audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).toList()
        }
        available = buildSet {
            add(VoiceOutput.Automatic)
            if (outputs.any { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }) add(VoiceOutput.Speaker)
            if (outputs.any { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }) {
                // Before S, the earpiece is offered only when no external output is connected.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S || !externalDevice()) add(VoiceOutput.Earpiece)
            }
        }
        // If the selected device has gone, fall back to Automatic and release any forced route.
        if (selected !in available) {
            selected = VoiceOutput.Automatic
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audio.clearCommunicationDevice() else audio.isSpeakerphoneOn = false
        }
        deviceType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audio.communicationDevice?.type
        } else {
            // Before S the route is inferred. An external output wins, then the speaker if
            // speakerphone is on, then the earpiece; otherwise the result is null.
            outputs.firstOrNull { it.type in externalTypes }?.type ?: if (audio.isSpeakerphoneOn) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER else {
                outputs.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }?.type
            }
        }
    }

    fun stop() {
        if (!active) return
        active = false
        audio.unregisterAudioDeviceCallback(deviceCallback)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            communicationDeviceListener?.let { audio.removeOnCommunicationDeviceChangedListener(it) }
            audio.clearCommunicationDevice()
        } else {
            @Suppress("DEPRECATION")
            audio.isSpeakerphoneOn = false
        }
        deviceType = null
        // selected is left as it is, so the next start reapplies it.
        available = setOf(VoiceOutput.Automatic)
    }

    companion object {
        /**
         * Headset-like outputs that take audio while connected. Types added in later Android
         * versions are included only on the API levels that define them.
         */
        private val externalTypes = buildSet {
            addAll(
                setOf(
                    AudioDeviceInfo.TYPE_WIRED_HEADSET,
                    AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                    AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                    AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
                    AudioDeviceInfo.TYPE_USB_HEADSET,
                ),
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) add(AudioDeviceInfo.TYPE_BLE_HEADSET)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) add(AudioDeviceInfo.TYPE_HEARING_AID)
        }
    }
}

/*
 * Holds process-wide pad state that several threads share. The matrix, session and keyboard
 * supplier are volatile fields read without a lock, while register and unregister synchronize on
 * the object to swap the listening socket. Registering a new settings host closes the old socket,
 * opens one on the configured port and starts a daemon reader thread on it. Unregistering acts
 * only for the host that is currently registered.
 */
package app.ui

import java.net.DatagramSocket
import java.net.SocketException

/**
 * The back touch pad's calibration: its pad-to-view matrix, the open calibration session, and the
 * UDP socket the pad's datagrams arrive on, open while a host is registered.
 */
object CalibrationState {
    /** Port of the pad's datagrams when the "padPort" setting is absent. */
    const val DEFAULT_PORT = 7007

    /** 2x3 affine map from pad fractions to view fractions, or null for none. */
    @JvmField @Volatile var matrix: FloatArray? = null
    @JvmField @Volatile var calibrationSession: PadController? = null
    /** Gives the keyboard that pad touches go to outside a calibration. */
    @JvmField @Volatile var keyboardSupplier: (() -> Any?)? = null

    private var host: ((String) -> Any?)? = null
    private var socket: DatagramSocket? = null

    /** Starts listening on the "padPort" setting's port; registering the same host again changes nothing. */
    @Synchronized
    fun register(settings: (String) -> Any?) {
        // Hosts are compared by identity, so a different lambda over the same settings closes the
        // socket and opens it again.
        if (host === settings) return
        socket?.close()
        host = settings
        // A missing or non-numeric setting falls back to DEFAULT_PORT; for example, "abc" gives
        // 7007.
        val port = settings("padPort")?.toString()?.toIntOrNull() ?: DEFAULT_PORT
        // If the port cannot be bound, the host stays registered with no socket and no reader
        // thread starts.
        val s = try { DatagramSocket(port) } catch (e: SocketException) { null }
        socket = s
        if (s != null) Thread(BackgroundTask(3, s), "pad").apply { isDaemon = true }.start()
    }

    @Synchronized
    fun unregister(settings: (String) -> Any?) {
        if (host !== settings) return
        host = null
        socket?.close()
        socket = null
    }
}

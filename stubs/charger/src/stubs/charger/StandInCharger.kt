package stubs.charger

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanSettings
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import com.selviLix.android.ble.security.EncryptionHelper
import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.time.Duration
import java.util.Base64
import java.util.UUID
import org.robolectric.Shadows.shadowOf

/**
 * Stand-in for a charger (a Bluetooth LE device, not rebuilt): a plain device on Robolectric's
 * Bluetooth shadows that lets the project's BLE code run. While powered on it advertises its
 * `BOLT_` name to the phone's LE scans, accepts a GATT connection, offers the services and
 * characteristics BoltBleManager looks up, takes the app's writes and answers by notification,
 * encrypting with the project's EncryptionHelper. It keeps its own state (key, activation state,
 * charging on/off, bookings with their energy and session logs, firmware version, OTA buffer), so
 * every answer follows from what was written to it.
 *
 * Use inside a Robolectric test. The charger runs on the main looper; let time pass with [runFor],
 * which also gives the BLE library's own wall-clock timers their time (an advertising charger always
 * has a task queued, so don't run the looper "to the end").
 *
 * Packets, as the managers build and read them (AES = EncryptionHelper; "session" = the key the
 * app sent in its handshake; energy in 0.01 Wh; numbers big-endian):
 * - auth char, read: AES(factory key){"firmware,state,uid"}, state 1 initialized / 2 activated.
 * - housekeeping: 0xDA AES(own key, or the factory key until activated){session16, time8, sum} →
 *   0xB4 status first; the app then asks for both bookings' energy (0xA2 1, 0xA2 2), and after
 *   answering the second the charger answers the handshake: 0xDA AES(session){the same}, so the
 *   energy is known when the app is authenticated. A cipher that doesn't open → 0x05.
 *   0xA3 n acknowledges status n, and the next status follows 5 s later while the link stays (a
 *   heartbeat, which is when the app asks for the energy again). 0xA4 (OTA request) → 0xB5.
 *   0xDF len AES(session){session16, key16, 0x02, uidLen, uid, sum} → activated with key16.
 * - command: 0xA1 len AES(session){idLen, id, 1 on / 2 off / 4 set booking / 5 end, outlet, secs4}
 *   → 0xB1 AES(session){secondsLeft4, power}; "on" cuts off by itself after secs (0: no limit).
 *   0xA2 1|2 → 0xB2 AES(session){1 current / 2 previous, idLen, id, energy4}.
 *   0xC2 value secs and 0xC1 secs: auto cut-off settings, kept.
 * - charger log: 0xA6 → per booking 'I' idLen id energy4 seconds4 sessions1, then "SYNCED";
 *   0xA5 → per booking 'F' idLen id sessions1 and per session 'C' start4 end4 energy4 (epoch
 *   seconds), then "SYNCED".
 * - OTA: 0xA6 size4 → 0xB6; 0xA7 len2 chunk sum → 0xB7 sum-of-chunk (kept if it matches);
 *   0xA8 → 0xB8 1 when the whole image came, else 0xB8 0.
 * - 0xB4 status: AES(session){n, power, outlet, secondsLeft4, firmware}; power 1 on / 2 off.
 */
class StandInCharger(
    val bleName: String = "BOLT_C0FFEE000001",
    val mac: String = "C0:FF:EE:00:00:01",
    val uid: String = DEFAULT_UID,
    /** Base64 of the charger's own 16-byte key; null until activated. */
    var aesKey: String? = null,
    var firmwareVersion: String = DEFAULT_FIRMWARE,
    /** The key the activation info and a not-activated charger's handshake use. */
    private val factoryKey: String = FACTORY_KEY,
    /** Power drawn while charging, in W. */
    private val watts: Int = 3300,
    /** The version a whole OTA image carries (null: unknown); the charger then runs that version. */
    private val versionOfImage: (ByteArray) -> String? = { null },
) {
    class Session(val startEpochSeconds: Long, val endEpochSeconds: Long, val energy: Long)

    class Booking(val id: String) {
        var energy = 0L
        val sessions = mutableListOf<Session>()
    }

    var activationState = if (aesKey != null) ACTIVATED else INITIALIZED
    var isPoweredOn = false
        private set
    var isCharging = false
        private set
    /** Stored logs: every booking this charger has served, oldest first. */
    val bookings = LinkedHashMap<String, Booking>()
    /** The bookings the charger reports as current and previous (a test may set them as data). */
    var current: Booking? = null
    var previous: Booking? = null
    var autoCutOffPowerValue = 0
        private set
    var autoCutOffSeconds = 0
        private set
    var noChargingCutOffSeconds = 0
        private set
    /** The last complete firmware image received over OTA. */
    var otaImage: ByteArray? = null
        private set

    val isConnected get() = link != null

    private val handler = Handler(Looper.getMainLooper())
    private var link: Link? = null
    private var outlet = 0
    private var chargingSince = 0L
    private var sessionStart = 0L
    private var cutOffAt = 0L
    private var statusNumber = 0
    private var clockOffset = System.currentTimeMillis() - SystemClock.elapsedRealtime()
    private var otaSize = 0
    private val otaBuffer = ByteArrayOutputStream()

    private val command = characteristic(COMMAND)
    private val houseKeeping = characteristic(HOUSE_KEEPING)
    private val auth = characteristic(AUTH)
    private val log = characteristic(LOG)
    private val ota = characteristic(OTA)
    private val services = listOf(
        service(SERVICE, command, houseKeeping, auth, log),
        service(OTA_SERVICE, ota),
    )
    private val device: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)

    private val advertise = object : Runnable {
        override fun run() {
            val record = ScanRecord.parseFromBytes(byteArrayOf((bleName.length + 1).toByte(), 0x09) + bleName.toByteArray())
            val result = ScanResult(device, record, -55, SystemClock.elapsedRealtimeNanos())
            val scanner = BluetoothAdapter.getDefaultAdapter().takeIf { it.isEnabled }?.bluetoothLeScanner
            if (scanner != null) {
                for (scan in shadowOf(scanner).activeScans.toList()) {
                    val filters = scan.scanFilters()
                    if (filters.isNullOrEmpty() || filters.any { it.matches(result) }) {
                        scan.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
                    }
                }
            }
            handler.postDelayed(this, ADVERTISING_INTERVAL_MS)
        }
    }

    private val cutOff = Runnable {
        stopCharging()
        link?.let { it.notify(houseKeeping, byteArrayOf(0xB1.toByte()) + it.encrypt(powerStatus())) }
    }

    /** Switches the charger on: it advertises and accepts a connection. */
    fun powerOn(): StandInCharger {
        if (isPoweredOn) return this
        isPoweredOn = true
        shadowOf(device).setName(bleName)
        shadowOf(device).setGattConnectionInterceptor { gatt -> if (isPoweredOn) accept(gatt) }
        handler.post(advertise)
        return this
    }

    /** Switches the charger off: advertising, charging and any connection end. */
    fun powerOff() {
        isPoweredOn = false
        handler.removeCallbacks(advertise)
        stopCharging()
        link?.let { shadowOf(it.gatt).notifyDisconnection(mac) }
    }

    /** Energy of a booking so far, counting a charge still running. */
    fun energyOf(booking: Booking?): Long {
        if (booking == null) return 0
        val running = if (isCharging && booking === current) (SystemClock.elapsedRealtime() - chargingSince) * watts / 36_000 else 0
        return booking.energy + running
    }

    private fun accept(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        shadow.gattCallback = Link(gatt, shadow.gattCallback)
        services.forEach { service ->
            shadow.addDiscoverableService(service)
            service.characteristics.forEach(shadow::allowCharacteristicNotification)
        }
        handler.postDelayed({ if (isPoweredOn) shadow.notifyConnection(mac) }, LINK_DELAY_MS)
    }

    private fun refreshActivationInfo() {
        auth.setValue(EncryptionHelper.encryptBytes("$firmwareVersion,$activationState,$uid".toByteArray(), factoryKey))
    }

    private fun received(link: Link, uuid: UUID, data: ByteArray) {
        if (data.isEmpty()) return
        if (uuid == HOUSE_KEEPING && data[0] == 0xDA.toByte()) return handshake(link, data.copyOfRange(1, data.size))
        if (link.sessionKey == null) return
        when (uuid) {
            HOUSE_KEEPING -> when (data[0]) {
                0xDF.toByte() -> activate(link, data)
                0xA4.toByte() -> link.notify(houseKeeping, byteArrayOf(0xB5.toByte()))
                0xA3.toByte() -> handler.postDelayed({ if (link === this.link) sendStatus(link) }, STATUS_INTERVAL_MS)
            }
            COMMAND -> command(link, data)
            LOG -> when (data[0]) {
                0xA6.toByte() -> sendSummary(link)
                0xA5.toByte() -> sendDetail(link)
            }
            OTA -> otaPacket(link, data)
        }
    }

    private fun handshake(link: Link, cipher: ByteArray) {
        val key = if (activationState == ACTIVATED) aesKey!! else factoryKey
        val plain = decryptOrNull(cipher, key)
        if (plain == null || plain.size < 18 || sum(plain, 0, plain.size - 1) != plain.last()) {
            link.notify(houseKeeping, byteArrayOf(0x05))
            return
        }
        link.sessionKey = plain.copyOfRange(0, 16)
        clockOffset = number(plain, 16, plain.size - 1) - SystemClock.elapsedRealtime()
        link.handshakeReply = byteArrayOf(0xDA.toByte()) + link.encrypt(plain)
        sendStatus(link)
    }

    private fun sendStatus(link: Link) {
        val status = byteArrayOf((++statusNumber).toByte(), powerState(), outlet.toByte()) +
            int4(secondsLeft()) + firmwareVersion.toByteArray()
        link.notify(houseKeeping, byteArrayOf(0xB4.toByte()) + link.encrypt(status))
    }

    private fun activate(link: Link, data: ByteArray) {
        val plain = decryptOrNull(data.copyOfRange(2, data.size), link.sessionKeyBase64()) ?: return
        if (plain.size != (data[1].toInt() and 0xFF) || plain.size < 35) return
        if (!plain.copyOfRange(0, 16).contentEquals(link.sessionKey) || plain[32] != 0x02.toByte()) return
        if (sum(plain, 0, plain.size - 1) != plain.last()) return
        if (String(plain, 34, plain[33].toInt()) != uid) return
        aesKey = Base64.getUrlEncoder().encodeToString(plain.copyOfRange(16, 32))
        activationState = ACTIVATED
        refreshActivationInfo()
    }

    private fun command(link: Link, data: ByteArray) {
        when (data[0]) {
            0xA1.toByte() -> {
                val length = data[1].toInt() and 0xFF
                val plain = decryptOrNull(data.copyOfRange(2, 2 + length), link.sessionKeyBase64()) ?: return
                val idLength = plain[0].toInt()
                val bookingId = String(plain, 1, idLength)
                val seconds = number(plain, idLength + 3, idLength + 7)
                when (plain[idLength + 1].toInt()) {
                    1 -> {
                        select(bookingId)
                        outlet = plain[idLength + 2].toInt()
                        startCharging(seconds)
                    }
                    2 -> if (bookingId == current?.id) stopCharging()
                    4 -> select(bookingId)
                    5 -> if (bookingId == current?.id) {
                        stopCharging()
                        previous = current
                        current = null
                    }
                }
                link.notify(houseKeeping, byteArrayOf(0xB1.toByte()) + link.encrypt(powerStatus()))
            }
            0xA2.toByte() -> {
                val type = data[1]
                val booking = if (type.toInt() == 1) current else previous
                val id = booking?.id.orEmpty().toByteArray()
                val energy = byteArrayOf(type, id.size.toByte()) + id + int4(energyOf(booking))
                link.notify(houseKeeping, byteArrayOf(0xB2.toByte()) + link.encrypt(energy))
                // The handshake is answered once the previous booking's energy has been sent.
                if (type.toInt() == 2) link.handshakeReply?.let { link.notify(houseKeeping, it); link.handshakeReply = null }
            }
            0xC2.toByte() -> {
                autoCutOffPowerValue = data[1].toInt() and 0xFF
                autoCutOffSeconds = data[2].toInt() and 0xFF
            }
            0xC1.toByte() -> noChargingCutOffSeconds = data[1].toInt() and 0xFF
        }
    }

    /** Makes a booking the current one; the one it replaces becomes the previous booking. */
    private fun select(bookingId: String) {
        if (current?.id == bookingId) return
        stopCharging()
        if (current != null) previous = current
        current = bookings.getOrPut(bookingId) { Booking(bookingId) }
    }

    private fun startCharging(seconds: Long) {
        if (!isCharging) {
            isCharging = true
            chargingSince = SystemClock.elapsedRealtime()
            sessionStart = epochSeconds()
        }
        handler.removeCallbacks(cutOff)
        cutOffAt = if (seconds > 0) SystemClock.elapsedRealtime() + seconds * 1000 else 0
        if (seconds > 0) handler.postDelayed(cutOff, seconds * 1000)
    }

    private fun stopCharging() {
        handler.removeCallbacks(cutOff)
        cutOffAt = 0
        val booking = current
        if (!isCharging || booking == null) return
        val energy = energyOf(booking) - booking.energy
        booking.energy += energy
        booking.sessions += Session(sessionStart, epochSeconds(), energy)
        isCharging = false
    }

    private fun sendSummary(link: Link) {
        for (booking in bookings.values) {
            val seconds = booking.sessions.sumOf { it.endEpochSeconds - it.startEpochSeconds }
            link.notify(log, byteArrayOf('I'.code.toByte()) + idField(booking) + int4(booking.energy) + int4(seconds) +
                byteArrayOf(booking.sessions.size.toByte()))
        }
        link.notify(log, SYNCED)
    }

    private fun sendDetail(link: Link) {
        for (booking in bookings.values) {
            link.notify(log, byteArrayOf('F'.code.toByte()) + idField(booking) + byteArrayOf(booking.sessions.size.toByte()))
            for (s in booking.sessions) {
                link.notify(log, byteArrayOf('C'.code.toByte()) + int4(s.startEpochSeconds) + int4(s.endEpochSeconds) + int4(s.energy))
            }
        }
        link.notify(log, SYNCED)
    }

    private fun otaPacket(link: Link, data: ByteArray) {
        when (data[0]) {
            0xA6.toByte() -> {
                otaSize = number(data, 1, 5).toInt()
                otaBuffer.reset()
                link.notify(ota, byteArrayOf(0xB6.toByte()))
            }
            0xA7.toByte() -> {
                val length = number(data, 1, 3).toInt()
                val chunk = data.copyOfRange(3, 3 + length - 1)
                val sum = sum(chunk, 0, chunk.size)
                if (sum == data[2 + length]) otaBuffer.write(chunk)
                link.notify(ota, byteArrayOf(0xB7.toByte(), sum))
            }
            0xA8.toByte() -> {
                val complete = otaBuffer.size() == otaSize
                if (complete) {
                    otaImage = otaBuffer.toByteArray()
                    versionOfImage(otaImage!!)?.let { firmwareVersion = it; refreshActivationInfo() }
                }
                link.notify(ota, byteArrayOf(0xB8.toByte(), if (complete) 1 else 0))
            }
        }
    }

    private fun powerState(): Byte = if (isCharging) 1 else 2

    private fun powerStatus() = int4(secondsLeft()) + byteArrayOf(powerState())

    private fun secondsLeft() = if (cutOffAt > 0) (cutOffAt - SystemClock.elapsedRealtime() + 999) / 1000 else 0

    private fun epochSeconds() = (SystemClock.elapsedRealtime() + clockOffset) / 1000

    private fun idField(booking: Booking) = booking.id.toByteArray().let { byteArrayOf(it.size.toByte()) + it }

    /** The connection of one phone: it sees the app's writes first, then hands every event on. */
    private inner class Link(val gatt: BluetoothGatt, private val app: BluetoothGattCallback) : BluetoothGattCallback() {
        var sessionKey: ByteArray? = null
        /** The handshake's answer, held until both energy requests are answered. */
        var handshakeReply: ByteArray? = null
        private val subscribed = HashSet<UUID>()
        private var lastSend = 0L

        fun sessionKeyBase64(): String = Base64.getUrlEncoder().encodeToString(sessionKey)

        fun encrypt(plain: ByteArray): ByteArray = EncryptionHelper.encryptBytes(plain, sessionKeyBase64())

        /** Sends a notification a moment later, in order, if the phone subscribed to it. */
        fun notify(characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            lastSend = maxOf(SystemClock.uptimeMillis(), lastSend) + NOTIFY_DELAY_MS
            handler.postAtTime({
                if (link === this && characteristic.uuid in subscribed) {
                    characteristic.setValue(value)
                    app.onCharacteristicChanged(gatt, characteristic, value)
                }
            }, lastSend)
        }

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                link = this
                refreshActivationInfo()
            } else if (link === this) {
                link = null
            }
            later { app.onConnectionStateChange(gatt, status, newState) }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            if (link === this) received(this, characteristic.uuid, characteristic.value.copyOf())
            later { app.onCharacteristicWrite(gatt, characteristic, status) }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (descriptor.uuid == CCCD) {
                val uuid = descriptor.characteristic.uuid
                if (descriptor.value.contentEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) subscribed -= uuid else subscribed += uuid
            }
            later { app.onDescriptorWrite(gatt, descriptor, status) }
        }

        // A phone hears of the others a moment later too, never inside its own call.
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = later { app.onServicesDiscovered(gatt, status) }
        override fun onServiceChanged(gatt: BluetoothGatt) = later { app.onServiceChanged(gatt) }
        override fun onCharacteristicRead(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
            later { app.onCharacteristicRead(gatt, c, value, status) }
        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = later { app.onMtuChanged(gatt, mtu, status) }
        override fun onReliableWriteCompleted(gatt: BluetoothGatt, status: Int) = later { app.onReliableWriteCompleted(gatt, status) }
        override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) = later { app.onReadRemoteRssi(gatt, rssi, status) }
        override fun onPhyUpdate(gatt: BluetoothGatt, tx: Int, rx: Int, status: Int) = later { app.onPhyUpdate(gatt, tx, rx, status) }
        override fun onPhyRead(gatt: BluetoothGatt, tx: Int, rx: Int, status: Int) = later { app.onPhyRead(gatt, tx, rx, status) }
        override fun onConnectionUpdated(gatt: BluetoothGatt, interval: Int, latency: Int, timeout: Int, status: Int) =
            later { app.onConnectionUpdated(gatt, interval, latency, timeout, status) }

        private fun later(event: () -> Unit) {
            handler.post(event)
        }
    }

    companion object {
        const val INITIALIZED = 1
        const val ACTIVATED = 2
        const val DEFAULT_UID = "000L1C0FFEE01"
        const val DEFAULT_FIRMWARE = "2.2.2"

        /** The factory key of the SDK's (003) BoltBleManager, as it writes it. */
        val FACTORY_KEY: String = Base64.getUrlEncoder().encodeToString("AES_KEY_16_BYTES".toByteArray())
        /** The factory key of 002's BoltBleManager, as it writes it. */
        val FACTORY_KEY_002: String = Base64.getEncoder().encodeToString("YOUR_16_BYTE_KEY".toByteArray())

        private val SERVICE = UUID.fromString("4fafc201-1fb5-459e-8fcc-c5c9c331914b")
        private val COMMAND = UUID.fromString("beb5483e-36e1-4688-b7f5-ea07361b26b8")
        private val HOUSE_KEEPING = UUID.fromString("beb5483e-36e1-4688-b7f5-ea07361b26a8")
        private val AUTH = UUID.fromString("beb5483e-36e1-4688-b7f5-ea07361b12a4")
        private val LOG = UUID.fromString("beb5483e-36e1-4688-b7f5-ea07361b12b4")
        private val OTA_SERVICE = UUID.fromString("d804b643-6ce7-4e81-9f8a-ce0f699085eb")
        private val OTA = UUID.fromString("d804b644-6ce7-4e81-9f8a-ce0f699085eb")
        private val CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private val SYNCED = "SYNCED".toByteArray()
        private const val ADVERTISING_INTERVAL_MS = 500L
        private const val LINK_DELAY_MS = 100L
        private const val STATUS_INTERVAL_MS = 5000L
        private const val NOTIFY_DELAY_MS = 20L

        /** A new random charger key, Base64 (URL-safe) of 16 bytes. */
        fun newKey(): String = Base64.getUrlEncoder().encodeToString(ByteArray(16).also { SecureRandom().nextBytes(it) })

        /** The phone's side: Bluetooth on, and the location and Bluetooth permissions granted. */
        fun phoneBluetoothOn() {
            shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            )
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        }

        /**
         * Lets [millis] of the main looper's time pass, at twice the speed of real time: the BLE
         * library (Nordic) times its own waits (300 ms before service discovery) with
         * java.util.Timer on the wall clock, and the managers expect them over within a second.
         */
        fun runFor(millis: Long) {
            val looper = shadowOf(Looper.getMainLooper())
            for (step in 0 until (millis + 49) / 50) {
                looper.idleFor(Duration.ofMillis(50))
                Thread.sleep(25)
            }
            looper.idle()
        }

        /** Powers on a charger described as "name,mac[,uid[,key[,firmware]]]" (activated when a key is given). */
        fun powerOnFromSpec(spec: String): StandInCharger {
            val p = spec.split(",").map { it.trim().ifEmpty { null } }
            return StandInCharger(p[0]!!, p[1]!!, p.getOrNull(2) ?: DEFAULT_UID, p.getOrNull(3), p.getOrNull(4) ?: DEFAULT_FIRMWARE).powerOn()
        }

        private fun characteristic(uuid: UUID) = BluetoothGattCharacteristic(
            uuid,
            BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE,
        ).apply { addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE)) }

        private fun service(uuid: UUID, vararg characteristics: BluetoothGattCharacteristic) =
            BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { characteristics.forEach { addCharacteristic(it) } }

        private fun decryptOrNull(cipher: ByteArray, key: String) = try {
            EncryptionHelper.decryptBytes(cipher, key)
        } catch (e: Exception) {
            null
        }

        private fun sum(bytes: ByteArray, from: Int, to: Int): Byte = (from until to).sumOf { bytes[it].toInt() and 0xFF }.toByte()

        private fun number(bytes: ByteArray, from: Int, to: Int) = (from until to).fold(0L) { n, i -> (n shl 8) or (bytes[i].toLong() and 0xFF) }

        private fun int4(value: Long) = byteArrayOf((value shr 24).toByte(), (value shr 16).toByte(), (value shr 8).toByte(), value.toByte())
    }
}

/*
 * Drives a Bluetooth LE link to a charger on top of the Nordic BleManager. It connects, reads and
 * decrypts a session record, and runs an encrypted password handshake. It then sends encrypted
 * booking commands and collects log packets. After a connection, two main-thread timers fire: one
 * reads the session characteristic and starts the handshake, the other fails authentication if the
 * handshake has not finished in time. Housekeeping notifications carry the handshake reply and
 * status packets, while log notifications fill per-booking maps that a start...Sync call creates
 * and a SYNCED packet closes through LogsSyncCallbacks. Session fields are shared across these
 * callbacks and reset by clearSessionState on disconnect.
 */
package com.selviLix.android.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selviLix.android.ble.callback.BleManagerCallback;
import com.selviLix.android.ble.callback.BoltBleManagerCallbacks;
import com.selviLix.android.ble.callback.LogsSyncCallbacks;
import com.selviLix.android.ble.security.EncryptionHelper;
import com.selviLix.android.repository.BoltEarthRepository;
import com.selviLix.android.utilities.Version;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.callback.FailCallback;
import no.nordicsemi.android.ble.callback.SuccessCallback;
import no.nordicsemi.android.ble.data.Data;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * Acts as its own BoltBleManagerCallbacks: the constructor registers this instance with
 * setGattCallbacks, so connection events arrive at the overrides below and some are forwarded to
 * the BleManagerCallback supplied by the caller.
 */
public class BoltBleManager extends BleManager implements BoltBleManagerCallbacks {

    public enum ChargerPowerState {
        CHARGER_STATUS_UNKNOWN,
        CHARGER_STATUS_ON,
        CHARGER_STATUS_OFF
    }

    /**
     * For isRequiredServiceSupported to accept the device, the charger service must expose the
     * command, housekeeping and read characteristics, and the secondary service the notification
     * characteristic. The log characteristic is looked up but not required.
     */
    private static final UUID chargerServiceUuid = UUID.fromString("4fafc201-1fb5-459e-8fcc-c5c9c331914b");
    private static final UUID commandCharacteristicUuid = UUID.fromString("beb5483e-36e1-4688-b7f5-ea07361b26b8");
    private static final UUID houseKeepingCharacteristicUuid = UUID.fromString("beb5483e-36e1-4688-b7f5-ea07361b26a8");
    private static final UUID readCharacteristicUuid = UUID.fromString("beb5483e-36e1-4688-b7f5-ea07361b12a4");
    private static final UUID chargerLogCharacteristicUuid = UUID.fromString("beb5483e-36e1-4688-b7f5-ea07361b12b4");
    private static final UUID secondaryServiceUuid = UUID.fromString("d804b643-6ce7-4e81-9f8a-ce0f699085eb");
    private static final UUID secondaryCharacteristicUuid = UUID.fromString("d804b644-6ce7-4e81-9f8a-ce0f699085eb");

    /**
     * Compared with the second comma field of the decrypted session record; only STATE_ACTIVATED
     * makes the handshake use the caller's key.
     */
    public static final int STATE_INITIALIZED = 1;
    public static final int STATE_ACTIVATED = 2;

    private final Context appContext;
    private final Handler handler;
    private String chargerFirmwareVersion = "";
    /**
     * Parsed from the session record; zero means not yet read, or cleared after a disconnect.
     */
    private int chargerActivationState = 0;
    private String sessionData = "";
    private String chargerUid = "";
    private int chargerPowerState = 0;
    /**
     * Fixed fallback key in URL-safe, unwrapped Base64. It decrypts every session record, and it
     * is the handshake key when the charger is not activated.
     */
    private final String defaultKey = Base64.encodeToString("AES_KEY_16_BYTES".getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
    /**
     * Set by each connectToDevice call before the adapter checks, so it changes even when the
     * connection attempt is skipped; a null argument selects defaultKey.
     */
    private String activeKey = null;
    /**
     * Sixteen random bytes created per handshake. Once Base64-encoded, it is the key for status
     * packets and for the booking commands, and clearSessionState sets it back to null.
     */
    private byte[] sessionPassword;
    /**
     * Ciphertext last sent in the handshake, kept so the charger's reply can be checked against
     * it.
     */
    private byte[] encryptedHandshake;
    /**
     * Key chosen by parseSessionResponse for the handshake; null when parsing failed.
     */
    private String handshakeKey = null;
    /**
     * authenticating is true from startHandshake until a valid reply arrives, and authenticated is
     * set only by a matching reply; the watchdog in onDeviceConnected reads both.
     */
    private boolean authenticating = false;
    private boolean authenticated = false;
    private boolean housekeepingWritePending = false;
    private boolean awaitingAck = false;
    private boolean pendingFlag = false;
    private int retryCount = 0;
    private int retryLimit = 0;
    private byte lastPacketId = 0;


    /**
     * Used both as the delay of the authentication watchdog and as the lag, in milliseconds, that
     * an in-progress handshake must exceed before it is failed.
     */
    private final int authTimeoutMillis = 30000;
    /**
     * Static, so shared by every instance. It is set on connect, zeroed on disconnect, and
     * compared by the watchdog to detect that its connection has ended or been replaced.
     */
    private static long lastConnectedMillis;
    private final int initialStateCode = STATE_INITIALIZED;
    private final int activatedStateCode = STATE_ACTIVATED;
    private final BleManagerCallback callback;

    private BluetoothGattCharacteristic commandCharacteristic;
    private BluetoothGattCharacteristic houseKeepingCharacteristic;
    private BluetoothGattCharacteristic notificationCharacteristic;
    private BluetoothGattCharacteristic readCharacteristic;
    private BluetoothGattCharacteristic chargerLogCharacteristic;

    public static final String CHARGING_SUMMARY_SYNC_COMPLETE = "charging_summary_sync_complete";
    public static final String CHARGING_EVENT_PACKETS_SYNC_COMPLETE = "charging_event_packets_sync_complete";
    public static final String CHARGING_POWER_PACKETS_SYNC_COMPLETE = "charging_power_packets_sync_complete";
    public static final String CHARGING_DETAIL_SYNC_COMPLETE = "charging_detail_sync_complete";
    public static final String CHARGING_SUMMARY_SYNC_IN_PROGRESS = "charging_summary_sync_in_progress";
    public static final String CHARGING_EVENT_PACKETS_SYNC_IN_PROGRESS = "charging_event_packets_sync_in_progress";
    public static final String CHARGING_POWER_PACKETS_SYNC_IN_PROGRESS = "charging_power_packets_sync_in_progress";
    public static final String CHARGING_DETAIL_SYNC_IN_PROGRESS = "charging_detail_sync_in_progress";
    /**
     * Holds "energy,timestamp" text from the latest -78 packet of the matching type; null after a
     * disconnect.
     */
    private String currentEnergyConsumption;
    private String previousEnergyConsumption;
    /**
     * Id from the most recent E or F log packet; N and C packets are filed under it.
     */
    private String currentBookingId;
    /**
     * Created anew by the matching start...Sync call and null before it. Values are Base64
     * packets: event and detail entries chain several packets with packetBreakDelimiter, while
     * summary and power entries keep only the last packet per key.
     */
    private HashMap<String, String> chargingSummaryMap;
    private HashMap<String, String> chargingEventPacketMap;
    private HashMap<String, String> chargerPowerPacketMap;
    private HashMap<String, String> chargingDetailMap;
    private LogsSyncCallbacks logsSyncCallback;
    /**
     * At most one of these is true at a time, because each start...Sync method refuses to begin
     * while isLogSyncAlreadyInProgress finds one set.
     */
    private boolean summarySyncInProgress = false;
    private boolean eventSyncInProgress = false;
    private boolean powerSyncInProgress = false;
    private boolean detailSyncInProgress = false;
    /**
     * Separator placed between Base64 packets appended to one map entry. Base64 output never
     * contains the angle brackets, so a consumer can split entries on it.
     */
    private final String packetBreakDelimiter = "<pkt-brk>";
    /**
     * Firmware thresholds compared through Version: summary and detail syncs need at least
     * minVersionForSummary, and event and power syncs need at least minVersionForEvents.
     */
    private String minVersionForSummary = "2.0.0";
    private String minVersionForEvents = "5.0.0";

    private BoltEarthRepository boltEarthRepository = new BoltEarthRepository();

    private boolean resetOnDisconnect = true;

    /**
     * The handler is bound to the main looper, so every delayed step and every state change posted
     * through it runs on the main thread, in post order.
     */
    public BoltBleManager(@NonNull final Context context, BleManagerCallback callback) {
        super(context);
        appContext = context;
        handler = new Handler(Looper.getMainLooper());
        setGattCallbacks(this);
        this.callback = callback;
    }


    /**
     * Picks the key for this session, then connects only when the adapter is enabled and on and
     * the manager is currently disconnected. Otherwise it returns without any callback, so callers
     * see failure only as missing connection events.
     */
    public void connectToDevice(String deviceAddress, @Nullable String aesKey) {
        if (aesKey == null) {
            activeKey = defaultKey;
        } else {
            activeKey = aesKey;
        }

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!bluetoothAdapter.isEnabled()) { // check if bluetooth is not enabled, return
            Timber.d("bt_adapter_disabled");
            return;
        }
        int bluetoothAdapterState = bluetoothAdapter.getState();
        if (bluetoothAdapterState != BluetoothAdapter.STATE_ON) { // check if bluetooth is not on, return
            Timber.d("bt_adapter_not_on");
            return;
        }
        Timber.d("attempting to connect with : " + deviceAddress);

        // A call made while connecting or connected is ignored, which keeps one connection per
        // manager.
        if (this.getConnectionState() == BluetoothGatt.STATE_DISCONNECTED) {
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
            // The request retries the connection up to three times, 500 ms apart. Success and
            // failure are only logged here; progress reaches the owner through onDeviceConnecting
            // and onDeviceConnected.
            this.connect(device)
                    .retry(3, 500)
                    .done(new SuccessCallback() {
                        @SuppressLint("MissingPermission")
                        @Override
                        public void onRequestCompleted(@NonNull BluetoothDevice device) {
                            Timber.d("connection_successful with : " + device.getName());

                        }
                    })
                    .fail(new FailCallback() {
                        @SuppressLint("MissingPermission")
                        @Override
                        public void onRequestFailed(@NonNull BluetoothDevice device, int status) {
                            Timber.d("connection_unsuccessful with : " + device.getName() + ", status : " + status);
                        }
                    })
                    .enqueue();
        }
    }

    /**
     * Queues notification disabling on three characteristics ahead of the disconnect, and the
     * BleManager request queue runs them in that order. Notifications on the log characteristic
     * are not disabled here.
     */
    public void disconnectFromDevice(SuccessCallback disconnectSuccessCallback, FailCallback disconnectFailCallback) {
        Timber.d("disconnectFromDevice called");
        disableNotifications(commandCharacteristic).enqueue();
        disableNotifications(houseKeepingCharacteristic).enqueue();
        disableNotifications(notificationCharacteristic).enqueue();
        this.disconnect()
                .done(disconnectSuccessCallback)
                .fail(disconnectFailCallback)
                .enqueue();
    }

    public String getChargerUID() {
        return this.chargerUid;
    }

    public int getChargerActivationState() {
        return this.chargerActivationState;
    }

    /**
     * Each call yields a new GattCallback, which writes the characteristic fields of this outer
     * instance.
     */
    @NonNull
    @Override
    protected BleManagerGattCallback getGattCallback() {
        return new GattCallback();
    }

    @Override
    public void onDeviceConnecting(@NonNull BluetoothDevice device) {
        Timber.d("device_connecting");
        callback.onDeviceConnecting(device);
    }

    /**
     * Records the connect time and starts two main-thread timers: a session read after one second,
     * and an authentication watchdog after authTimeoutMillis.
     */
    @Override
    public void onDeviceConnected(@NonNull BluetoothDevice device) {
        Timber.d("device_connected");
        callback.onDeviceConnected(device);
        lastConnectedMillis = System.currentTimeMillis();
        // Captured so the watchdog can tell whether it still belongs to this connection.
        final long startedMillis = lastConnectedMillis;
        // read session info, then start the handshake
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final BluetoothGattCharacteristic characteristic = readCharacteristic;
                // parseSessionResponse decrypts the read result and sets sessionData to null on
                // any failure, so the handshake starts only when parsing succeeded.
                readCharacteristic(characteristic).with((currentDevice, data) -> {
                    parseSessionResponse(data.getValue());
                    if (sessionData != null) {
                        startHandshake();
                    }
                }).enqueue();
            }
        }, 1000);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If a later connect replaced lastConnectedMillis, or a disconnect zeroed it, this
                // watchdog belongs to an ended connection and does nothing.
                if (lastConnectedMillis != startedMillis) {
                    return;
                }
                // This runs authTimeoutMillis after connect, so lagMillis is about 30000 or more.
                // An in-progress handshake fails only when the lag exceeds that value. A
                // connection with no handshake running and none completed fails outright.
                long lagMillis = System.currentTimeMillis() - lastConnectedMillis;
                if (authenticating) {
                    if (lagMillis > authTimeoutMillis && lastConnectedMillis != 0)
                        failAuthentication("timeout while authentication in progress");
                } else if (!authenticated) {
                    failAuthentication("timeout while authentication not complete flag set as false");
                }

            }
        }, authTimeoutMillis);


    }

    @Override
    public void onDeviceDisconnecting(@NonNull BluetoothDevice device) {
        // The reset is posted to the main handler, so the fields change after this callback
        // returns, not immediately.
        clearSessionState();
        Timber.d("device_disconnecting");
    }

    @Override
    public void onDeviceDisconnected(@NonNull BluetoothDevice device) {
        // Zeroing the shared timestamp disarms any pending watchdog for this connection.
        lastConnectedMillis = 0;
        clearSessionState();
        Timber.d("device_disconnected");
    }

    @Override
    public void onLinkLossOccurred(@NonNull BluetoothDevice device) {

    }

    @Override
    public void onServicesDiscovered(@NonNull BluetoothDevice device, boolean optionalServicesFound) {

    }

    @Override
    public void onDeviceReady(@NonNull BluetoothDevice device) {

    }

    @Override
    public void onBondingRequired(@NonNull BluetoothDevice device) {

    }

    @Override
    public void onBonded(@NonNull BluetoothDevice device) {

    }

    @Override
    public void onBondingFailed(@NonNull BluetoothDevice device) {

    }

    @Override
    public void onError(@NonNull BluetoothDevice device, @NonNull String message, int errorCode) {

    }

    @Override
    public void onDeviceNotSupported(@NonNull BluetoothDevice device) {

    }

    /**
     * Command notifications are only logged; replies that change state arrive on the housekeeping
     * characteristic.
     */
    @Override
    public void onCommandCharacteristicDataReceived(Data data) {
        final byte[] commandResponse = data.getValue();
        if (commandResponse != null) {
            if (commandResponse.length < 1)
                return;
            data.getStringValue(0);
            Timber.d("Command byte received data : " + HexUtils.toSpacedHex(commandResponse));
        }

    }

    /**
     * Dispatches housekeeping notifications by their first byte: 0x05 fails authentication, -38
     * carries the handshake reply, -76 a status packet, -79 a power update and -78 an energy
     * record. Everything after the first byte of -76, -79 and -78 packets is ciphertext under the
     * session password.
     */
    @Override
    public void onHouseKeepingCharacteristicDataReceived(Data data) {
        final byte[] response = data.getValue();
        if (response != null) {
            if (response.length < 1)
                return;
            data.getStringValue(0);
            // A 0x05 byte fails authentication whenever it arrives, not only while a handshake is
            // running.
            if (response[0] == 0x05) {
                failAuthentication("auth fail byte 0x05 received ");
            } else if (response.length > 1 && response[0] == -38 && authenticating) {


                // A -38 reply is handled only while a handshake is running and only when it has a
                // body. The body must match the sent ciphertext in length but differ from it byte
                // for byte. Under the session password it must decrypt to the same plaintext that
                // the sent ciphertext yields under handshakeKey.
                byte[] extractedHandshake = new byte[response.length - 1];
                System.arraycopy(response, 1, extractedHandshake, 0, extractedHandshake.length);
                if (extractedHandshake.length != encryptedHandshake.length) {
                    failAuthentication("length mismatch in handshake");
                    return;
                }
                // A reply identical to what was sent is rejected, so a plain echo cannot pass.
                if (Arrays.equals(extractedHandshake, encryptedHandshake)) {
                    failAuthentication("length equal but content mismatch in handshake");
                    return;
                }
                try {
                    // Decrypt both handshakes and compare their contents
                    byte[] decryptedRemote = EncryptionHelper.decryptBytes(encryptedHandshake, handshakeKey);
                    byte[] decryptedLocal = EncryptionHelper.decryptBytes(extractedHandshake, Base64.encodeToString(this.sessionPassword, Base64.NO_WRAP | Base64.URL_SAFE));

                    // A mismatch here, or an exception in either decryption, fails authentication,
                    // which also disconnects.
                    if (!Arrays.equals(decryptedRemote, decryptedLocal)) {
                        failAuthentication("decrypted array content mismatch");
                        return;
                    }
                    // The flags are flipped on the main thread, the same thread the watchdog reads
                    // them on.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            authenticating = false;
                            authenticated = true;
                            callback.onAuthenticationSuccessful();
                        }
                    });


                } catch (Exception e) {
                    failAuthentication("exception while trying to decrypt handshake byte array");

                }


            } else if (response[0] == -76) {

                // Status packet: after decryption, byte 0 is a packet id to echo back, byte 1 is
                // the power state, and bytes 7 onward are the firmware version text, replacing the
                // value from the session record. Bytes 2 to 6 are not read.
                byte[] encryptedBytes = new byte[response.length - 1];
                System.arraycopy(response, 1, encryptedBytes, 0, encryptedBytes.length);
                byte[] decryptedBytes;
                try {
                    decryptedBytes = EncryptionHelper.decryptBytes(encryptedBytes, Base64.encodeToString(this.sessionPassword, Base64.NO_WRAP | Base64.URL_SAFE));

                    final byte packetId = decryptedBytes[0];
                    this.chargerPowerState = decryptedBytes[1];
                    byte[] firmwareSessionUidBytes = Arrays.copyOfRange(decryptedBytes, 7, decryptedBytes.length);
                    this.chargerFirmwareVersion = new String(firmwareSessionUidBytes);

                    // The acknowledgement is written 500 ms later and the key exchange 1000 ms
                    // later, so the two go out in that order on the main thread.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            byte[] versionResponsePacket = buildRequestPacket(packetId);
                            writeHouseKeeping(versionResponsePacket);
                        }
                    }, 500);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendKeyExchange();
                        }
                    }, 1000);


                } catch (Exception e) {

                }

            } else if (response[0] == -79) {

                // Power update: the state is byte 4 of the decrypted body. A decryption error or a
                // body shorter than five bytes leaves the previous state.
                byte[] encryptedBytes = new byte[response.length - 1];
                System.arraycopy(response, 1, encryptedBytes, 0, encryptedBytes.length);
                byte[] decryptedBytes;
                try {
                    decryptedBytes = EncryptionHelper.decryptBytes(encryptedBytes, Base64.encodeToString(this.sessionPassword, Base64.NO_WRAP | Base64.URL_SAFE));
                    this.chargerPowerState = decryptedBytes[4];
                } catch (Exception e) {

                }

            } else if (response[0] == -75) {
                if (awaitingAck) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                        }
                    }, 500);

                }

            } else if (response[0] == -78) {

                // Energy record: byte 0 selects current (0x01) or previous (0x02), and byte 1 is
                // the length n of the energy text in bytes 2 to n+1. The next four bytes are a
                // timestamp, stored after the text and a comma as a decimal number.
                byte[] encryptedBytes = new byte[response.length - 1];
                System.arraycopy(response, 1, encryptedBytes, 0, encryptedBytes.length);
                byte[] decryptedBytes;
                try {
                    decryptedBytes = EncryptionHelper.decryptBytes(encryptedBytes, Base64.encodeToString(this.sessionPassword, Base64.NO_WRAP | Base64.URL_SAFE));

                    byte charType = decryptedBytes[0];
                    byte byteType = decryptedBytes[1];
                    byte[] energyBytes = new byte[byteType];
                    System.arraycopy(decryptedBytes, 2, energyBytes, 0, byteType);
                    byte[] epochBytes = new byte[4];
                    // For example, with n = 5 the text occupies bytes 2 to 6 and the timestamp
                    // bytes 7 to 10.
                    System.arraycopy(decryptedBytes, byteType + 2, epochBytes, 0, 4);

                    // The four timestamp bytes are rendered as hex and parsed in base 16 into a
                    // long, which holds any four-byte value without going negative.
                    String consumption = new String(energyBytes) + "," + Long.parseLong(HexUtils.toHex(epochBytes), 16);
                    // A type other than 0x01 or 0x02 is decoded but discarded.
                    if (charType == 0x01) {
                        this.currentEnergyConsumption = consumption;
                        Timber.d("current energy consumption: %s", consumption);
                    } else if (charType == 0x02) {
                        this.previousEnergyConsumption = consumption;
                        Timber.d("previous energy consumption: %s", consumption);
                    }

                } catch (Exception e) {

                }

            }
        }
    }

    @Override
    public void onChargerLogCharacteristicDataReceived(Data data) {
        final byte[] response = data.getValue();
        if (response != null) {
            if (response.length < 1)
                return;
            data.getStringValue(0);
            Timber.d("Charging log char received data(" + response.length + "): " + HexUtils.toPrintable(response));

            if (response[0] == 0x49) { //I
                // Byte 1 is the booking id length and the following bytes are taken one per char,
                // so a packet starting 0x49 0x03 'A' 'B' 'C' gives the key "ABC". The whole
                // packet, header included, is stored as Base64 and replaces any earlier summary
                // for that id.
                char[] bookingId = new char[response[1]];

                String summaryBookingId = "";
                for (int x = 0; x < bookingId.length; x++) {
                    bookingId[x] = (char) response[x + 2];
                    summaryBookingId += bookingId[x];
                }
                String summaryPacketEncoded = Base64.encodeToString(response, Base64.NO_WRAP | Base64.URL_SAFE);
                this.chargingSummaryMap.put(summaryBookingId, summaryPacketEncoded);
                Timber.d("ChargingLogs 'I' packet: \nBooking ID Being Synced: %s\n Corresponding data bytes: \n%s", currentBookingId, HexUtils.toSpacedHex(response));

            } else if (response[0] == 0x45) { //E
                // An E packet opens an event record and sets currentBookingId, which later N
                // packets rely on. It appends to any entry already held for that id.
                char[] bookingId = new char[response[1]];

                currentBookingId = "";
                for (int x = 0; x < bookingId.length; x++) {
                    bookingId[x] = (char) response[x + 2];
                    currentBookingId += bookingId[x];
                }
                String eventPacketEncoded = Base64.encodeToString(response, Base64.NO_WRAP | Base64.URL_SAFE);
                if (this.chargingEventPacketMap.containsKey(currentBookingId)) {
                    String existingValue = this.chargingEventPacketMap.get(currentBookingId);
                    String newValue = existingValue + packetBreakDelimiter + eventPacketEncoded;
                    this.chargingEventPacketMap.put(currentBookingId, newValue);
                } else {
                    this.chargingEventPacketMap.put(currentBookingId, eventPacketEncoded);
                }
                Timber.d("ChargingLogs 'E' packet: \nBooking ID Being Synced: %s\n Corresponding data bytes: \n%s", currentBookingId, HexUtils.toSpacedHex(response));

            } else if (response[0] == 0x4E) { //N
                // N packets carry no id of their own. They are appended under currentBookingId and
                // dropped when the event map has no entry for it, e.g. before any E packet in this
                // sync.
                if (this.chargingEventPacketMap.get(currentBookingId) == null)
                    return;
                String eventPacketEncoded = Base64.encodeToString(response, Base64.NO_WRAP | Base64.URL_SAFE);
                if (this.chargingEventPacketMap.containsKey(currentBookingId)) {
                    String existingValue = this.chargingEventPacketMap.get(currentBookingId);
                    String newValue = existingValue + packetBreakDelimiter + eventPacketEncoded;
                    this.chargingEventPacketMap.put(currentBookingId, newValue);
                } else {
                    this.chargingEventPacketMap.put(currentBookingId, eventPacketEncoded);
                }
                Timber.d("ChargingLogs 'N' packet: \nBooking ID Being Synced: %s\n Corresponding data bytes: \n%s", currentBookingId, HexUtils.toSpacedHex(response));
            } else if (response[0] == 0x43) { //C
                // C packets follow the same rule against the detail map, so they attach to the
                // record opened by an F packet.
                if (this.chargingDetailMap.get(currentBookingId) == null)
                    return;
                String eventPacketEncoded = Base64.encodeToString(response, Base64.NO_WRAP | Base64.URL_SAFE);
                if (this.chargingDetailMap.containsKey(currentBookingId)) {
                    String existingValue = this.chargingDetailMap.get(currentBookingId);
                    String newValue = existingValue + packetBreakDelimiter + eventPacketEncoded;
                    this.chargingDetailMap.put(currentBookingId, newValue);
                } else {
                    this.chargingDetailMap.put(currentBookingId, eventPacketEncoded);
                }
                Timber.d("ChargingLogs 'C' packet: \nBooking ID Being Synced: %s\n Corresponding data bytes: \n%s", currentBookingId, HexUtils.toSpacedHex(response));
            } else if (response[0] == 0x50) { //P
                // Power packets are keyed by charger uid. A uid accepted by isValidChargerUid
                // loses its first three characters, e.g. 000L2ABCD1234 becomes L2ABCD1234, and any
                // other uid is used whole. Each P packet replaces the previous one.
                String uid = getChargerUID();
                if (isValidChargerUid(uid)) {
                    uid = uid.substring(3);
                }
                String powerPacketEncoded = Base64.encodeToString(response, Base64.NO_WRAP | Base64.URL_SAFE);
                this.chargerPowerPacketMap.put(uid, powerPacketEncoded);
                Timber.d("ChargingLogs 'P' packet: \nBooking ID Being Synced: %s\n Corresponding data bytes: \n%s", currentBookingId, HexUtils.toSpacedHex(response));

            } else if (response[0] == 0x46) { //F
                // An F packet opens a detail record and sets currentBookingId, just as E does for
                // events.
                char[] bookingId = new char[response[1]];

                currentBookingId = "";
                for (int x = 0; x < bookingId.length; x++) {
                    bookingId[x] = (char) response[x + 2];
                    currentBookingId += bookingId[x];
                }
                String detailPacketEncoded = Base64.encodeToString(response, Base64.NO_WRAP | Base64.URL_SAFE);
                if (this.chargingDetailMap.containsKey(currentBookingId)) {
                    String existingValue = this.chargingDetailMap.get(currentBookingId);
                    String newValue = existingValue + packetBreakDelimiter + detailPacketEncoded;
                    this.chargingDetailMap.put(currentBookingId, newValue);
                } else {
                    this.chargingDetailMap.put(currentBookingId, detailPacketEncoded);
                }
                Timber.d("ChargingLogs 'F' packet: \nBooking ID Being Synced: %s\n Corresponding data bytes: \n%s", currentBookingId, HexUtils.toSpacedHex(response));
            } else if (response[0] == 0x53) {
                // "SYNCED" marks the end of a log sync
                if (response[1] == 0x59 && response[2] == 0x4E && response[3] == 0x43 && response[4] == 0x45 && response[5] == 0x44) {
                    // The marker must spell SYNCED in bytes 0 to 5. A summary sync reports and
                    // returns. Otherwise the detail, event and power flags are each checked and
                    // cleared, and success is reported through the callback saved at start.
                    if (this.summarySyncInProgress) {
                        this.summarySyncInProgress = false;
                        this.logsSyncCallback.onSummarySyncComplete(true, CHARGING_SUMMARY_SYNC_COMPLETE);
                        return;
                    } else if (this.detailSyncInProgress) {
                        this.detailSyncInProgress = false;
                        this.logsSyncCallback.onDetailSyncComplete(true, CHARGING_DETAIL_SYNC_COMPLETE);
                    }
                    if (this.eventSyncInProgress) {
                        this.eventSyncInProgress = false;
                        this.logsSyncCallback.onEventSyncComplete(true, CHARGING_EVENT_PACKETS_SYNC_COMPLETE);
                    }
                    if (this.powerSyncInProgress) {
                        this.powerSyncInProgress = false;
                        this.logsSyncCallback.onPowerSyncComplete(true, CHARGING_POWER_PACKETS_SYNC_COMPLETE);
                    }
                }
            }
        }
    }

    public String getCurrentBookingEnergyConsumptionString() {
        return this.currentEnergyConsumption;
    }

    public String getPreviousBookingEnergyConsumptionString() {
        return this.previousEnergyConsumption;
    }

    /**
     * Returns the map held by this manager itself. It is null until startChargingSummarySync has
     * run, and the next such call replaces it.
     */
    public HashMap<String, String> getChargingSummaryHashMap() {
        return this.chargingSummaryMap;
    }

    public HashMap<String, String> getChargingEventPacketHashMap() {
        return this.chargingEventPacketMap;
    }

    /**
     * Keyed by charger uid rather than booking id, as filled by P packets.
     */
    public HashMap<String, String> getChargerPowerPacketHashMap() {
        return this.chargerPowerPacketMap;
    }

    public HashMap<String, String> getChargingDetailHashMap() {
        return this.chargingDetailMap;
    }

    /**
     * Raw byte from the latest status or power packet; zero after a disconnect.
     */
    public int getChargerPowerState() {
        return this.chargerPowerState;
    }

    /**
     * Set from the session record, then overwritten by each status packet. It is empty after a
     * disconnect, which makes every log sync start return early.
     */
    public String getChargerFirmwareVersion() {
        return this.chargerFirmwareVersion;
    }


    /**
     * Binds characteristics when services are discovered and sets up notifications once the device
     * is accepted; the BleManager calls isRequiredServiceSupported before initialize.
     */
    private class GattCallback extends BleManagerGattCallback {

        /**
         * Routes command, housekeeping and log notifications to this manager's handlers, then
         * queues an MTU request of 512 before enabling notifications. If the charger accepts, each
         * notification can carry up to 509 bytes of payload.
         */
        @Override
        protected void initialize() {
            super.initialize();
            setNotificationCallback(commandCharacteristic).with((device, data) -> onCommandCharacteristicDataReceived(data));
            setNotificationCallback(houseKeepingCharacteristic).with((device, data) -> onHouseKeepingCharacteristicDataReceived(data));
            setNotificationCallback(chargerLogCharacteristic).with((device, data) -> onChargerLogCharacteristicDataReceived(data));
            // set max transfer unit request
            requestMtu(512).enqueue();
            enableNotifications(commandCharacteristic).enqueue();
            enableNotifications(houseKeepingCharacteristic).enqueue();
            enableNotifications(notificationCharacteristic).enqueue();
            enableNotifications(chargerLogCharacteristic).enqueue();
        }

        /**
         * Looks up the characteristics by UUID and accepts the device only if the command,
         * housekeeping, read and notification characteristics were all found; the log
         * characteristic may be null.
         */
        @Override
        public boolean isRequiredServiceSupported(@NonNull final BluetoothGatt gatt) {
            final BluetoothGattService chargerService = gatt.getService(chargerServiceUuid);
            if (chargerService != null) {

                commandCharacteristic = chargerService.getCharacteristic(commandCharacteristicUuid);
                houseKeepingCharacteristic = chargerService.getCharacteristic(houseKeepingCharacteristicUuid);
                readCharacteristic = chargerService.getCharacteristic(readCharacteristicUuid);
                chargerLogCharacteristic = chargerService.getCharacteristic(chargerLogCharacteristicUuid);
            }
            final BluetoothGattService secondaryService = gatt.getService(secondaryServiceUuid);
            if (secondaryService != null) {
                notificationCharacteristic = secondaryService.getCharacteristic(secondaryCharacteristicUuid);
            }
            return commandCharacteristic != null && houseKeepingCharacteristic != null && notificationCharacteristic != null && readCharacteristic != null;
        }

        /**
         * Only the command characteristic is cleared here; the others keep their last values until
         * the next discovery overwrites them.
         */
        @Override
        protected void onDeviceDisconnected() {
            commandCharacteristic = null;
            resetOnDisconnect = true;
        }

        @Override
        protected void onServicesInvalidated() {
            commandCharacteristic = null;
        }
    }

    /**
     * Writes through the request queue and clears housekeepingWritePending whether the write
     * succeeds or fails.
     */
    private void writeHouseKeeping(byte[] data) {
        writeCharacteristic(houseKeepingCharacteristic, data).done(new SuccessCallback() {
            @Override
            public void onRequestCompleted(@NonNull BluetoothDevice device) {
                Timber.d("house_keeping_write_successful");
                if (housekeepingWritePending) {
                    housekeepingWritePending = false;
                }
            }
        }).fail(new FailCallback() {
            @Override
            public void onRequestFailed(@NonNull BluetoothDevice device, int status) {
                Timber.d("house_keeping_write_fail with status : " + status);
                if (housekeepingWritePending) {
                    housekeepingWritePending = false;
                }
            }
        }).enqueue();
    }

    /**
     * Decrypts the session read with defaultKey regardless of activeKey and splits it on commas
     * into firmware version, activation state and uid. For example, "2.0.0,2,000L2ABCD1234" gives
     * activation state 2, so the handshake uses activeKey; any other state selects defaultKey.
     */
    private void parseSessionResponse(byte[] response) {
        byte[] decryptedBytes;
        try {

            decryptedBytes = EncryptionHelper.decryptBytes(response, defaultKey);
            sessionData = new String(decryptedBytes);
            String[] responseArray = sessionData.split(",");
            this.chargerFirmwareVersion = responseArray[0];
            this.chargerActivationState = Integer.parseInt(responseArray[1]);
            this.chargerUid = responseArray[2];
            if (this.chargerActivationState == this.activatedStateCode) {
                this.handshakeKey = this.activeKey;
            } else {
                this.handshakeKey = this.defaultKey;
            }
        } catch (Exception e) {
            sessionData = null;
            handshakeKey = null;
            failAuthentication("exception while parsing session info");
        }
    }

    /**
     * Two-byte acknowledgement of a status packet: -93 followed by the packet id taken from byte 0
     * of that packet.
     */
    private byte[] buildRequestPacket(byte packetId) {
        byte[] packet = new byte[2];
        packet[0] = -93;
        packet[1] = packetId;

        return packet;
    }

    /**
     * Results are only logged, so callers of the command senders get no success or failure signal.
     */
    private void writeCommand(byte[] data) {
        writeCharacteristic(commandCharacteristic, data).done(new SuccessCallback() {
            @Override
            public void onRequestCompleted(@NonNull BluetoothDevice device) {
                Timber.d("command write successful");
            }
        }).fail(new FailCallback() {
            @Override
            public void onRequestFailed(@NonNull BluetoothDevice device, int status) {
                Timber.d("command write fail");
            }
        }).enqueue();
    }

    /**
     * Sends a one-byte sync request; the charger's answer arrives as notifications handled by
     * onChargerLogCharacteristicDataReceived.
     */
    private void writeChargerLogCommand(byte[] data) {
        writeCharacteristic(chargerLogCharacteristic, data).done(new SuccessCallback() {
            @Override
            public void onRequestCompleted(@NonNull BluetoothDevice device) {
                Timber.d("charger_log_write_successful");
            }
        }).fail(new FailCallback() {
            @Override
            public void onRequestFailed(@NonNull BluetoothDevice device, int status) {
                Timber.d("charger_log_write_fail");
            }
        }).enqueue();
    }

    /**
     * find() with a trailing $ matches the pattern anywhere as long as it ends the string, so text
     * before 000L is allowed. For example, both 000L2ABCD1234 and X000L3ABC-1234 pass.
     */
    private boolean isValidChargerUid(String uid) {
        Pattern pattern = Pattern.compile("000L[1-3][a-zA-Z0-9\\-]{8}$");
        Matcher matcher = pattern.matcher(uid);
        return matcher.find();
    }

    /**
     * Queues a write of the array -94, 0x01, then sets its second byte to 0x02 and writes the same
     * array again one second later.
     */
    private void sendKeyExchange() {
        final byte[] keyExchange = new byte[2];
        keyExchange[0] = -94;
        keyExchange[1] = (byte) 0x01;

        writeCommand(keyExchange);


        keyExchange[1] = (byte) 0x02;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                writeCommand(keyExchange);
            }
        }, 1000);

    }

    /**
     * Marks authentication as running, creates a fresh session password, and writes the frame -38
     * plus ciphertext to housekeeping. onHouseKeepingCharacteristicDataReceived checks the reply
     * against the ciphertext kept in encryptedHandshake.
     */
    private void startHandshake() {
        authenticating = true;
        this.sessionPassword = generateSessionPassword();
        byte[] plainHandshake = buildHandshakePayload(this.sessionPassword);
        Timber.d("generating password handshake bytes");
        byte[] encryptedHandshake;
        try {
            // Encrypt content
            encryptedHandshake = EncryptionHelper.encryptBytes(plainHandshake, this.handshakeKey);
            Timber.d("encrypted handshake bytes : " + HexUtils.toSpacedHex(encryptedHandshake));
            // Kept for the reply check; the next handshake overwrites it.
            this.encryptedHandshake = encryptedHandshake;
            // Write to characteristic
            byte[] packet = new byte[encryptedHandshake.length + 1];
            // The charger's reply must carry this same -38 tag to reach the handshake check.
            packet[0] = -38;
            System.arraycopy(encryptedHandshake, 0, packet, 1, encryptedHandshake.length);
            writeHouseKeeping(packet);

            // Decrypts the ciphertext again only to log its length. An exception here or during
            // encryption fails authentication.
            byte[] decryptedHandshake = EncryptionHelper.decryptBytes(this.encryptedHandshake, this.handshakeKey);
            Timber.d("decrypted handshake bytes length : " + decryptedHandshake.length);

        } catch (Exception e) {
            failAuthentication("exception while decrypting handshake byte");
        }
    }

    /**
     * SecureRandom fills 16 bytes, so each handshake uses a new password.
     */
    private byte[] generateSessionPassword() {
        SecureRandom sr = new SecureRandom();
        byte[] sessionPassword = new byte[16];
        sr.nextBytes(sessionPassword);
        return sessionPassword;
    }

    /**
     * Notifies the owner first, then queues a disconnect whose outcome reaches the owner through
     * the shared disconnect callbacks below.
     */
    private void failAuthentication(String debugReason) {
        Timber.d("disconnectFromDevice: authentication failed due to " + debugReason);
        callback.onAuthenticationFailed();
        disconnectFromDevice(disconnectSuccessCallback, disconnectFailCallback);
    }

    /**
     * Lays out password bytes, then timestamp bytes, then a one-byte checksum. It reads
     * this.sessionPassword, which startHandshake sets just before calling it.
     */
    private byte[] buildHandshakePayload(byte[] sessionPassword) {

        byte[] timeStamp = HexUtils.timestampToBytes(System.currentTimeMillis());
        // The checksum is the sum of all password and timestamp bytes taken as unsigned, truncated
        // to its low 8 bits. For example, byte sums of 1000 and 300 give 1300, and 1300 & 0xFF =
        // 20.
        int sum = 0;
        for (byte b : this.sessionPassword) {
            sum += (b & 0xFF);
        }
        for (byte b : timeStamp) {
            sum += (b & 0xFF);
        }
        byte chkSum = (byte) (sum & 0xFF);
        // With 16 password bytes the payload length is 17 plus the timestamp length, and the
        // checksum is the last byte.
        byte[] payload = new byte[this.sessionPassword.length + timeStamp.length + 1];
        System.arraycopy(this.sessionPassword, 0, payload, 0, this.sessionPassword.length);
        System.arraycopy(timeStamp, 0, payload, this.sessionPassword.length, timeStamp.length);
        payload[payload.length - 1] = chkSum;

        return payload;
    }

    /**
     * Shared by every disconnect, including the one failAuthentication starts; the boolean tells
     * the owner whether the disconnect request succeeded.
     */
    private final SuccessCallback disconnectSuccessCallback = new SuccessCallback() {
        @Override
        public void onRequestCompleted(@NonNull BluetoothDevice device) {
            Timber.d("disconnect_successful");
            callback.onDeviceDisconnected(device, true);
        }
    };

    private final FailCallback disconnectFailCallback = new FailCallback() {
        @Override
        public void onRequestFailed(@NonNull BluetoothDevice device, int status) {
            Timber.d("disconnect_fail");
            callback.onDeviceDisconnected(device, false);
        }
    };

    /**
     * Resets handshake, energy and sync state on the main thread. activeKey, handshakeKey,
     * encryptedHandshake, chargerUid, currentBookingId and the log maps are left as they are, so
     * the map getters still return the last sync's data after a disconnect.
     */
    private void clearSessionState() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                authenticating = false;
                authenticated = false;
                awaitingAck = false;
                pendingFlag = false;
                housekeepingWritePending = false;
                sessionPassword = null;
                currentEnergyConsumption = null;
                previousEnergyConsumption = null;
                chargerPowerState = 0;
                chargerActivationState = 0;
                chargerFirmwareVersion = "";
                sessionData = "";
                summarySyncInProgress = false;
                eventSyncInProgress = false;
                powerSyncInProgress = false;
                detailSyncInProgress = false;
                Timber.d("clearing session related variables");
            }
        });
    }

    /**
     * Checks summary, event, power and detail, in that order. It reports only the first busy sync
     * to the given callback, with success false, and does not store that callback.
     */
    public boolean isLogSyncAlreadyInProgress(LogsSyncCallbacks callback) {
        if (this.summarySyncInProgress) {
            callback.onSummarySyncComplete(false, CHARGING_SUMMARY_SYNC_IN_PROGRESS);
            return true;
        }
        if (this.eventSyncInProgress) {
            callback.onEventSyncComplete(false, CHARGING_EVENT_PACKETS_SYNC_IN_PROGRESS);
            return true;
        }
        if (this.powerSyncInProgress) {
            callback.onPowerSyncComplete(false, CHARGING_POWER_PACKETS_SYNC_IN_PROGRESS);
            return true;
        }
        if (this.detailSyncInProgress) {
            callback.onDetailSyncComplete(false, CHARGING_DETAIL_SYNC_IN_PROGRESS);
            return true;
        }
        return false;
    }

    /**
     * Returns silently, with no callback, when the firmware version is unknown or older than
     * minVersionForSummary. Otherwise, unless another sync is running, it saves the callback,
     * installs an empty summary map and requests a summary dump with the one-byte command -90.
     */
    public void startChargingSummarySync(LogsSyncCallbacks callback) {
        if (this.chargerFirmwareVersion == null || this.chargerFirmwareVersion.isEmpty())
            return;
        Version fwVersion = new Version(this.chargerFirmwareVersion);
        Version minVersion = new Version(this.minVersionForSummary);
        if (fwVersion.compareTo(minVersion) < 0)
            return;
        if (this.isLogSyncAlreadyInProgress(callback))
            return;
        this.logsSyncCallback = callback;
        this.summarySyncInProgress = true;
        this.chargingSummaryMap = new HashMap<>();

        byte[] value = new byte[1];
        value[0] = -90;
        this.writeChargerLogCommand(value);
    }

    /**
     * Same gate as the summary sync but against minVersionForEvents. It starts an event dump with
     * -89, whose E and N packets fill the event map.
     */
    public void startChargingEventPacketSync(LogsSyncCallbacks callback) {
        if (this.chargerFirmwareVersion == null || this.chargerFirmwareVersion.isEmpty())
            return;
        Version fwVersion = new Version(this.chargerFirmwareVersion);
        Version minVersion = new Version(this.minVersionForEvents);
        if (fwVersion.compareTo(minVersion) < 0)
            return;

        if (this.isLogSyncAlreadyInProgress(callback))
            return;
        this.logsSyncCallback = callback;
        this.eventSyncInProgress = true;
        this.chargingEventPacketMap = new HashMap<>();
        byte[] value = new byte[1];
        value[0] = -89;
        this.writeChargerLogCommand(value);
    }

    /**
     * Also gated on minVersionForEvents; 0xA8 requests power packets, which are keyed by charger
     * uid.
     */
    public void startChargingPowerPacketSync(LogsSyncCallbacks callback) {
        if (this.chargerFirmwareVersion == null || this.chargerFirmwareVersion.isEmpty())
            return;
        Version fwVersion = new Version(this.chargerFirmwareVersion);
        Version minVersion = new Version(this.minVersionForEvents);
        if (fwVersion.compareTo(minVersion) < 0)
            return;

        if (this.isLogSyncAlreadyInProgress(callback))
            return;
        this.logsSyncCallback = callback;
        this.powerSyncInProgress = true;
        this.chargerPowerPacketMap = new HashMap<>();
        byte[] value = new byte[1];
        value[0] = (byte) 0xA8;
        this.writeChargerLogCommand(value);
    }

    /**
     * Gated on minVersionForSummary; -91 requests detail records, whose F and C packets fill the
     * detail map.
     */
    public void startChargingDetailSync(LogsSyncCallbacks callback) {
        if (this.chargerFirmwareVersion == null || this.chargerFirmwareVersion.isEmpty())
            return;

        Version fwVersion = new Version(this.chargerFirmwareVersion);
        Version minVersion = new Version(this.minVersionForSummary);
        if (fwVersion.compareTo(minVersion) < 0)
            return;

        if (this.isLogSyncAlreadyInProgress(callback))
            return;
        this.logsSyncCallback = callback;
        this.detailSyncInProgress = true;
        this.chargingDetailMap = new HashMap<>();
        byte[] value = new byte[1];
        value[0] = -91;
        this.writeChargerLogCommand(value);
    }

    /**
     * Builds the plaintext [id length][id bytes][0x01][0x01][4-byte seconds] and encrypts it with
     * the session password. It then writes [-95][ciphertext length][ciphertext] to the command
     * characteristic. It needs a session password from startHandshake; any exception leaves the
     * command unsent and unreported.
     */
    public void turnChargerOn(String bookingId, int seconds) {
        Timber.d("Turning Charger on for " + seconds + " seconds ");
        byte[] uidStringBytes = bookingId.getBytes();
        // The plaintext is n + 7 bytes for an n-byte id. For example, id "B123" gives 11 bytes:
        // command byte at index 5, flag at index 6 and seconds at indexes 7 to 10.
        byte[] output = new byte[1 + uidStringBytes.length + 1 + 1 + 4];

        output[0] = (byte) uidStringBytes.length;
        System.arraycopy(uidStringBytes, 0, output, 1, uidStringBytes.length);
        output[uidStringBytes.length + 1] = 0x01;//on charger
        output[uidStringBytes.length + 2] = 0x01;


        // Seconds become eight hex digits, e.g. 3600 gives 00000e10, and fromHex turns them into
        // the four count bytes copied after the flag.
        byte[] energyStrHexBytes = HexUtils
                .fromHex(StringUtils.leftPad(Long.toHexString(seconds), 8, '0'));
        System.arraycopy(energyStrHexBytes, 0, output,
                uidStringBytes.length + 1 + 1
                        + 1, 4);

        try {
            byte[] encryptedOutput = EncryptionHelper.encryptBytes(output, Base64.encodeToString(this.sessionPassword, Base64.NO_WRAP | Base64.URL_SAFE));
            // The ciphertext length is framed in a single byte after the -95 tag.
            byte[] finalOutput = new byte[encryptedOutput.length + 2];
            finalOutput[0] = -95;
            finalOutput[1] = (byte) encryptedOutput.length;
            System.arraycopy(encryptedOutput, 0, finalOutput, 2, encryptedOutput.length);
            writeCommand(finalOutput);
            Timber.d("String sent : %s", HexUtils.toSpacedHex(finalOutput));
            Timber.d("Encrypted string : %s", HexUtils.toSpacedHex(encryptedOutput));

        } catch (Exception e) {
        }
    }

    /**
     * Same frame as turnChargerOn, with command 0x02, flag 0x00 and a zero count.
     */
    public void turnChargerOff(String bookingId) {
        Timber.d("Turning Charger off");
        byte[] uidStringBytes = bookingId.getBytes();
        byte[] output = new byte[1 + uidStringBytes.length + 1 + 1 + 4];
        output[0] = (byte) uidStringBytes.length;
        System.arraycopy(uidStringBytes, 0, output, 1, uidStringBytes.length);
        output[uidStringBytes.length + 1] = 0x02;//off charger
        output[uidStringBytes.length + 2] = 0x00;

        byte[] energyStrHexBytes = HexUtils
                .fromHex(StringUtils.leftPad(Long.toHexString(0), 8, '0'));
        System.arraycopy(energyStrHexBytes, 0, output,
                uidStringBytes.length + 1 + 1
                        + 1, 4);

        try {
            byte[] encryptedOutput = EncryptionHelper.encryptBytes(output, Base64.encodeToString(this.sessionPassword, Base64.NO_WRAP | Base64.URL_SAFE));
            byte[] finalOutput = new byte[encryptedOutput.length + 2];
            finalOutput[0] = -95;
            finalOutput[1] = (byte) encryptedOutput.length;
            System.arraycopy(encryptedOutput, 0, finalOutput, 2, encryptedOutput.length);
            writeCommand(finalOutput);
            Timber.d("String sent : %s", HexUtils.toSpacedHex(finalOutput));
            Timber.d("Encrypted string : %s", HexUtils.toSpacedHex(encryptedOutput));

        } catch (Exception e) {
        }
    }

    /**
     * Same encrypted frame with command 0x05 and a zero flag and count.
     */
    public void sendEndBookingCommandToCharger(String bookingId) {
        Timber.d("Sending end booking command");
        byte[] uidStringBytes = bookingId.getBytes();
        byte[] output = new byte[1 + uidStringBytes.length + 1 + 1 + 4];
        output[0] = (byte) uidStringBytes.length;
        System.arraycopy(uidStringBytes, 0, output, 1, uidStringBytes.length);
        output[uidStringBytes.length + 1] = 0x05;//end booking command
        output[uidStringBytes.length + 2] = 0x00;
        byte[] energyStrHexBytes = HexUtils
                .fromHex(StringUtils.leftPad(Long.toHexString(0), 8, '0'));
        System.arraycopy(energyStrHexBytes, 0, output, uidStringBytes.length + 1 + 1 + 1, 4);
        try {
            byte[] encryptedOutput = EncryptionHelper.encryptBytes(output, Base64.encodeToString(this.sessionPassword, Base64.NO_WRAP | Base64.URL_SAFE));
            byte[] finalOutput = new byte[encryptedOutput.length + 2];
            finalOutput[0] = -95;
            finalOutput[1] = (byte) encryptedOutput.length;
            System.arraycopy(encryptedOutput, 0, finalOutput, 2, encryptedOutput.length);
            writeCommand(finalOutput);
            Timber.d("String sent : %s", HexUtils.toSpacedHex(finalOutput));
            Timber.d("Encrypted string : %s", HexUtils.toSpacedHex(encryptedOutput));
        } catch (Exception e) {
        }
    }

    /**
     * Sends the booking id in the same encrypted frame with command 0x04. It does not change
     * currentBookingId, which only E and F log packets set.
     */
    public void setCurrentBookingId(String bookingId) {
        byte[] uidStringBytes = bookingId.getBytes();
        byte[] output = new byte[1 + uidStringBytes.length + 1 + 1 + 4];
        output[0] = (byte) uidStringBytes.length;
        System.arraycopy(uidStringBytes, 0, output, 1, uidStringBytes.length);
        output[uidStringBytes.length + 1] = 0x04;//set booking id command
        output[uidStringBytes.length + 2] = 0x00;

        byte[] energyStrHexBytes = HexUtils
                .fromHex(StringUtils.leftPad(Long.toHexString(0), 8, '0'));
        System.arraycopy(energyStrHexBytes, 0, output, uidStringBytes.length + 1 + 1 + 1, 4);

        try {
            byte[] encryptedOutput = EncryptionHelper.encryptBytes(output, Base64.encodeToString(this.sessionPassword, Base64.NO_WRAP | Base64.URL_SAFE));
            byte[] finalOutput = new byte[encryptedOutput.length + 2];
            finalOutput[0] = -95;
            finalOutput[1] = (byte) encryptedOutput.length;
            System.arraycopy(encryptedOutput, 0, finalOutput, 2, encryptedOutput.length);
            writeCommand(finalOutput);
            Timber.d("String sent : %s", HexUtils.toSpacedHex(finalOutput));
            Timber.d("Encrypted string : %s", HexUtils.toSpacedHex(encryptedOutput));

        } catch (Exception e) {
        }

    }

    /**
     * Sends -62 followed by the two values without encryption, unlike the booking commands.
     * byteValue keeps the low 8 bits, so 300 is sent as 44; a null argument throws inside the try
     * and nothing is written.
     */
    public void setAutoCutOffPowerTimeValue(Integer autoCutOffValue, Integer autoCutOffTime) {
        try {
            byte[] packetToSend = new byte[3];
            packetToSend[0] = -62;
            packetToSend[1] = autoCutOffValue.byteValue(); // cut off power
            packetToSend[2] = autoCutOffTime.byteValue(); // power outage

            writeCommand(packetToSend);

            Timber.d("auto cutoff and power outage string sent : %s", HexUtils.toSpacedHex(packetToSend));

        } catch (Exception e) {
        }
    }

    /**
     * Same as above with tag -63 and a single value; for example, 256 is sent as 0.
     */
    public void setAutoCutOffPowerTimeNoCharging(Integer autoCutOffTime) {
        try {
            byte[] packetToSend = new byte[2];
            packetToSend[0] = -63;
            packetToSend[1] = autoCutOffTime.byteValue();

            writeCommand(packetToSend);

            Timber.d("auto cutoff for no charging string sent : %s", HexUtils.toSpacedHex(packetToSend));

        } catch (Exception e) {
        }
    }
}

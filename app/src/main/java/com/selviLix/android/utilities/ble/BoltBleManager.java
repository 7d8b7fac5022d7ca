/*
 * Drives one BLE charger connection through the Nordic library. On connect it reads the encrypted
 * device-info characteristic, runs a session-key handshake on the housekeeping characteristic, and
 * then uses that session key to encrypt booking commands, activation and status traffic.
 * Notifications from the characteristics come back through GattCallback into the on...DataReceived
 * methods of this same object. Those methods parse opcode-tagged packets and update shared fields
 * such as firmwareVersion, chargerPowerState and the booking energy strings. Firmware upload and
 * charging-log sync are request and reply exchanges driven by those handlers, with delayed steps
 * posted on a main-thread Handler. clearSession resets session state on disconnect, so encrypted
 * commands after a reconnect need a fresh handshake first.
 */
package com.selviLix.android.utilities.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selviLix.android.ble.callback.ActivationStatusListener;
import com.selviLix.android.ble.callback.BoltBleManagerCallbacks;
import com.selviLix.android.ble.callback.OtaStatusListener;
import com.selviLix.android.ble.security.EncryptionHelper;
import com.selviLix.android.utilities.Version;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

import no.nordicsemi.android.ble.LegacyBleManager;
import no.nordicsemi.android.ble.callback.FailCallback;
import no.nordicsemi.android.ble.callback.SuccessCallback;
import no.nordicsemi.android.ble.data.Data;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * Class representing Bolt device APIs
 */
public class BoltBleManager extends LegacyBleManager<BoltBleManagerCallbacks> implements BoltBleManagerCallbacks {
    public static final int STATE_INITIALIZED = 1;
    public static final int STATE_ACTIVATED = 2;
    private Context context;
    /**
     * Main-looper handler: every delayed step, and the reset in clearSession, runs on the UI
     * thread in post order.
     */
    private Handler handler;
    /**
     * Filled first from the device-info text and later from the 0xB4 reply. Empty means unknown,
     * and the charging-log syncs refuse to start until it reads 2.0.0 or higher.
     */
    private String firmwareVersion = "";
    /**
     * Activation state from the device-info text. The value 2 (activatedState) makes the handshake
     * use the caller's AES key; any other value uses the default key.
     */
    private int chargerActivationState = 0;
    private String decryptedPayload = "";
    private String chargerUID = "";
    /**
     * The value 1 means the charger output is on, as reported in 0xB4 and 0xB1 replies; startOTA
     * refuses to run while it is 1.
     */
    private int chargerPowerState = 0;
    /**
     * Sixteen random bytes made per handshake. Base64-encoded, they are the AES key for every
     * encrypted packet after the handshake. clearSession sets this to null.
     */
    private byte[] sessionKey;
    /**
     * The encrypted handshake exactly as sent, kept so the 0xDA reply can be checked against it.
     */
    private byte[] encryptedHandshake;
    /**
     * Base64 form of a fixed built-in key. It decrypts the UID characteristic, is the handshake
     * key for chargers not yet activated, and is what connectToDevice falls back to when no key is
     * passed.
     */
    private String defaultAesKey = Base64.encodeToString("YOUR_16_BYTE_KEY".getBytes(), Base64.NO_WRAP);
    /**
     * Key given to connectToDevice; the handshake uses it only once device info says the charger
     * is activated.
     */
    private String aesKey = null;
    /**
     * Key the handshake is encrypted with, chosen in parseDeviceInfo from aesKey or defaultAesKey.
     */
    private String activeKey = null;
    /**
     * handshakeInProgress is true from performHandshake until a valid 0xDA reply, and
     * authenticated becomes true only at that point. The timeout check in onDeviceConnected reads
     * both.
     */
    private boolean handshakeInProgress = false;
    private boolean authenticated = false;
    /**
     * Set just before the activation packet is written. The next housekeeping write result clears
     * it and reports to activationStatusListener.
     */
    private boolean activationPending = false;
    private boolean activationSucceeded = false;
    private OtaStatusListener otaStatusListener;
    private File otaFile;
    /**
     * Set by startOTA. A 0xB5 housekeeping reply starts the upload only while this is true, and a
     * disconnect while it is set (with otaCompleted false) reports an OTA error.
     */
    private boolean otaInProgress = false;
    private boolean otaCompleted = false;
    /**
     * otaData holds the whole image and otaOffset counts the bytes the charger has acknowledged.
     * otaChunkLength and otaChecksum describe the chunk last sent, so a 0xB7 acknowledgement can
     * be matched to it.
     */
    private byte[] otaData;
    private int otaOffset = 0;
    private int otaChunkLength = 0;
    private byte otaChecksum = 0x00;
    /**
     * Static, so every instance shares it; the 30-second check in onDeviceConnected measures from
     * the latest connect of any manager.
     */
    private static long connectTimeMillis;
    /**
     * Serves both as the delay before the authentication check and as the time limit that check
     * applies.
     */
    private final int authTimeoutMillis = 30000;
    private final int initializedState = 1;
    private final int activatedState = 2;
    public static final String CHARGING_DETAIL_SYNC_COMPLETE = "charging_detail_sync_complete";
    public static final String CHARGING_SUMMARY_SYNC_COMPLETE = "charging_summary_sync_complete";
    public static final String CHARGING_DETAIL_SYNC_IN_PROGRESS = "charging_detail_sync_in_progress";
    public static final String CHARGING_SUMMARY_SYNC_IN_PROGRESS = "charging_summary_sync_in_progress";
    /**
     * Strings of the form bookingId,energy taken from 0xB2 replies: type 1 is current, type 2
     * previous. They stay null until such a reply arrives and are reset by clearSession.
     */
    private String currentBookingEnergyConsumption;
    private String previousBookingEnergyConsumption;
    private HandshakeCallback handshakeCallback;
    /**
     * Key of the detail record being received; 0x43 continuation packets append to this entry.
     */
    private String currentLogKey;
    /**
     * Map record keys to Base64 packets. They are created only when the matching sync starts and
     * survive clearSession.
     */
    private HashMap<String, String> chargingDetailMap;
    private HashMap<String, String> chargingSummaryMap;
    private ChargingSyncCallback chargingSyncCallback;
    /**
     * Only one sync may run at a time. The start methods check both flags, and the completion
     * marker clears whichever one is set.
     */
    private boolean detailSyncInProgress = false;
    private boolean summarySyncInProgress = false;
    /**
     * Joins the Base64 packets of one multi-packet detail record: a 0x46 packet A followed by a
     * 0x43 packet B is stored as A, marker, B.
     */
    private final String packetBreakMarker = "<pkt-brk>";

    /**
     * Main charger service; the OTA service and its characteristic are declared further down.
     */
    private static final UUID serviceUuid = UUID.fromString("4fafc201-1fb5-459e-8fcc-c5c9c331914b");
    private static final UUID commandCharacteristicUuid = UUID.fromString("beb5483e-36e1-4688-b7f5-ea07361b26b8");
    private static final UUID houseKeepingCharacteristicUuid = UUID.fromString("beb5483e-36e1-4688-b7f5-ea07361b26a8");
    private static final UUID uidCharacteristicUuid = UUID.fromString("beb5483e-36e1-4688-b7f5-ea07361b12a4");
    private static final UUID chargerLogCharacteristicUuid = UUID.fromString("beb5483e-36e1-4688-b7f5-ea07361b12b4");
    private BluetoothGattCharacteristic commandCharacteristic, houseKeepingCharacteristic,
            otaCharacteristic, uidCharacteristic, chargerLogCharacteristic;
    private boolean servicesPending = true;
    /**
     * Passed to disconnectFromDevice by failAuthentication; both callbacks only log.
     */
    private SuccessCallback disconnectSuccessCallback = new SuccessCallback() {
        @Override
        public void onRequestCompleted(@NonNull BluetoothDevice device) {
            Timber.d("disconnect_successful");
        }
    };

    private FailCallback disconnectFailCallback = new FailCallback() {
        @Override
        public void onRequestFailed(@NonNull BluetoothDevice device, int status) {
            Timber.d("disconnect_fail");
        }
    };

    /**
     * Construct a new manager object.
     * @param context the context to be used to connect to GATT.
     */
    public BoltBleManager(@NonNull Context context) {
        // The constructor needs an Activity: the cast throws ClassCastException for any other
        // Context, because the handler is bound to the activity's main looper.
        super(context);
        this.context = context;
        this.handler = new Handler(((Activity) context).getMainLooper());
        // Routes the library's connection events to this object's own onDevice... methods and
        // makes mCallbacks in GattCallback point here.
        setGattCallbacks(this);
    }

    /**
     * Same as the other constructor, plus the listener told when the handshake finishes. With the
     * one-argument constructor, nothing is told of the handshake result.
     */
    public BoltBleManager(@NonNull Context context, HandshakeCallback handshakeCallback) {
        super(context);
        this.context = context;
        this.handler = new Handler(((Activity) context).getMainLooper());
        setGattCallbacks(this);
        this.handshakeCallback = handshakeCallback;
    }


    /**
     * Finds the characteristics after service discovery and sets up their notifications once the
     * link is ready.
     */
    private class GattCallback extends BleManagerGattCallback {

        // Obtains the characteristics used by this manager.
        // Return true if all required services are found, false otherwise.
        @Override
        public boolean isRequiredServiceSupported(@NonNull final BluetoothGatt gatt) {
            // Obtain characteristics
            BluetoothGattService service = gatt.getService(serviceUuid);
            // A missing main service leaves these fields as they were; the return value below then
            // decides whether the device is accepted.
            if (service != null) {
                commandCharacteristic = service.getCharacteristic(commandCharacteristicUuid);
                houseKeepingCharacteristic = service.getCharacteristic(houseKeepingCharacteristicUuid);
                uidCharacteristic = service.getCharacteristic(uidCharacteristicUuid);
                chargerLogCharacteristic = service.getCharacteristic(chargerLogCharacteristicUuid);
            }

            service = gatt.getService(otaServiceUuid);
            if (service != null) {
                otaCharacteristic = service.getCharacteristic(otaCharacteristicUuid);
            }

            // Accepts the device only when the command, housekeeping, OTA and UID characteristics
            // were all found.
            return (commandCharacteristic != null) && (houseKeepingCharacteristic != null)
                    && (otaCharacteristic != null && uidCharacteristic != null);
        }

        @Override
        protected void initialize() {
            // Each notification is forwarded to mCallbacks, which is this manager, so parsing
            // happens in the on...DataReceived methods below.
            super.initialize();

            // Set notification callbacks and enable notifications on all characteristics.
            setNotificationCallback(commandCharacteristic).with((device, data) -> {
                final String text = data.getStringValue(0);
                mCallbacks.onCommandCharacteristicDataReceived(data);
            });

            setNotificationCallback(houseKeepingCharacteristic).with((device, data) -> {
                final String text = data.getStringValue(0);
                mCallbacks.onHouseKeepingCharacteristicDataReceived(data);
            });

            setNotificationCallback(otaCharacteristic).with((device, data) -> {
                final String text = data.getStringValue(0);
                mCallbacks.onOtaCharacteristicDataReceived(data);
            });

            setNotificationCallback(chargerLogCharacteristic).with((device, data) -> {
                final String text = data.getStringValue(0);
                mCallbacks.onChargerLogCharacteristicDataReceived(data);
            });

            // Request a higher MTU to avoid fragmenting packets.
            requestMtu(512).enqueue();

            // These are queued after the MTU request, so notifications are enabled only once the
            // MTU request has finished.
            enableNotifications(commandCharacteristic).enqueue();
            enableNotifications(houseKeepingCharacteristic).enqueue();
            enableNotifications(otaCharacteristic).enqueue();
            enableNotifications(chargerLogCharacteristic).enqueue();
        }

        @Override
        protected void onServicesInvalidated() {
            // Device disconnected. Reset the command characteristic
            commandCharacteristic = null;
            servicesPending = true;
        }

    }

    /**
     * Command notifications are only logged.
     */
    @Override
    public void onCommandCharacteristicDataReceived(Data data) {
        final byte[] byteData = data.getValue();
        if (byteData != null && byteData.length >= 1) {
            String text = data.getStringValue(0);
            Timber.d("Command byte received data : " + BleUtils.ByteArraytoHex(byteData));
        }
    }

    @Override
    public void onHouseKeepingCharacteristicDataReceived(final Data data) {
        final byte[] byteData = data.getValue();
        if (byteData != null && byteData.length >= 1) {
            final String text = data.getStringValue(0);
            Timber.d("HouseKeeping char received data(" + byteData.length + "): " + BleUtils.ByteArraytoHex(byteData));
            // Housekeeping replies are keyed by their first byte. 0x05 fails authentication, 0xDA
            // is the handshake reply, 0xB4 carries power state and firmware, 0xB1 power state,
            // 0xB5 the OTA go-ahead and 0xB2 booking energy. Any other first byte is ignored.
            if (byteData[0] == (byte) 0x05) {
                failAuthentication("auth fail byte 0x05 received ");
            } else if (byteData.length > 1 && byteData[0] == (byte) 0xDA && handshakeInProgress) {
                byte returnedHandshakeBytes[] = new byte[byteData.length - 1];
                System.arraycopy(byteData, 1, returnedHandshakeBytes, 0, returnedHandshakeBytes.length);
                if (returnedHandshakeBytes.length != encryptedHandshake.length) {
                    failAuthentication("length mismatch in handshake");
                } else if (Arrays.equals(returnedHandshakeBytes, encryptedHandshake)) {
                    failAuthentication("length equal but content mismatch in handshake");
                } else {
                    try {
                        // Passes when the reply, decrypted with the session key, equals the sent
                        // packet decrypted with activeKey. Both sides then hold the same 25 bytes:
                        // session key, time and checksum.
                        if (Arrays.equals(
                                EncryptionHelper.decryptBytes(encryptedHandshake, activeKey),
                                EncryptionHelper.decryptBytes(returnedHandshakeBytes, Base64.encodeToString(sessionKey, Base64.NO_WRAP))
                        )) {
                            // The flags change on the main thread, where the timeout check also
                            // reads them.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    handshakeInProgress = false;
                                    authenticated = true;
                                    if (handshakeCallback != null) {
                                        handshakeCallback.onHandshakeCompleted(true);
                                    }
                                }
                            });
                        } else {
                            failAuthentication("decrypted array content mismatch");
                        }
                    } catch (Exception e) {
                        failAuthentication("exception while trying to decrypt handshake byte array");
                    }
                }
            }
            else if (byteData[0] == (byte) 0xB4) {
                // Strips the tag and decrypts with the session key, so this needs a completed
                // handshake. Any exception skips the rest of the step with no report.
                byte[] outArray = new byte[byteData.length-1];
                System.arraycopy(byteData,1,outArray,0,outArray.length);
                try {
                    byte[] decryptedBytes = EncryptionHelper.decryptBytes(outArray, Base64.encodeToString(sessionKey, Base64.NO_WRAP));
                    // Decrypted layout: byte 0 is a response id echoed back in the A3
                    // acknowledgement, byte 1 the power state, and bytes 7 onward the firmware
                    // version text. For example, a 12-byte payload gives a 5-byte version string.
                    byte responseId = decryptedBytes[0];
                    chargerPowerState = decryptedBytes[1];
                    byte[] firmwareSubArray = Arrays.copyOfRange(decryptedBytes, 7, decryptedBytes.length);
                    firmwareVersion = new String(firmwareSubArray);
                    // 500 ms later the reply is acknowledged with A3 and the response id; at 1000
                    // ms the status requests start.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            writeHouseKeeping(buildRequestPacket(responseId));
                        }
                    },500);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendStatusRequest();
                        }
                    },1000);
                } catch (Exception e) {

                }
            }
            else if (byteData[0] == (byte) 0xB1) {
                byte[] outArray = new byte[byteData.length-1];
                System.arraycopy(byteData,1,outArray,0,outArray.length);
                try {
                    byte[] decryptedBytes = EncryptionHelper.decryptBytes(outArray, Base64.encodeToString(sessionKey, Base64.NO_WRAP));
                    // In this reply the power state is byte 4 of the decrypted payload, not byte 1
                    // as in 0xB4.
                    chargerPowerState = decryptedBytes[4];
                } catch (Exception e) {
                }
            }
            else if (byteData[0] == (byte) 0xB5) {
                // Acted on only after startOTA has set otaInProgress; otherwise the go-ahead is
                // dropped. The size packet follows 500 ms later on the OTA characteristic.
                if (otaInProgress) {
                    otaStatusListener.onOtaStarted();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendOtaSize();
                        }
                    }, 500);
                }
            }
            else if (byteData[0] == (byte)0xB2) {
                byte[] outArray = new byte[byteData.length-1];
                System.arraycopy(byteData,1,outArray,0,outArray.length);
                try {
                    byte[] decryptedBytes = EncryptionHelper.decryptBytes(outArray, Base64.encodeToString(sessionKey, Base64.NO_WRAP));
                    Timber.d("Booking decrypted string : "+BleUtils.ByteArraytoHex(decryptedBytes)+", "+new String(decryptedBytes));
                    // Decrypted layout: type, id length n, n id bytes, then 4 big-endian energy
                    // bytes. For example, 01 02 'A' 'B' 00 00 01 F4 gives hex 000001F4, so the
                    // string AB,500 is stored as the current booking.
                    byte bookingType = decryptedBytes[0];
                    byte bookingIdLength = decryptedBytes[1];
                    byte[] bookingIdBytes = new byte[bookingIdLength];
                    System.arraycopy(decryptedBytes,2, bookingIdBytes,0,bookingIdBytes.length);
                    byte[] energyBytes = new byte[4];
                    System.arraycopy(decryptedBytes, bookingIdLength + 2, energyBytes,0,energyBytes.length);
                    String energyConsumptionStr = new String(bookingIdBytes) + ","
                            + Long.parseLong(BleUtils.byteArrayToHexString(energyBytes),16);
                    Timber.d("Booking info string : "+String.valueOf(bookingType) + ","+energyConsumptionStr);
                    // Types other than 1 and 2 are parsed and logged but not stored.
                    if (bookingType == 1) {
                        currentBookingEnergyConsumption = energyConsumptionStr;
                    }
                    else if (bookingType == 2) {
                        previousBookingEnergyConsumption = energyConsumptionStr;
                    }
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Charger log notifications carry the results of the two sync requests, keyed by their first
     * byte.
     */
    @Override
    public void onChargerLogCharacteristicDataReceived(final Data data) {
        final byte[] byteData = data.getValue();
        if (byteData != null && byteData.length >= 1) {
            final String text = data.getStringValue(0);
            Timber.d("Charging log char received data(" + byteData.length + "): " + BleUtils.byteToASCII(byteData));
            // 0x46 opens a detail record. Byte 1 is the key length n and bytes 2 to n+1 are the
            // key, read as one char per byte. The whole packet, tag included, is stored
            // Base64-encoded. This needs chargingDetailMap, which exists only after
            // startChargingDetailSync has run.
            if(byteData[0] == (byte) 0x46) {
                char[] logCstrArray = new char[byteData[1]];
                currentLogKey = "";
                for (int i=0;i < byteData[1];i++) {
                    logCstrArray[i] = (char)byteData[i+2];
                    currentLogKey += logCstrArray[i];
                }
                String b64Str = Base64.encodeToString(byteData, Base64.NO_WRAP);
                chargingDetailMap.put(currentLogKey, b64Str);
            }
            else if (byteData[0] == (byte) 0x43) {
                // A continuation packet with no open record for currentLogKey is dropped.
                if (chargingDetailMap.get(currentLogKey) == null) {
                    return;
                }
                String b64Str = Base64.encodeToString(byteData, Base64.NO_WRAP);
                String prevB64Str = chargingDetailMap.get(currentLogKey);
                String newLogStr = prevB64Str + packetBreakMarker
                        + b64Str;
                chargingDetailMap.put(currentLogKey, newLogStr);
            }
            else if (byteData[0] == (byte) 0x49) {
                char[] logCstrArray = new char[byteData[1]];
                String logKey = "";
                for (int i=0;i < byteData[1];i++) {
                    logCstrArray[i] = (char)byteData[i+2];
                    logKey += logCstrArray[i];
                }
                String b64Str = Base64.encodeToString(byteData, Base64.NO_WRAP);
                chargingSummaryMap.put(logKey, b64Str);
            }
            else if (byteData[0] == (byte) 0x53) {
                // The fixed five-byte marker after 0x53 ends a sync. It reports completion for
                // whichever sync flag is set, checking summary first, and reports nothing if
                // neither is set.
                if (byteData[1] == 0x59 && byteData[2] == 0x4E
                    && byteData[3] == 0x43 && byteData[4] == 0x45
                    && byteData[5] == 0x44)
                {
                    if (summarySyncInProgress) {
                        summarySyncInProgress = false;
                        chargingSyncCallback.onSyncComplete(true, CHARGING_SUMMARY_SYNC_COMPLETE);
                    }
                    else if (detailSyncInProgress) {
                        detailSyncInProgress = false;
                        chargingSyncCallback.onSyncComplete(true, CHARGING_DETAIL_SYNC_COMPLETE);
                    }
                }
            }
        }
    }

    @Override
    protected @NonNull BleManagerGattCallback getGattCallback() {
        return new GattCallback(); // the library asks for it in its constructor, before fields are set
    }

    @Override
    public void onDeviceConnecting(@NonNull BluetoothDevice device) {
        Timber.d("device_connecting");
    }

    /**
     * Starts authentication. One second later the UID characteristic is read, decrypted into
     * firmware, activation state and UID, and the handshake is written. A second timer checks the
     * outcome after authTimeoutMillis.
     */
    @Override
    public void onDeviceConnected(@NonNull BluetoothDevice device) {
        Timber.d("device_connected");
        connectTimeMillis = System.currentTimeMillis();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                readCharacteristic(uidCharacteristic).with((device1,data) -> {
                    parseDeviceInfo(data.getValue());
                    performHandshake(handshakeCallback);
                }).enqueue();
            }
        },1000);
        // Disconnects unless authentication finished in time. With a handshake still running, it
        // fails only once more than 30000 ms have passed since connect. Otherwise it fails
        // whenever authenticated is false, for example when the UID read never led to a handshake.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (handshakeInProgress) {
                    if (((System.currentTimeMillis() - connectTimeMillis) > authTimeoutMillis) && connectTimeMillis != 0) {
                        failAuthentication("timeout while authentication in progress");
                    }
                }
                else if (!authenticated) {
                    failAuthentication("timeout while authentication not complete flag set as false");
                }
            }
        }, authTimeoutMillis);
    }

    @Override
    public void onDeviceDisconnecting(@NonNull BluetoothDevice device) {
        // The reset runs on the main thread after this returns, so runnables already posted ahead
        // of it still see the old session.
        clearSession();
        Timber.d("device_disconnecting");
    }

    @Override
    public void onDeviceDisconnected(@NonNull BluetoothDevice device) {
        // Reports an aborted upload only when OTA was started and not finished; the flags are read
        // before clearSession's posted reset runs.
        if(otaInProgress && !otaCompleted && otaStatusListener != null) {
            otaStatusListener.onOtaError("OTA aborted due to device disconnect");
        }
        clearSession();
        Timber.d("device_disconnected");
    }

    @Override
    public void onLinkLossOccurred(@NonNull BluetoothDevice device) {
    }


    @Override
    public void  onServicesDiscovered(@NonNull BluetoothDevice device, boolean optionalServicesFound) {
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
     * Resets per-connection state on the main thread. chargerUID, aesKey, activeKey and the sync
     * maps are kept for the next connection.
     */
    private void clearSession() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                handshakeInProgress = false;
                authenticated = false;
                otaInProgress = false;
                otaCompleted = false;
                activationPending = false;
                activationSucceeded = false;
                detailSyncInProgress = false;
                summarySyncInProgress = false;
                sessionKey = null;
                currentBookingEnergyConsumption = null;
                previousBookingEnergyConsumption = null;
                chargerPowerState = 0;
                chargerActivationState = 0;
                firmwareVersion = "";
                decryptedPayload = "";
                Timber.d("clearing session related variables");
            }
        });
    }

    /**
     * Device info is always decrypted with the default key, whatever the activation state.
     * Decrypted, it is the text firmware,activationState,uid. A parse error is logged and leaves
     * any fields not yet reached, including activeKey, as they were.
     */
    private void parseDeviceInfo(byte[] array) {
        try {
            byte[] decryptedByteArray = EncryptionHelper.decryptBytes(array,defaultAesKey);
            decryptedPayload = new String(decryptedByteArray);
            String[] splitStr = decryptedPayload.split(",");
            firmwareVersion = splitStr[0];
            chargerActivationState = Integer.parseInt(splitStr[1]);
            chargerUID = splitStr[2];
            // Activated chargers (state 2) expect the caller's key from connectToDevice; all
            // others expect the default key.
            if (chargerActivationState==activatedState){
                activeKey = aesKey;
            }
            else {
                activeKey = defaultAesKey;
            }
        } catch (Exception e) {
            Timber.e(e, "failed to parse device info");
        }
    }

    /**
     * Must run after parseDeviceInfo has chosen activeKey. The 25-byte packet is encrypted with
     * activeKey and written as 0xDA followed by the ciphertext. The reply is checked in
     * onHouseKeepingCharacteristicDataReceived.
     */
    private void performHandshake(HandshakeCallback callback) {
        handshakeInProgress = true;
        // A new key is made for each handshake; it must be set before buildHandshakePacket, which
        // reads this field.
        sessionKey = generateSessionKey();
        byte[] handshakeBytes = buildHandshakePacket(sessionKey);
        Timber.d("generating password handshake bytes");
        try {
            encryptedHandshake = EncryptionHelper.encryptBytes(handshakeBytes, activeKey);
            Timber.d("encrypted handshake bytes : "+BleUtils.ByteArraytoHex(encryptedHandshake));
            byte[] out = new byte[encryptedHandshake.length + 1];
            out[0] = (byte)0xDA;
            System.arraycopy(encryptedHandshake, 0, out, 1, encryptedHandshake.length);
            writeHouseKeeping(out);
            byte[] decryptedHandshake = EncryptionHelper.decryptBytes(encryptedHandshake, activeKey);
            // The decrypted handshake holds the session key, so only its size is logged
            Timber.d("decrypted handshake bytes : " + decryptedHandshake.length);
        } catch (Exception e) {
            // On failure the callback hears false at once, and the link is then dropped.
            if (callback != null) {
                callback.onHandshakeCompleted(false);
            }
            failAuthentication("exception while decrypting handshake byte");
        }
    }

    /**
     * Writes A2 01 now and A2 02 one second later on the command characteristic.
     */
    private void sendStatusRequest() {
        byte[] reqData = new byte[2];
        reqData[0] = (byte) 0xA2;
        reqData[1] = 0x01;
        writeCommand(reqData);
        reqData[1] = 0x02;
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        writeCommand(reqData);
                    }
                }, 1000);
    }

    /**
     * Sends A6 plus the image size as 4 big-endian bytes. A 70000-byte file is hex 11170, padded
     * to 00011170, which gives 00 01 11 70.
     */
    private void sendOtaSize() {
        byte[] otaSizeReqData = new byte[5];
        otaSizeReqData[0] = (byte) 0xA6;
        byte[] otaSizeBytes = BleUtils.hexStringToByteArray(StringUtils.leftPad(Long.toHexString((int)otaFile.length()),8,'0'));
        System.arraycopy(otaSizeBytes, 0, otaSizeReqData, 1, 4);
        writeOta(otaSizeReqData);
    }

    /**
     * Sends the chunk at otaOffset without advancing it. otaOffset moves only when a 0xB7 ack
     * carries the matching checksum, so a mismatch resends the same chunk.
     */
    private void sendNextOtaChunk() {
        if (otaOffset >= otaData.length) {
            sendOtaEnd();
            return;
        }
        // Chunks hold up to 508 image bytes. The frame is A7, a 2-byte big-endian length counting
        // data plus checksum, the data, then a checksum byte. A full chunk gives 508+1 = 509 =
        // 0x01FD and a 512-byte packet.
        final int lenToCopy = Math.min(508, otaData.length - otaOffset);
        if (lenToCopy == 0) {
            sendOtaEnd();
            return;
        }
        otaChunkLength = lenToCopy;
        Timber.d("OTA file bytes sent : "+otaChunkLength);
        final byte[] packet = new byte[otaChunkLength+3+1];
        packet[0] = (byte) 0xA7;
        byte[] otaChunkLenBytes = BleUtils.hexStringToByteArray(StringUtils.leftPad(Integer.toHexString(otaChunkLength+1),4,'0'));
        System.arraycopy(otaChunkLenBytes,0,packet,1,otaChunkLenBytes.length);
        System.arraycopy(otaData, otaOffset, packet, 3, lenToCopy);
        // The last byte is still 0 here, so the sum covers only the data bytes.
        otaChecksum = computeChecksum(packet, 3, packet.length);
        packet[packet.length - 1] = otaChecksum;
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        writeOta(packet);
                    }
                }, 10);

    }

    /**
     * Sums unsigned byte values from startPos up to, but not including, endPos, kept mod 256. For
     * example, FF and 02 give 257, so the result is 0x01.
     */
    private byte computeChecksum(byte[] byteArray, int startPos, int endPos) {
        int checksum = 0;
        for (int i=startPos;i<endPos;i++) {
            checksum += (byteArray[i] & 0xFF);
        }
        return (byte)(checksum & 0xFF);
    }

    /**
     * A8 ends the upload; the charger's 0xB8 reply on the OTA characteristic reports the outcome.
     */
    private void sendOtaEnd() {
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        final byte[] packet = new byte[1];
                        packet[0] = (byte) 0xA8;
                        writeOta(packet);
                    }
                }, 10);
    }

    /**
     * Any authentication failure ends the connection. The disconnect callbacks only log, and
     * handshakeCallback is not told here.
     */
    private void failAuthentication(String reason) {
        Timber.d("authentication failed due to "+reason);
        disconnectFromDevice(disconnectSuccessCallback,disconnectFailCallback);
    }

    private byte[] generateSessionKey() {
        SecureRandom random = new SecureRandom();
        byte[] t = new byte[16];
        random.nextBytes(t);
        return t;
    }

    /**
     * Builds the 25-byte plaintext from the sessionKey field: 16 key bytes, 8 time bytes, then the
     * low byte of the sum of those 24 bytes.
     */
    private byte[] buildHandshakePacket(byte[] password) {
        long currentTime = System.currentTimeMillis();
        byte[] currentTimeBytes = BleUtils.constructSetEpochTimeByteArray(currentTime);
        int checkSum = 0;
        for (int j = 0; j < sessionKey.length; j++) {
            checkSum += (sessionKey[j] & 0xFF);
        }
        for (int j = 0; j < currentTimeBytes.length; j++) {
            checkSum += (currentTimeBytes[j] & 0xFF);
        }
        byte[] handshakeByteArray = new byte[sessionKey.length+ currentTimeBytes.length + 1];
        System.arraycopy(sessionKey, 0, handshakeByteArray, 0, sessionKey.length);
        System.arraycopy(currentTimeBytes, 0, handshakeByteArray
                , sessionKey.length, currentTimeBytes.length);
        handshakeByteArray[handshakeByteArray.length - 1] = (byte) (checkSum & 0xFF);
        return handshakeByteArray;
    }

    /**
     * Every housekeeping write goes through here. While activationPending is set, the first write
     * result reports to activationStatusListener and clears the flag, so the listener hears one
     * result per activation.
     */
    private void writeHouseKeeping(final byte[] data) {
        writeCharacteristic(houseKeepingCharacteristic, data).done(new SuccessCallback() {
            @Override public void onRequestCompleted(@NonNull BluetoothDevice device) {
                Timber.d("house_keeping_write_successful");
                if (activationPending) {
                    activationPending = false;
                    activationSucceeded = true;
                    activationStatusListener.result(true);
                }
            }
        }).fail(new FailCallback() {
            @Override public void onRequestFailed(@NonNull BluetoothDevice device, int status) {
                Timber.d("house_keeping_write_fail with status : " + status);
                if (activationPending) {
                    activationPending = false;
                    activationSucceeded = false;
                    activationStatusListener.result(false);
                }
            }
        }).enqueue();
    }

    /**
     * Acknowledges a 0xB4 reply with A3 and the response id taken from that reply.
     */
    private byte[] buildRequestPacket(byte typeOfResponse) {
        byte[] temp = new byte[2];
        temp[0] = (byte) 0xA3;
        temp[1] = typeOfResponse;
        return temp;
    }

    private ActivationStatusListener activationStatusListener;

    private void writeCommand(final byte[] commandData) {
        writeCharacteristic(commandCharacteristic, commandData).done(new SuccessCallback() {
            @Override public void onRequestCompleted(@NonNull BluetoothDevice device) {
                Timber.d("command_write_successful");
            }
        }).fail(new FailCallback() {
            @Override public void onRequestFailed(@NonNull BluetoothDevice device, int status) {
                Timber.d("command_write_fail");
            }
        }).enqueue();
    }

    private void writeChargerLog(final byte[] logData) {
        writeCharacteristic(chargerLogCharacteristic, logData).done(new SuccessCallback() {
            @Override public void onRequestCompleted(@NonNull BluetoothDevice device) {
                Timber.d("charger_log_write_successful");
            }
        }).fail(new FailCallback() {
            @Override public void onRequestFailed(@NonNull BluetoothDevice device, int status) {
                Timber.d("charger_log_write_fail");
            }
        }).enqueue();
    }

    /**
     * Plain payload: id length in one byte, the id bytes, action 1, flag 1, then the seconds as 4
     * big-endian bytes. It is encrypted with the session key and framed as A1, ciphertext length,
     * ciphertext. For example, id AB with 3600 s gives 02 'A' 'B' 01 01 00 00 0E 10. This needs a
     * completed handshake.
     */
    public void turnChargerOn(String bookingId, int energyAllocationSeconds) {
        int bookingIdLength = bookingId.getBytes().length;
        byte[] returnByteArray = new byte[1 + bookingIdLength + 1 + 1 + 4];
        returnByteArray[0] = (byte)bookingIdLength;
        System.arraycopy(bookingId.getBytes(),0,returnByteArray,1,bookingIdLength);
        returnByteArray[bookingIdLength + 1] = 1;
        returnByteArray[bookingIdLength + 1 + 1] = 1;
        byte[] allocationTimeInBytes = BleUtils.hexStringToByteArray(StringUtils.leftPad(
                Long.toHexString(energyAllocationSeconds),8,'0'
        ));
        System.arraycopy(allocationTimeInBytes,0,returnByteArray, bookingIdLength+3,4);
        try {
            byte[] encryptedBytes = EncryptionHelper.encryptBytes(returnByteArray,
                    Base64.encodeToString(sessionKey, Base64.NO_WRAP));
            byte[] placeholder = new byte[encryptedBytes.length + 2];
            placeholder[0] = (byte)0xA1;
            // Unlike activateCharger, the length byte here is the ciphertext length, not the plain
            // length.
            placeholder[1] = (byte)encryptedBytes.length;
            System.arraycopy(encryptedBytes, 0,
                    placeholder, 2, encryptedBytes.length);
            writeCommand(placeholder);
            Timber.d("String sent : %s", BleUtils.ByteArraytoHex(placeholder));
            Timber.d("Encrypted string : %s", BleUtils.ByteArraytoHex(encryptedBytes));
        } catch (Exception e) {
            Timber.e(e, "turn charger on command not sent");
        }
    }

    /**
     * Same frame as turnChargerOn, with action 2, flag 0 and zero seconds.
     */
    public void turnChargerOff(String bookingId) {
        int bookingIdLength = bookingId.getBytes().length;
        byte[] returnByteArray = new byte[1 + bookingIdLength + 1 + 1 + 4];
        returnByteArray[0] = (byte)bookingIdLength;
        System.arraycopy(bookingId.getBytes(),0,returnByteArray,1,bookingIdLength);
        returnByteArray[bookingIdLength + 1] = 2;
        returnByteArray[bookingIdLength + 1 + 1] = 0;
        byte[] allocationTimeInBytes = BleUtils.hexStringToByteArray(StringUtils.leftPad(
                Long.toHexString(0),8,'0'
        ));
        System.arraycopy(allocationTimeInBytes,0,returnByteArray, bookingIdLength+3,4);
        try {
            byte[] encryptedBytes = EncryptionHelper.encryptBytes(returnByteArray,
                    Base64.encodeToString(sessionKey, Base64.NO_WRAP));
            byte[] placeholder = new byte[encryptedBytes.length + 2];
            placeholder[0] = (byte)0xA1;
            placeholder[1] = (byte)encryptedBytes.length;
            System.arraycopy(encryptedBytes, 0,
                    placeholder, 2, encryptedBytes.length);
            writeCommand(placeholder);
            Timber.d("String sent : %s", BleUtils.ByteArraytoHex(placeholder));
            Timber.d("Encrypted string : %s", BleUtils.ByteArraytoHex(encryptedBytes));
        } catch (Exception e) {
            Timber.e(e, "turn charger off command not sent");
        }
    }

    /**
     * Same frame as turnChargerOn, with action 5, flag 0 and zero seconds.
     */
    public void sendEndBookingCommandToCharger(String bookingId) {
        int bookingIdLength = bookingId.getBytes().length;
        byte[] returnByteArray = new byte[1 + bookingIdLength + 1 + 1 + 4];
        returnByteArray[0] = (byte)bookingIdLength;
        System.arraycopy(bookingId.getBytes(),0,returnByteArray,1,bookingIdLength);
        returnByteArray[bookingIdLength + 1] = 5;
        returnByteArray[bookingIdLength + 1 + 1] = 0;
        byte[] allocationTimeInBytes = BleUtils.hexStringToByteArray(StringUtils.leftPad(
                Long.toHexString(0),8,'0'
        ));
        System.arraycopy(allocationTimeInBytes,0,returnByteArray, bookingIdLength+3,4);
        try {
            byte[] encryptedBytes = EncryptionHelper.encryptBytes(returnByteArray,
                    Base64.encodeToString(sessionKey, Base64.NO_WRAP));
            byte[] placeholder = new byte[encryptedBytes.length + 2];
            placeholder[0] = (byte)0xA1;
            placeholder[1] = (byte)encryptedBytes.length;
            System.arraycopy(encryptedBytes, 0,
                    placeholder, 2, encryptedBytes.length);
            writeCommand(placeholder);
            Timber.d("String sent : %s", BleUtils.ByteArraytoHex(placeholder));
            Timber.d("Encrypted string : %s", BleUtils.ByteArraytoHex(encryptedBytes));
        } catch (Exception e) {
            Timber.e(e, "end booking command not sent");
        }
    }

    /**
     * Same frame as turnChargerOn, with action 4, flag 0 and zero seconds.
     */
    public void setCurrentBookingId(String bookingId) {
        int bookingIdLength = bookingId.getBytes().length;
        byte[] returnByteArray = new byte[1 + bookingIdLength + 1 + 1 + 4];
        returnByteArray[0] = (byte)bookingIdLength;
        System.arraycopy(bookingId.getBytes(),0,returnByteArray,1,bookingIdLength);
        returnByteArray[bookingIdLength + 1] = 4;
        returnByteArray[bookingIdLength + 1 + 1] = 0;
        byte[] allocationTimeInBytes = BleUtils.hexStringToByteArray(StringUtils.leftPad(
                Long.toHexString(0),8,'0'
        ));
        System.arraycopy(allocationTimeInBytes,0,returnByteArray, bookingIdLength+3,4);
        try {
            byte[] encryptedBytes = EncryptionHelper.encryptBytes(returnByteArray,
                    Base64.encodeToString(sessionKey, Base64.NO_WRAP));
            byte[] placeholder = new byte[encryptedBytes.length + 2];
            placeholder[0] = (byte)0xA1;
            placeholder[1] = (byte)encryptedBytes.length;
            System.arraycopy(encryptedBytes, 0,
                    placeholder, 2, encryptedBytes.length);
            writeCommand(placeholder);
            Timber.d("String sent : %s", BleUtils.ByteArraytoHex(placeholder));
            Timber.d("Encrypted string : %s", BleUtils.ByteArraytoHex(encryptedBytes));
        } catch (Exception e) {
            Timber.e(e, "set booking command not sent");
        }
    }

    /**
     * Connect to peripheral.
     */
    public void connectToDevice(final String bleAddress, @Nullable String aesKey) {
        // The key is stored before the adapter checks, so it is kept even when no connection is
        // attempted; null selects the default key.
        if (aesKey == null) {
            this.aesKey = defaultAesKey;
        }
        else {
            this.aesKey = aesKey;
        }
        final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!btAdapter.isEnabled()) {
            Timber.d("bt_adapter_disabled");
            return;
        } else if (btAdapter.getState() != BluetoothAdapter.STATE_ON) {
            Timber.d("bt_adapter_not_on");
            return;
        }

        Timber.d("attempting to connect with : " + bleAddress);

        // Connects only from the disconnected state; when already connecting or connected, the
        // call does nothing. The library retries three times, 500 ms apart.
        final int connectionState = getConnectionState();
        if (connectionState == BluetoothGatt.STATE_DISCONNECTED) {
            connect(btAdapter.getRemoteDevice(bleAddress))
                    .retry(3, 500)
                    .done(new SuccessCallback() {
                        @Override
                        public void onRequestCompleted(@NonNull BluetoothDevice device) {
                            Timber.d("connection_successful with : "
                                    + device.getName());
                        }
                    })
                    .fail(new FailCallback() {
                        @Override
                        public void onRequestFailed(@NonNull BluetoothDevice device, int status) {
                            Timber.d("connection_unsuccessful with : " + device.getName() + ", status : " + status);
                        }
                    })
                    .enqueue();
        }
    }

    /**
     * Queued in order, so notifications are disabled before the disconnect; only the disconnect
     * reports to the given callbacks.
     */
    public void disconnectFromDevice(SuccessCallback successCallback,
                                            FailCallback failCallback) {
        disableNotifications(commandCharacteristic).enqueue();
        disableNotifications(houseKeepingCharacteristic).enqueue();
        disableNotifications(otaCharacteristic).enqueue();
        disconnect().done(successCallback).fail(failCallback).enqueue();
    }

    public String getChargerUID() {
        return chargerUID;
    }

    public int getChargerActivationState() {
        return chargerActivationState;
    }

    /**
     * OTA service and characteristic, looked up in isRequiredServiceSupported.
     */
    private static final UUID otaServiceUuid = UUID.fromString("d804b643-6ce7-4e81-9f8a-ce0f699085eb");
    private static final UUID otaCharacteristicUuid = UUID.fromString("d804b644-6ce7-4e81-9f8a-ce0f699085eb");

    /**
     * Requires known firmware of 2.0.0 or higher, compared numerically by Version; 1.9.9, for
     * example, returns without calling back. A running sync is reported as busy. Otherwise a fresh
     * summary map is made and A6 is written to the charger log characteristic, and 0x49 packets
     * fill the map until the completion marker arrives.
     */
    public void startChargingSummarySync(ChargingSyncCallback callback) {
        if (firmwareVersion==null || firmwareVersion.isEmpty()
                || new Version(firmwareVersion).compareTo(new Version("2.0.0")) < 0) {
            return;
        }
        if (detailSyncInProgress) {
            callback.onSyncComplete(false, CHARGING_DETAIL_SYNC_IN_PROGRESS);
            return;
        }
        else if (summarySyncInProgress) {
            callback.onSyncComplete(false, CHARGING_SUMMARY_SYNC_IN_PROGRESS);
            return;
        }
        chargingSyncCallback = callback;
        summarySyncInProgress = true;
        chargingSummaryMap = new HashMap<>();
        byte[] data = new byte[1];
        data[0] = (byte) 0xA6;
        writeChargerLog(data);
    }

    /**
     * Same as the summary sync, but it writes A5 and collects 0x46 and 0x43 detail records into a
     * fresh chargingDetailMap.
     */
    public void startChargingDetailSync(ChargingSyncCallback callback) {
        if (firmwareVersion==null || firmwareVersion.isEmpty()
                || new Version(firmwareVersion).compareTo(new Version("2.0.0")) < 0) {
            return;
        }
        if (detailSyncInProgress) {
            callback.onSyncComplete(false, CHARGING_DETAIL_SYNC_IN_PROGRESS);
            return;
        }
        else if (summarySyncInProgress) {
            callback.onSyncComplete(false, CHARGING_SUMMARY_SYNC_IN_PROGRESS);
            return;
        }
        chargingSyncCallback = callback;
        detailSyncInProgress = true;
        chargingDetailMap = new HashMap<>();
        byte[] data = new byte[1];
        data[0] = (byte) 0xA5;
        writeChargerLog(data);
    }

    private void writeOta(final byte[] otaByteArray) {
        writeCharacteristic(otaCharacteristic, otaByteArray).done(new SuccessCallback() {
            @Override public void onRequestCompleted(@NonNull BluetoothDevice device) {
                Timber.d("ota_write_successful");
            }
        }).fail(new FailCallback() {
            @Override public void onRequestFailed(@NonNull BluetoothDevice device, int status) {
                Timber.d("ota_write_fail");
            }
        }).enqueue();
    }

    /**
     * Reads the whole image into memory first, then refuses if the charger reports power on. The
     * exchange runs: A4 on housekeeping, 0xB5 reply, size packet, 0xB6, chunks each acknowledged
     * by 0xB7, A8, and a final 0xB8.
     */
    public void startOTA(String filePath, OtaStatusListener listener) {
        otaStatusListener = listener;
        File file = new File(filePath);
        otaFile = file;
        otaData = new byte[(int)file.length()];
        try {
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(otaFile));
            buf.read(otaData, 0, otaData.length);
            buf.close();
        } catch (FileNotFoundException e) {
            listener.onOtaError("File not found");
            return;
        } catch (IOException e) {
            listener.onOtaError("IO Exception");
            return;
        }
        // The power state comes from the last status reply; it is 0 before any reply, so the check
        // passes then.
        if (chargerPowerState == 1) {
            listener.onOtaError("Can't do OTA if charger is ON");
            return;
        }
        otaInProgress = true;
        otaCompleted = false;
        byte[] data = new byte[1];
        data[0] = (byte) 0xA4;
        writeHouseKeeping(data);
    }

    /**
     * OTA notifications drive the upload, keyed by their first byte.
     */
    @Override
    public void onOtaCharacteristicDataReceived(final Data data) {
        final byte[] byteData = data.getValue();
        if (byteData != null && byteData.length >= 1) {

            Timber.d("OTA byte received data : "+BleUtils.ByteArraytoHex(byteData));
            // 0xB6 means the charger is ready for data, and the upload starts from offset 0.
            if(byteData[0] == (byte) 0xB6) {
                otaOffset = 0;
                sendNextOtaChunk();
            }
            else if(byteData[0] == (byte) 0xB7) {
                // A matching checksum advances past the acknowledged chunk; otherwise the offset
                // stays and the same chunk is resent. Progress is a percentage of the image, so
                // 1016 of 2032 bytes gives 50.0.
                if (byteData[1] == otaChecksum) {
                    otaOffset += otaChunkLength;
                }
                float progress = otaOffset*100f/otaData.length;
                Timber.d("OTA Progress : "+progress+", ("+otaOffset+"/"+otaData.length+")");
                otaStatusListener.onOtaProgress(progress);
                if (otaOffset < otaData.length) {
                    sendNextOtaChunk();
                }
                else {
                    sendOtaEnd();
                }
            }
            else if(byteData[0] == (byte) 0xB8) {
                // 0xB8 ends the upload: 0x01 means success and any other value failure. Both cases
                // clear otaInProgress.
                if (byteData[1] == 0x01) {
                    otaInProgress = false;
                    otaCompleted = true;
                    otaStatusListener.onOtaComplete(true);
                }
                else {
                    otaInProgress = false;
                    otaCompleted = false;
                    otaStatusListener.onOtaComplete(false);
                }
            }
        }
    }

    public int getChargerPowerState() {
        return chargerPowerState;
    }

    public String getChargerFirmwareVersion() {
        return firmwareVersion;
    }

    public String getCurrentBookingEnergyConsumptionString() {
        return currentBookingEnergyConsumption;
    }

    public String getPreviousBookingEnergyConsumptionString() {
        return previousBookingEnergyConsumption;
    }

    /**
     * Returns the live map, which is null before the first detail sync.
     */
    public HashMap<String, String> getChargingDetailHashMap() {
        return chargingDetailMap;
    }

    public HashMap<String, String> getChargingSummaryHashMap() {
        return chargingSummaryMap;
    }

    /**
     * Plaintext: session key (16 bytes), chargerKey, 0x02 (the activated state parseDeviceInfo
     * checks for), id length, id bytes, checksum. The array size assumes a 16-byte chargerKey; a
     * longer one throws and the listener hears false. This needs a completed handshake.
     */
    public void activateCharger(byte[] chargerKey, String chargerId, ActivationStatusListener statusListener) {
        this.activationStatusListener = statusListener;
        try {
            byte[] chargerIdByteArray = chargerId.getBytes();
            byte[] placeHolder = new byte[chargerIdByteArray.length + 34 + 1];
            System.arraycopy(sessionKey, 0, placeHolder, 0, sessionKey.length);
            System.arraycopy(chargerKey, 0, placeHolder, sessionKey.length, chargerKey.length);
            placeHolder[sessionKey.length + chargerKey.length] = 0x02;
            placeHolder[sessionKey.length + chargerKey.length + 1] = (byte)chargerIdByteArray.length;
            System.arraycopy(chargerIdByteArray, 0, placeHolder, sessionKey.length + chargerKey.length + 2
                    ,chargerIdByteArray.length);
            // Summed over the whole array while the last byte is still 0, so it covers every byte
            // before it.
            byte checksum = computeChecksum(placeHolder, 0, placeHolder.length);
            placeHolder[placeHolder.length-1] = checksum;
            byte[] encryptedBytes = EncryptionHelper.encryptBytes(placeHolder,
                    Base64.encodeToString(sessionKey, Base64.NO_WRAP));
            byte[] dataArray = new byte[encryptedBytes.length + 1 + 1];
            dataArray[0] = (byte)0xDF;
            // The length byte is the plain length, unlike the A1 commands, which send the
            // ciphertext length.
            dataArray[1] = (byte)placeHolder.length;
            System.arraycopy(encryptedBytes, 0, dataArray, 2, encryptedBytes.length);
            // The plain packet carries the session and charger keys, so only its size is logged
            Timber.d("String sent : %d bytes", placeHolder.length);
            Timber.d("Checksum : %s", checksum);
            Timber.d("Encrypted string : %s", BleUtils.ByteArraytoHex(dataArray));
            // Set just before the write so that writeHouseKeeping reports its result to
            // statusListener.
            activationPending = true;
            writeHouseKeeping(dataArray);
        } catch (Exception e) {
            statusListener.result(false);
        }

    }

    /**
     * True only after a valid 0xDA reply, until clearSession resets it.
     */
    public boolean isAuthenticationComplete() {
        return authenticated;
    }


}

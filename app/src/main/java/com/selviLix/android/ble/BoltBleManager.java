/*
 * Drives one charger over BLE on the Nordic LegacyBleManager and passes connection and
 * authentication events on to the app's BleManagerCallback. One second after connecting it reads
 * activation info from the auth characteristic, picks the AES key and runs a handshake; the
 * handshake's random session key then encrypts booking commands and decrypts the charger's
 * replies. Housekeeping notifications carry handshake, status, OTA-start and energy packets, the
 * OTA characteristic paces the chunked firmware upload, and the charger log characteristic fills
 * the sync maps. These paths share session fields, which are reset on disconnect, and a 30-second
 * timer disconnects if the handshake has not succeeded.
 */
package com.selviLix.android.ble;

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

import com.selviLix.android.ble.callback.ActivationStatusListener;
import com.selviLix.android.ble.callback.BleManagerCallback;
import com.selviLix.android.ble.callback.BoltBleManagerCallbacks;
import com.selviLix.android.ble.callback.ChargingSyncCallback;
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
 * Implements BoltBleManagerCallbacks itself, so both the library's connection events and the
 * notification routing set up in GattCallbackImpl land on methods of this class.
 */
public class BoltBleManager extends LegacyBleManager<BoltBleManagerCallbacks> implements BoltBleManagerCallbacks{
    /**
     * setGattCallbacks(this) makes mCallbacks in GattCallbackImpl point back to this object;
     * mainHandler runs every timer and posted state change on the main looper.
     */
    public BoltBleManager(@NonNull Context context, BleManagerCallback appCallback) {
        super(context);
        this.context = context;
        mainHandler = new Handler(Looper.getMainLooper());

        setGattCallbacks(this);
        this.appCallback = appCallback;
    }

    //firmware charger related
    private String chargerFirmwareVersion = "";
    /**
     * Filled from the activation info: 2 (STATE_ACTIVATED) switches the handshake to
     * connectionAesKey, and any other value keeps defaultAesKey; 0 means not read yet, reset, or a
     * failed parse.
     */
    private int chargerActivationState = 0;
    /**
     * Decrypted activation text split on commas, e.g. "2.1.0,2,ABC123" gives firmware 2.1.0, state
     * 2 and UID ABC123; it is set to null after a parse failure, which is what stops the handshake
     * in onDeviceConnected.
     */
    private String activationPayload = "";
    private String chargerUid = "";
    /**
     * Set from the 0xB4 and 0xB1 status packets; startOTA refuses to start while it is 1.
     */
    private int chargerPowerState = 0;

    /**
     * Ordinals 0, 1 and 2 line up with the raw chargerPowerState values given in the comments.
     */
    public enum ChargerPowerState {
        CHARGER_STATUS_UNKNOWN, // 0
        CHARGER_STATUS_ON,      // 1
        CHARGER_STATUS_OFF      // 2
    }

    /**
     * Activation state values as parsed from the auth characteristic; only STATE_ACTIVATED changes
     * which key the handshake uses.
     */
    public static final int STATE_INITIALIZED = 1;
    public static final int STATE_ACTIVATED = 2;

    //auth related
    private byte[] sessionKey;
    /**
     * The handshake ciphertext last sent, kept so the charger's 0xDA reply can be checked against
     * it.
     */
    private byte[] expectedHandshakeCipher;
    /**
     * Fixed key string in the same URL-safe, no-wrap Base64 form as the session key strings; it is
     * the only key used to decrypt the activation info, and it is the handshake key for chargers
     * that are not activated.
     */
    private final String defaultAesKey = Base64.encodeToString("AES_KEY_16_BYTES".getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
    /**
     * Key passed to connectToDevice, or defaultAesKey when that was null; it becomes activeAesKey
     * only for an activated charger.
     */
    private String connectionAesKey = null;
    /**
     * Encrypts the handshake and decrypts the stored copy during verification; it is set to null
     * when the activation info cannot be parsed.
     */
    private String activeAesKey = null;
    /**
     * authenticating runs from sending the handshake until a matching reply arrives; the 30-second
     * timer posted in onDeviceConnected reads both flags to decide whether to give up.
     */
    private boolean authenticating = false;
    private boolean authenticated = false;
    /**
     * Static, so every instance shares it; each connect stamps it and each disconnect sets it to
     * 0, which lets a pending auth timer see that its own connection is gone.
     */
    private static long connectTimestamp;

    /**
     * While activationPending is set, the next housekeeping write to finish reports the activation
     * result to activationListener.
     */
    private boolean activationPending = false;
    private boolean activationSucceeded = false;
    private ActivationStatusListener activationListener;

    private OtaStatusListener otaListener;
    private File otaFile;
    /**
     * otaInProgress gates the reaction to the 0xB5 reply; a disconnect while it is set and
     * otaCompleted is not makes onDeviceDisconnected report an OTA error.
     */
    private boolean otaInProgress = false;
    private boolean otaCompleted = false;

    /**
     * The whole firmware image is held in memory. otaOffset counts the bytes the charger has
     * acknowledged, and otaChunkSize and otaChecksum describe the chunk still awaiting
     * acknowledgement.
     */
    private byte[] otaFileBytes;
    private int otaOffset = 0;
    private int otaChunkSize = 0;
    private byte otaChecksum = 0;

    /**
     * Delay in milliseconds of the authentication timer posted in onDeviceConnected.
     */
    private final int timeoutMillis = 30000;
    private final int stateInitialized = STATE_INITIALIZED;
    private final int stateActivated = STATE_ACTIVATED;

    private final Context context;
    private final BleManagerCallback appCallback;

    /**
     * Key of the detail entry that later 0x43 log packets are appended to.
     */
    private String currentChargingKey;
    /**
     * Each is a "text,energy" string from a 0xB2 packet, one per energy type; both go back to null
     * with the session reset.
     */
    private String currentBookingEnergy;
    private String previousBookingEnergy;

    private final Handler mainHandler;

    /**
     * Replaced by a fresh map at the start of each sync and filled from charger log packets; the
     * values are URL-safe Base64 of raw packets.
     */
    private HashMap<String, String> chargingDetailMap;
    private HashMap<String, String> chargingSummaryMap;

    /**
     * Receives the result of whichever sync is running; one field is enough because only one sync
     * may run at a time.
     */
    private ChargingSyncCallback syncCallback;

    /**
     * The command, housekeeping, auth and charger log characteristics all live in this service;
     * the OTA characteristic lives in a separate service.
     */
    private static final UUID serviceUuid = UUID.fromString("4fafc201-1fb5-459e-8fcc-c5c9c331914b");
    private static final UUID commandCharUuid = UUID.fromString("beb5483e-36e1-4688-b7f5-ea07361b26b8");
    private static final UUID houseKeepingCharUuid = UUID.fromString("beb5483e-36e1-4688-b7f5-ea07361b26a8");
    private static final UUID authCharUuid = UUID.fromString("beb5483e-36e1-4688-b7f5-ea07361b12a4");
    private static final UUID chargerLogCharUuid = UUID.fromString("beb5483e-36e1-4688-b7f5-ea07361b12b4");

    private static final UUID otaServiceUuid = UUID.fromString("d804b643-6ce7-4e81-9f8a-ce0f699085eb");
    private static final UUID otaCharUuid = UUID.fromString("d804b644-6ce7-4e81-9f8a-ce0f699085eb");

    /**
     * Reasons passed to ChargingSyncCallback.onSyncComplete: the COMPLETE values come with true on
     * success, and the IN_PROGRESS values come with false when a sync is already running.
     */
    public static final String CHARGING_DETAIL_SYNC_COMPLETE = "charging_detail_sync_complete";
    public static final String CHARGING_SUMMARY_SYNC_COMPLETE = "charging_summary_sync_complete";
    public static final String CHARGING_DETAIL_SYNC_IN_PROGRESS = "charging_detail_sync_in_progress";
    public static final String CHARGING_SUMMARY_SYNC_IN_PROGRESS = "charging_summary_sync_in_progress";

    private boolean detailSyncInProgress = false;
    private boolean summarySyncInProgress = false;

    /**
     * Same text as the literal that joins detail packets in
     * onChargerLogCharacteristicDataReceived.
     */
    private final String packetBreakMarker = "<pkt-brk>";

    // minimum firmware version that supports charging log sync
    String minVersion = "2.0.0";

    // characteristics
    private BluetoothGattCharacteristic commandCharacteristic;
    /**
     * Looked up in isRequiredServiceSupported; each send helper writes to one of them.
     */
    private BluetoothGattCharacteristic houseKeepingCharacteristic;
    private BluetoothGattCharacteristic otaCharacteristic;
    private BluetoothGattCharacteristic authCharacteristic;
    private BluetoothGattCharacteristic chargerLogCharacteristic;

    private boolean reconnectPending = true;

    /**
     * The reset is posted to the main looper, so it runs after the current callback returns and in
     * order with other posted work. chargerUid, the AES keys, expectedHandshakeCipher and the sync
     * maps keep their values until the next connection overwrites them.
     */
    private void clearSessionState() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                authenticating = false;
                authenticated = false;
                otaInProgress = false;
                otaCompleted = false;
                activationPending = false;
                activationSucceeded = false;
                detailSyncInProgress = false;
                summarySyncInProgress = false;
                sessionKey = null;
                currentBookingEnergy = null;
                previousBookingEnergy = null;
                chargerPowerState = 0;
                chargerActivationState = 0;
                chargerFirmwareVersion = "";
                activationPayload = "";
                Timber.d("clearing session related variables");
            }
        });
    }


    /**
     * Queues a write to the command characteristic; the result is only logged, so callers learn
     * nothing about a failed write.
     */
    private void sendCommand(byte[] bytes) {
        writeCharacteristic(commandCharacteristic, bytes).done(new SuccessCallback() {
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
     * Used for the handshake, activation, the OTA request and status acknowledgements. Only
     * activation reacts to the result: if activationPending is set when any housekeeping write
     * finishes, that outcome becomes the activation result and the flag is cleared, so the
     * listener is told once.
     */
    private void sendHouseKeeping(byte[] bytes) {
        writeCharacteristic(houseKeepingCharacteristic, bytes).done(new SuccessCallback() {
            @Override
            public void onRequestCompleted(@NonNull BluetoothDevice device) {
                Timber.d("house_keeping_write_successful");
                if(activationPending){
                    activationPending = false;
                    activationSucceeded = true;
                    activationListener.result(true);
                }
            }
        }).fail(new FailCallback() {
            @Override
            public void onRequestFailed(@NonNull BluetoothDevice device, int status) {
                Timber.d("house_keeping_write_fail with status : "+status);
                if(activationPending){
                    activationPending = false;
                    activationSucceeded = false;
                    activationListener.result(false);
                }
            }
        }).enqueue();
    }

    /**
     * Starts a log sync; the data comes back as notifications on the same characteristic.
     */
    private void sendChargerLogRequest(byte[] bytes){
        writeCharacteristic(chargerLogCharacteristic, bytes).done(new SuccessCallback() {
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
     * Carries every OTA packet: the start header, the chunks and the end marker. Upload progress
     * is driven by the charger's notifications, not by these write results.
     */
    private void sendOtaChunk(byte[] bytes){
        writeCharacteristic(otaCharacteristic, bytes).done(new SuccessCallback() {
            @Override
            public void onRequestCompleted(@NonNull BluetoothDevice device) {
                Timber.d("ota_write_successful");
            }
        }).fail(new FailCallback() {
            @Override
            public void onRequestFailed(@NonNull BluetoothDevice device, int status) {
                Timber.d("ota_write_fail");
            }
        }).enqueue();
    }

    /**
     * Asks for status packet type 1 at once and type 2 one second later; both are framed as 0xA2
     * followed by the type byte.
     */
    private void sendStatusRequest(){

        byte[] bytes = new byte[2];
        bytes[0] = (byte) 0xA2; // marker byte
        bytes[1] = (byte) 0x01; // packet type
        sendCommand(bytes);

        bytes[1] = (byte) 0x02; // packet type
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendCommand(bytes);
            }
        },1000);

    }

    /**
     * Generates a session key and sends the encrypted handshake to the charger
     */
    private void sendPasswordHandshake() {
        // Arms the 0xDA branch in onHouseKeepingCharacteristicDataReceived and tells the auth
        // timer that a handshake is under way.
        authenticating = true;

        //session key generation unique for every connection
        sessionKey = generateSessionKey();

        //data formation : <session_key><current time in ms><checksum>
        byte[] bytes = buildHandshakePayload(sessionKey);

        Timber.d("generating password handshake bytes");

        try {
            // Encrypted with activeAesKey as chosen by parseActivationInfo; the ciphertext is kept
            // in expectedHandshakeCipher for checking the reply and is sent behind a 0xDA type
            // byte.
            byte[] encryptedBytes =  EncryptionHelper.encryptBytes(bytes,activeAesKey);
            Timber.d("encrypted handshake bytes : " + HexUtils.toHexString(encryptedBytes));
            expectedHandshakeCipher = encryptedBytes;
            byte[] payload = new byte[1 + encryptedBytes.length];
            payload[0] = (byte) 0xDA; // HS_Req byte (packet type)
            System.arraycopy(encryptedBytes, 0, payload, 1, encryptedBytes.length);
            sendHouseKeeping(payload);

            //decrypting it
            byte[] decryptedBytes = EncryptionHelper.decryptBytes(expectedHandshakeCipher,activeAesKey);
            Timber.d("decrypted handshake bytes : %d bytes", decryptedBytes.length);
        } catch (Exception e) {
            failAuthentication("exception while decrypting handshake byte");
        }
    }

    /**
     * The auth characteristic value is decrypted with defaultAesKey and split on commas into
     * firmware version, activation state and UID, and only state 2 moves the handshake to
     * connectionAesKey. Any failure clears the parsed values, leaves activationPayload null so
     * onDeviceConnected skips the handshake, and disconnects through failAuthentication. Failures
     * include a bad decryption, fewer than three fields or a state that is not a number.
     */
    private void parseActivationInfo(byte[] value) {
        try {
            byte[] encrypted = value;
            byte[] decrypted = EncryptionHelper.decryptBytes(encrypted,defaultAesKey);

            activationPayload = new String(decrypted);
            String[] activationPayloadArray = activationPayload.split(",");

            chargerFirmwareVersion = activationPayloadArray[0];
            chargerActivationState = Integer.parseInt(activationPayloadArray[1]);
            chargerUid = activationPayloadArray[2];

            if(chargerActivationState == STATE_ACTIVATED){
                activeAesKey = connectionAesKey;
            }else{
                activeAesKey = defaultAesKey;
            }

        } catch (Exception e) {
            activationPayload = null;
            chargerFirmwareVersion = "";
            chargerActivationState = 0;
            chargerUid = "";
            activeAesKey = null;
            failAuthentication("exception while parsing activation info");
        }

    }

    /**
     * Returns 16 fresh SecureRandom bytes; it is called once per handshake, so each connection
     * gets its own session key.
     */
    private byte[] generateSessionKey() {
        SecureRandom r = new SecureRandom();
        byte[] bytes = new byte[16];
        r.nextBytes(bytes);
        return bytes;
    }

    /**
     * builds the data for handshake => <session_key><current_time_ms><checksum>
     */
    private byte[] buildHandshakePayload(byte[] sessionKey) {
        // The checksum is the unsigned byte-wise sum of the session key and time bytes, cut to its
        // low 8 bits: bytes summing to 0x0A37 give 0x37.
        final byte[] currentTimeMs = HexUtils.longToBytes(System.currentTimeMillis());
        int sum = 0;

        // sum over session_key
        for (byte b : this.sessionKey) {
            sum += b & 0xFF;
        }

        // sum over currentTimeMs
        for (byte b : currentTimeMs) {
            sum += b & 0xFF;
        }

        byte checkSum = (byte) (sum & 0xFF);
        byte[] bytes = new byte[this.sessionKey.length + currentTimeMs.length + 1];
        System.arraycopy(this.sessionKey, 0, bytes, 0, this.sessionKey.length);
        System.arraycopy(currentTimeMs, 0, bytes, this.sessionKey.length, currentTimeMs.length);
        bytes[bytes.length - 1] = checkSum;
        return bytes;
    }

    /**
     * Tells the app first, then queues the disconnect; disconnectSuccessCallback or
     * disconnectFailCallback later reports the outcome through onDeviceDisconnected.
     */
    private void failAuthentication(String failureReason) {
        Timber.d("disconnectFromDevice: authentication failed due to " + failureReason);
        appCallback.onAuthenticationFailed();
        disconnectFromDevice(disconnectSuccessCallback,disconnectFailCallback);
    }

    /*
    Function to activate charger with given aesKey and charger uid
     */
    public void activateCharger(byte[] aesKeyBytes, String chargerUID, ActivationStatusListener statusListener) {
        activationListener = statusListener;

        try {
            byte[] uidBytes = chargerUID.getBytes();

            // session key(16) + aes key(16) + type + uid length, then uid and checksum
            byte[] plainText = new byte[uidBytes.length+34+1];
            // Needs the session key from this connection's handshake. With a 16-byte AES key and
            // an 8-byte UID the plaintext is 43 bytes: key at 0-15, AES key at 16-31, type 0x02 at
            // 32, UID length at 33, UID at 34-41 and checksum at 42.
            System.arraycopy(sessionKey,0,plainText,0, sessionKey.length);
            System.arraycopy(aesKeyBytes,0,plainText,sessionKey.length, aesKeyBytes.length);

            plainText[sessionKey.length+aesKeyBytes.length] =(byte) 0x02;
            plainText[sessionKey.length+aesKeyBytes.length+1] =(byte) uidBytes.length;

            System.arraycopy(uidBytes,0,plainText,sessionKey.length+aesKeyBytes.length+1+1,uidBytes.length);
            // The checksum slot is still zero here, so summing the whole array covers everything
            // before it.
            byte checkSum = computeChecksum(plainText,0,plainText.length);
            plainText[plainText.length-1] = checkSum;
            // Encrypted with the session key rather than an AES key; the frame is 0xDF, then the
            // plaintext length (43 in the example), then the ciphertext.
            byte[] encryptedText = EncryptionHelper.encryptBytes(plainText,Base64.encodeToString(sessionKey,Base64.NO_WRAP | Base64.URL_SAFE));

            byte[] encryptedBytes = new byte[1+1+encryptedText.length];

            encryptedBytes[0] =(byte) 0xDF;
            encryptedBytes[1] = (byte) plainText.length;
            System.arraycopy(encryptedText,0,encryptedBytes,1+1,encryptedText.length);

            Timber.d("Checksum : %s",checkSum);
            Timber.d("Encrypted string : %s",HexUtils.toHexString(encryptedBytes));

            // Set just before the write so that sendHouseKeeping's result callback reports the
            // outcome; an exception before this point reports false directly and leaves the flag
            // clear.
            activationPending = true;
            sendHouseKeeping(encryptedBytes);
        } catch (Exception e) {
            statusListener.result(false);
        }
    }

    /**
     * Reads the whole file into otaFileBytes, refuses while chargerPowerState is 1, then sends the
     * 0xA4 request over housekeeping. After that, each step waits for the charger: 0xB5 on
     * housekeeping triggers the size header, 0xB6 on the OTA characteristic starts the chunks,
     * 0xB7 acknowledges each chunk and 0xB8 gives the result. Read errors and the power check
     * report through onOtaError and leave otaInProgress untouched.
     */
    public void startOTA(String path, OtaStatusListener listener){
        otaListener = listener;
        otaFile = new File(path);
        otaFileBytes = new byte[(int) otaFile.length()];
        try {

            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(otaFile));
            bis.read(otaFileBytes, 0, otaFileBytes.length);
            bis.close();

        }catch (FileNotFoundException e){
            listener.onOtaError("File not found");
            return;
        }catch (IOException e){
            listener.onOtaError("IO Exception");
            return;
        }
        if(chargerPowerState == 1){
            listener.onOtaError("Can't do OTA if charger is ON");
            return;
        }
        otaInProgress = true;
        otaCompleted = false;
        byte[] bytes = new byte[1];
        bytes[0] = (byte) 0xA4; // OTA_Request byte
        sendHouseKeeping(bytes);
    }

    /**
     * Sends the chunk that starts at otaOffset. The offset moves only when a 0xB7 acknowledgement
     * echoes the right checksum, so a mismatched echo makes this resend the same range; once the
     * offset reaches the file length, the end marker goes out instead.
     */
    private void sendNextOtaChunk(){

        if(otaOffset >= otaFileBytes.length){

            sendOtaEndMarker();
            return;
        }

        // At most 508 data bytes per chunk, so a 1200-byte file goes out as 508, 508 and 184.
        int chunkSize = Math.min(508, otaFileBytes.length - otaOffset);

        if(chunkSize == 0){
            sendOtaEndMarker();
            return;
        }
        otaChunkSize = chunkSize;
        Timber.d("OTA file bytes sent : " + chunkSize);

        // header(1) + length(2) + data + checksum(1)
        byte[] bytes = new byte[chunkSize+3+1];
        bytes[0] = (byte) 0xA7; // Writing_File_Byte
        // The length field counts data plus checksum: 508 + 1 = 509 = 0x1fd is padded to "01fd"
        // and converted by HexUtils.fromHexString into the two bytes copied at index 1.
        String payloadLength = Integer.toHexString(chunkSize+1);
        byte[] length = HexUtils.fromHexString(StringUtils.leftPad(payloadLength,4,'0'));
        System.arraycopy(length,0,bytes,1,length.length);
        System.arraycopy(otaFileBytes,otaOffset,bytes,3,chunkSize);
        // The trailing slot is still zero, so the checksum is the low byte of the data sum; it is
        // kept in otaChecksum to compare with the acknowledgement.
        byte checksum = computeChecksum(bytes,3,bytes.length);
        otaChecksum = checksum;
        bytes[bytes.length-1] = checksum;

        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendOtaChunk(bytes);
            }
        },10);

    }

    /**
     * Sends a single 0xA8 byte on the OTA characteristic after 10 ms; the 0xB8 branch of
     * onOtaCharacteristicDataReceived then takes the final result.
     */
    private void sendOtaEndMarker(){
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                byte[] bytes = new byte[1];
                bytes[0] = (byte) 0xA8; // ending_packet
                sendOtaChunk(bytes);
            }
        },10);
    }


    /**
     * Sends 0xA6 followed by the file size as four big-endian bytes: 300000 bytes is 0x493e0,
     * padded to "000493e0", giving 00 04 93 E0.
     */
    private void sendOtaStartHeader(){
        byte[] bytes = new byte[1+4];
        bytes[0] = (byte) 0xA6; // starting_packet
        String fileSize = Long.toHexString((int) otaFile.length());
        byte[] cr = HexUtils.fromHexString(StringUtils.leftPad(fileSize,8,'0'));
        System.arraycopy(cr,0,bytes,1,4);
        sendOtaChunk(bytes);
    }

    /**
     * Sums bytes[from] up to but not including bytes[to] as unsigned values and keeps the low 8
     * bits, so 0xF0 + 0x20 = 0x110 gives 0x10. An empty range gives 0.
     */
    private byte computeChecksum(byte[] bytes,int from, int to){
        int i = 0;
        for(int j = from; j < to; j++){
            byte b = bytes[j];
            i += b & 0xFF;
        }
        return (byte) (i & 0xFF);
    }

    // disconnect logic
    public void disconnectFromDevice(SuccessCallback successCallback, FailCallback failCallback){
        Timber.d("disconnectFromDevice called");
        disableNotifications(commandCharacteristic).enqueue();
        disableNotifications(houseKeepingCharacteristic).enqueue();
        disableNotifications(otaCharacteristic).enqueue();
        disconnect().done(successCallback).fail(failCallback).enqueue();
    }

    /**
     * Used by failAuthentication; both callbacks report the disconnect to the app, with true only
     * when the request completed.
     */
    private final SuccessCallback disconnectSuccessCallback = new SuccessCallback() {
        @Override
        public void onRequestCompleted(@NonNull BluetoothDevice device) {
            Timber.d("disconnect_successful");
            appCallback.onDeviceDisconnected(device, true);
        }
    };

    private final FailCallback disconnectFailCallback = new FailCallback() {
        @Override
        public void onRequestFailed(@NonNull BluetoothDevice device, int status) {
            Timber.d("disconnect_fail");
            appCallback.onDeviceDisconnected(device, false);
        }
    };

    /**
     * Returns without calling back when the firmware version is empty or compares below
     * minVersion, e.g. "1.9.4" against "2.0.0". Only one sync of either kind may run, and a busy
     * request is answered at once with false and the running kind's reason. Otherwise the map is
     * replaced, the callback is stored, and a single 0xA6 byte on the charger log characteristic
     * starts the transfer, which ends with the SYNCED packet.
     */
    public void startChargingSummarySync(ChargingSyncCallback callback){

        if(chargerFirmwareVersion==null || chargerFirmwareVersion.isEmpty() || new Version(chargerFirmwareVersion).compareTo(new Version(minVersion)) < 0){
            return;
        }

        if(detailSyncInProgress){
            callback.onSyncComplete(false, CHARGING_DETAIL_SYNC_IN_PROGRESS);
            return;
        }

        if(summarySyncInProgress){
            callback.onSyncComplete(false, CHARGING_SUMMARY_SYNC_IN_PROGRESS);
            return;
        }

        syncCallback = callback;
        summarySyncInProgress = true;
        chargingSummaryMap = new HashMap<>();

        byte[] bytes = new byte[1];
        bytes[0] = (byte) 0xA6;
        // Summaryoriginal_packet_msg
        sendChargerLogRequest(bytes);
    }

    /**
     * Same version gate and busy checks as the summary sync; it differs only in its flag, its map
     * and the 0xA5 request byte.
     */
    public void startChargingDetailSync(ChargingSyncCallback callback){

        if(chargerFirmwareVersion==null || chargerFirmwareVersion.isEmpty() || new Version(chargerFirmwareVersion).compareTo(new Version(minVersion)) < 0){
            return;
        }

        if(detailSyncInProgress){
            callback.onSyncComplete(false, CHARGING_DETAIL_SYNC_IN_PROGRESS);
            return;
        }

        if(summarySyncInProgress){
            callback.onSyncComplete(false, CHARGING_SUMMARY_SYNC_IN_PROGRESS);
            return;
        }

        syncCallback = callback;
        detailSyncInProgress = true;
        chargingDetailMap = new HashMap<>();

        byte[] bytes = new byte[1];
        bytes[0] = (byte) 0xA5; // detailoriginal_packet_msg

        sendChargerLogRequest(bytes);
    }


    /**
     * Builds the plain command [id length][booking id bytes][status][outlet][4-byte cut-off],
     * encrypts it with the session key and frames it as 0xA1, cipher length, cipher. For "ab12"
     * and 3600 seconds the plain bytes are 04 'a' 'b' '1' '2' 01 01 00 00 0E 10, since 3600 =
     * 0xe10 is padded to "00000e10". The id length is stored in a single byte.
     */
    public void turnChargerOn(String bookingId, int chargingCutOffTime){
        Timber.d("Turning Charger on for "+ chargingCutOffTime + " seconds ");
        byte[] bookingIdByte = bookingId.getBytes();
        // uid size + uid + charging status + outlet + charging time(4)
        byte[] bytes = new byte[1+bookingIdByte.length+1+1+4];

        bytes[0] = (byte) bookingIdByte.length;

        System.arraycopy(bookingIdByte,0,bytes,1,bookingIdByte.length);
        bytes[bookingIdByte.length+1] = (byte) 1; // 1 for charger on, 2 for off
        bytes[bookingIdByte.length+1+1] = (byte) 1; // outlet

        String cr = Long.toHexString(chargingCutOffTime);
        byte[] cutOffTime = HexUtils.fromHexString(StringUtils.leftPad(cr,8,'0'));

        System.arraycopy(cutOffTime,0,bytes,bookingIdByte.length+1+1+1,4);

        // encrypting
        try {
            // sessionKey is null before a handshake and after a session reset; any exception here
            // ends the call with nothing sent and nothing reported.
            byte[] encrypted = EncryptionHelper.encryptBytes(bytes,Base64.encodeToString(sessionKey,Base64.NO_WRAP | Base64.URL_SAFE));
            byte[] str = new byte[1+1+encrypted.length];
            str[0] = (byte) 0xA1; // command byte
            str[1] = (byte) encrypted.length; // Length of the string
            System.arraycopy(encrypted,0,str,1+1,encrypted.length);
            sendCommand(str);
            Timber.d("String sent : %s",HexUtils.toHexString(str));
            Timber.d("Encrypted string : %s",HexUtils.toHexString(encrypted));

        } catch (Exception e) {
        }
    }

    /**
     * Same frame as turnChargerOn with status 2, outlet 0 and a zero cut-off.
     */
    public void turnChargerOff(String bookingId) {
        Timber.d("Turning Charger off");
        byte[] bookingIdByte = bookingId.getBytes();
        // uid size + uid + charging status + outlet + charging time(4)
        byte[] bytes = new byte[1+bookingIdByte.length+1+1+4];
        bytes[0] = (byte) bookingIdByte.length;

        System.arraycopy(bookingIdByte,0,bytes,1,bookingIdByte.length);
        bytes[bookingIdByte.length+1] = (byte) 2; // 1 for charger on, 2 for off
        bytes[bookingIdByte.length+1+1] = (byte) 0; // outlet

        String cr = Long.toHexString(0);
        byte[] cutOffTime = HexUtils.fromHexString(StringUtils.leftPad(cr,8,'0'));

        System.arraycopy(cutOffTime,0,bytes,bookingIdByte.length+1+1+1,4);

        try {
            byte[] encrypted = EncryptionHelper.encryptBytes(bytes,Base64.encodeToString(sessionKey,Base64.NO_WRAP | Base64.URL_SAFE));
            byte[] str = new byte[1+1+encrypted.length];
            str[0] = (byte) 0xA1; // command byte
            str[1] = (byte) encrypted.length; // Length of the string
            System.arraycopy(encrypted,0,str,1+1,encrypted.length);
            sendCommand(str);
            Timber.d("String sent : %s",HexUtils.toHexString(str));
            Timber.d("Encrypted string : %s",HexUtils.toHexString(encrypted));

        } catch (Exception e) {
        }
    }

    /**
     * Same frame as turnChargerOn with status 5 and zeros for outlet and cut-off.
     */
    public void sendEndBookingCommandToCharger(String bookingId) {
        Timber.d("Sending end booking command");
        byte[] bookingIdByte = bookingId.getBytes();
        // uid size + uid + charging status + outlet + charging time(4)
        byte[] bytes = new byte[1+bookingIdByte.length+1+1+4];

        bytes[0] = (byte) bookingIdByte.length;

        System.arraycopy(bookingIdByte,0,bytes,1,bookingIdByte.length);
        bytes[bookingIdByte.length+1] = (byte) 5; // end booking
        bytes[bookingIdByte.length+1+1] = (byte) 0; // outlet

        String cr = Long.toHexString(0);
        byte[] cutOffTime = HexUtils.fromHexString(StringUtils.leftPad(cr,8,'0'));

        System.arraycopy(cutOffTime,0,bytes,bookingIdByte.length+1+1+1,4);

        try {
            byte[] encrypted = EncryptionHelper.encryptBytes(bytes,Base64.encodeToString(sessionKey,Base64.NO_WRAP | Base64.URL_SAFE));
            byte[] str = new byte[1+1+encrypted.length];
            str[0] = (byte) 0xA1; // command byte
            str[1] = (byte) encrypted.length; // Length of the string
            System.arraycopy(encrypted,0,str,1+1,encrypted.length);
            sendCommand(str);
            Timber.d("String sent : %s",HexUtils.toHexString(str));
            Timber.d("Encrypted string : %s",HexUtils.toHexString(encrypted));

        } catch (Exception e) {
        }

    }

    /**
     * Same frame as turnChargerOn with status 4 and zeros for outlet and cut-off.
     */
    public void setCurrentBookingId(String bookingId) {
        byte[] bookingIdByte = bookingId.getBytes();
        // uid size + uid + charging status + outlet + charging time(4)
        byte[] bytes = new byte[1+bookingIdByte.length+1+1+4];
        bytes[0] = (byte) bookingIdByte.length;

        System.arraycopy(bookingIdByte,0,bytes,1,bookingIdByte.length);
        bytes[bookingIdByte.length+1] = (byte) 4; // set current booking
        bytes[bookingIdByte.length+1+1] = (byte) 0; // outlet

        String cr = Long.toHexString(0);
        byte[] cutOffTime = HexUtils.fromHexString(StringUtils.leftPad(cr,8,'0'));

        System.arraycopy(cutOffTime,0,bytes,bookingIdByte.length+1+1+1,4);

        try {
            byte[] encrypted = EncryptionHelper.encryptBytes(bytes,Base64.encodeToString(sessionKey,Base64.NO_WRAP | Base64.URL_SAFE));
            byte[] str = new byte[1+1+encrypted.length];
            str[0] = (byte) 0xA1; // command byte
            str[1] = (byte) encrypted.length; // Length of the string
            System.arraycopy(encrypted,0,str,1+1,encrypted.length);
            sendCommand(str);
            Timber.d("String sent : %s",HexUtils.toHexString(str));
            Timber.d("Encrypted string : %s",HexUtils.toHexString(encrypted));

        } catch (Exception e) {
        }

    }

    /**
     * Sent unencrypted as 0xC2, the power value and the seconds, one byte each. byteValue keeps
     * only the low 8 bits, so 300 seconds goes out as 44, and a null argument throws inside the
     * try so nothing is sent.
     */
    public void setAutoCutOffPowerTimeValue(Integer autoCutOffPowerValue, Integer autoCutOffSeconds) {
        try{
            byte[] bytes = new byte[3];

            bytes[0] = (byte) 0xC2;
            bytes[1] = autoCutOffPowerValue.byteValue();
            bytes[2] = autoCutOffSeconds.byteValue();

            sendCommand(bytes);
            Timber.d("auto cutoff and power outage string sent : %s",HexUtils.toHexString(bytes));

        } catch (Exception e) {
        }
    }

    /**
     * Sent unencrypted as 0xC1 plus one byte of seconds, cut to the low 8 bits in the same way.
     */
    public void setAutoCutOffPowerTimeNoCharging(Integer autoCutOffSecondsNoCharging){
        try {
            byte[] bytes = new byte[2];

            bytes[0] = (byte) 0xC1;
            bytes[1] = autoCutOffSecondsNoCharging.byteValue();

            sendCommand(bytes);
            Timber.d("auto cutoff for no charging string sent : %s",HexUtils.toHexString(bytes));
        } catch (Exception e) {
        }

    }

    /**
     * Stores the key for the coming handshake before any adapter check, so the key changes even
     * when no connection starts. A disabled adapter, or one not in STATE_ON, only logs, and a
     * manager that is not disconnected ignores the call. Otherwise the connect request is retried
     * up to 3 times, 500 ms apart.
     */
    public void connectToDevice(String deviceAddress, @Nullable String connectionAesKey){

        if(connectionAesKey==null){
            this.connectionAesKey = defaultAesKey;
        }else {
            this.connectionAesKey = connectionAesKey;
        }

        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if(!bluetoothAdapter.isEnabled()){
            Timber.d("bt_adapter_disabled");
            return;
        }

        if(bluetoothAdapter.getState()!= BluetoothAdapter.STATE_ON){
            Timber.d("bt_adapter_not_on");
        } else {

            Timber.d("attempting to connect with : "+deviceAddress);

            if(getConnectionState()!= BluetoothAdapter.STATE_DISCONNECTED){
                //Already connecting or connected
                return;
            } else {
                // Start connecting
                connect(bluetoothAdapter.getRemoteDevice(deviceAddress))
                        .retry(3, 500)
                        .done(new SuccessCallback() {
                            @Override
                            public void onRequestCompleted(@NonNull BluetoothDevice device) {
                                Timber.d("connection_successful with : " + device.getName());
                            }
                        })
                        .fail(new FailCallback() {
                            @Override
                            public void onRequestFailed(@NonNull BluetoothDevice device, int status) {
                                Timber.d("connection_unsuccessful with : " + device.getName()+", status : "+status);
                            }
                        })
                        .enqueue();
            }

        }

    }

    public String getChargerUID() {
        return chargerUid;
    }

    public int getChargerActivationState(){
        return chargerActivationState;
    }

    @NonNull
    @Override
    protected BleManagerGattCallback getGattCallback() {
        return new GattCallbackImpl(); // the library asks for it in its constructor, before fields are set
    }

    private class GattCallbackImpl extends BleManagerGattCallback {

        /**
         * Routes each characteristic's notifications to the matching on…DataReceived method of
         * this class, then queues the MTU request and the four notification enables, which the
         * library runs in that order.
         */
        @Override
        protected void initialize() {
            super.initialize();
            setNotificationCallback(commandCharacteristic).with((device,data)->{
                data.getStringValue(0);
                ((BoltBleManagerCallbacks) mCallbacks).onCommandCharacteristicDataReceived(data);
            });

            setNotificationCallback(houseKeepingCharacteristic).with((device,data)->{
                data.getStringValue(0);
                ((BoltBleManagerCallbacks) mCallbacks).onHouseKeepingCharacteristicDataReceived(data);

            });

            setNotificationCallback(otaCharacteristic).with((device,data)->{
                data.getStringValue(0);
                ((BoltBleManagerCallbacks) mCallbacks).onOtaCharacteristicDataReceived(data);
            });

            setNotificationCallback(chargerLogCharacteristic).with((device,data)->{
                data.getStringValue(0);
                ((BoltBleManagerCallbacks) mCallbacks).onChargerLogCharacteristicDataReceived(data);
            });
            // 512 equals one full OTA chunk packet: 508 data bytes plus 4 header and checksum
            // bytes.
            requestMtu(512).enqueue();
            enableNotifications(commandCharacteristic).enqueue();
            enableNotifications(houseKeepingCharacteristic).enqueue();
            enableNotifications(otaCharacteristic).enqueue();
            enableNotifications(chargerLogCharacteristic).enqueue();

        }

        /**
         * Called after service discovery: it caches the characteristics and accepts the device
         * only if command, housekeeping, OTA and auth were all found; the charger log
         * characteristic is cached when present but is not required.
         */
        @Override
        public boolean isRequiredServiceSupported(@NonNull BluetoothGatt gatt) {
            BluetoothGattService commandService, otaService;


            commandService = gatt.getService(serviceUuid);

            if(commandService != null){
                commandCharacteristic = commandService.getCharacteristic(commandCharUuid);
                houseKeepingCharacteristic = commandService.getCharacteristic(houseKeepingCharUuid);
                authCharacteristic = commandService.getCharacteristic((authCharUuid));
                chargerLogCharacteristic = commandService.getCharacteristic(chargerLogCharUuid);
            }

            otaService = gatt.getService(otaServiceUuid);

            if(otaService != null){
                otaCharacteristic = otaService.getCharacteristic(otaCharUuid);
            }
            
            return commandCharacteristic!=null && houseKeepingCharacteristic!=null && otaCharacteristic != null && authCharacteristic != null;
        }

        @Override
        protected void onServicesInvalidated() {
            commandCharacteristic = null;
            reconnectPending = true;
        }
    }

    @Override
    public void onDeviceConnecting(@NonNull BluetoothDevice device) {
        Timber.d("device_connecting");
        appCallback.onDeviceConnecting(device);
    }

    /**
     * Stamps connectTimestamp and schedules two tasks. After 1 s it reads the auth characteristic,
     * parses the activation info and, if parsing succeeded, starts the handshake; after
     * timeoutMillis it checks the outcome.
     */
    @Override
    public void onDeviceConnected(@NonNull BluetoothDevice device) {
        Timber.d("device_connected");
        appCallback.onDeviceConnected(device);

        connectTimestamp = System.currentTimeMillis();
        final long startedTimestamp = connectTimestamp;
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                readCharacteristic(authCharacteristic).with(((device1, data) -> {
                    parseActivationInfo(data.getValue());
                    if(activationPayload != null){
                        sendPasswordHandshake();
                    }
                })).enqueue();
            }
        },1000);


        // The timer counts for this connection only while connectTimestamp still equals its stamp,
        // so a disconnect (which sets 0) or a newer connection makes it return. Otherwise,
        // connected at T and still handshaking past T+30 s, or never authenticated, it disconnects
        // through failAuthentication; once authenticated, it does nothing.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(connectTimestamp != startedTimestamp){
                    return;
                }
                if(authenticating){
                    if(System.currentTimeMillis() - connectTimestamp > timeoutMillis && connectTimestamp!=0){
                        failAuthentication("timeout while authentication in progress");
                    }
                }else if(!authenticated){
                    failAuthentication("timeout while authentication not complete flag set as false");
                }
            }
        },timeoutMillis);

    }

    /**
     * Starts the session reset as soon as the link begins to close; onDeviceDisconnected posts
     * another one.
     */
    @Override
    public void onDeviceDisconnecting(@NonNull BluetoothDevice device) {
        clearSessionState();
        Timber.d("device_disconnecting");
    }

    /**
     * Reports an OTA error if an upload was running and not completed, then zeroes
     * connectTimestamp so a pending auth timer from this connection returns early.
     */
    @Override
    public void onDeviceDisconnected(@NonNull BluetoothDevice device) {
        if(otaInProgress && !otaCompleted && otaListener != null){
            otaListener.onOtaError("OTA aborted due to device disconnect");
        }
        connectTimestamp = 0;
        clearSessionState();
        Timber.d("device_disconnected");
    }

    /**
     * These library events are accepted without action: link loss, discovery, readiness, bonding,
     * errors and unsupported devices.
     */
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
     *
     * @param data
     * Receives the data from commandCharacteristic for commands
     */
    @Override
    public void onCommandCharacteristicDataReceived(Data data) {
        // Command notifications are only logged, and null or empty values are dropped first.
        byte[] commandByteArray = data.getValue();
        if(commandByteArray == null || commandByteArray.length < 1){
            return;
        }
        data.getStringValue(0);
        Timber.d("Command byte received data : "+ HexUtils.toHexString(commandByteArray));
    }


    /**
     *
     * @param data
     * Receives the data from houseKeepingCharacteristic: handshake, status, OTA and energy responses
     */
    @Override
    public void onHouseKeepingCharacteristicDataReceived(Data data) {
        // The first byte selects the packet. 0x05 fails authentication at any time, 0xDA is the
        // handshake reply and is handled only while authenticating, and 0xB5 answers the OTA
        // request. 0xB4, 0xB1 and 0xB2 carry data encrypted with the session key, and any other
        // first byte is ignored.
        byte[] houseKeepingByteArray = data.getValue();
        if(houseKeepingByteArray == null || houseKeepingByteArray.length < 1){
            return;
        }

        data.getStringValue(0);

        if(houseKeepingByteArray[0] == (byte)0x05){
            failAuthentication("auth fail byte 0x05 received ");
        }else if(houseKeepingByteArray.length > 1
                && houseKeepingByteArray[0] == (byte) 0xDA
                && authenticating){
            //bytes comparison
            byte[] handshakeBytes = new byte[houseKeepingByteArray.length-1];
            // Strips the 0xDA type byte; what remains is checked against expectedHandshakeCipher.
            System.arraycopy(houseKeepingByteArray,1,handshakeBytes,0,handshakeBytes.length);

            // quick verify
            if(handshakeBytes.length != expectedHandshakeCipher.length){
                failAuthentication("length mismatch in handshake");
                return;
            } else if(Arrays.equals(handshakeBytes,expectedHandshakeCipher)){
                failAuthentication("length equal but content mismatch in handshake");
                return;
            } else {
                try {
                    // full verification
                    byte[] decryptedExpectedHandshakeBytes = EncryptionHelper.decryptBytes(expectedHandshakeCipher,activeAesKey);
                    byte[] decryptedReceivedHandshakeBytes = EncryptionHelper.decryptBytes(handshakeBytes,Base64.encodeToString(sessionKey,Base64.NO_WRAP | Base64.URL_SAFE));

                    // On a match, the flags flip and the app is told on the main looper, which
                    // also keeps the auth timer from failing this connection.
                    if(Arrays.equals(decryptedExpectedHandshakeBytes,decryptedReceivedHandshakeBytes)){
                        // connection is set
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                authenticating = false;
                                authenticated = true;
                                appCallback.onAuthenticationSuccessful();
                            }
                        });

                    }else {
                        failAuthentication("decrypted array content mismatch");
                    }
                } catch (Exception e) {
                    failAuthentication("exception while trying to decrypt handshake byte array");
                }
            }
        }else if(houseKeepingByteArray[0] == (byte) 0xB4){

            // Status packet: after decryption, byte 0 is the packet type, byte 1 the power state
            // and bytes 7 onward the firmware version text, which replaces the version from the
            // activation info. The type is echoed back as 0xA3 plus the type after 500 ms, and a
            // fresh status request follows after 1 s. Decryption or indexing errors drop the
            // packet without any report.
            byte[] str = new byte[houseKeepingByteArray.length-1];   //crop the byte array
            System.arraycopy(houseKeepingByteArray,1,str,0,str.length);

            try {
                byte[] strDecrypted =  EncryptionHelper.decryptBytes(str,Base64.encodeToString(sessionKey,Base64.NO_WRAP | Base64.URL_SAFE));
                byte stat = strDecrypted[0]; // packet type
                chargerPowerState = strDecrypted[1];
                byte[] fw = Arrays.copyOfRange(strDecrypted,7,strDecrypted.length);

                chargerFirmwareVersion = new String(fw);

                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendHouseKeeping(buildPacketHeader(stat));
                    }
                }, 500);


                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendStatusRequest();
                    }
                }, 1000);

            } catch (Exception e) {
            }
        }else if(houseKeepingByteArray[0] == (byte) 0xB1){

            // Power status packet: only decrypted byte 4 is kept, as chargerPowerState, and errors
            // drop the packet.
            byte[] str = new byte[houseKeepingByteArray.length-1];   //crop the byte array
            System.arraycopy(houseKeepingByteArray,1,str,0,str.length);

            try {
                byte[] strDecrypted =  EncryptionHelper.decryptBytes(str,Base64.encodeToString(sessionKey,Base64.NO_WRAP | Base64.URL_SAFE));
                chargerPowerState = strDecrypted[4];
            } catch (Exception e) {
            }
        }else if(houseKeepingByteArray[0] == (byte) 0xB5) {
            // Reply to the 0xA4 OTA request; it is acted on only while otaInProgress, and the size
            // header follows 500 ms after onOtaStarted.
            if(otaInProgress){
                otaListener.onOtaStarted();
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendOtaStartHeader();
                    }
                }, 500);
            }
        }else if(houseKeepingByteArray[0] == (byte) 0xB2) {
            // Energy packet: decrypted byte 0 picks current (1) or previous (2), and byte 1 is the
            // length n of the text starting at index 2, followed by 4 big-endian energy bytes.
            // With text "12:30" and energy bytes 00 00 01 F4, the stored string is "12:30,500".
            // Other type values are parsed but not stored.
            byte[] str = new byte[houseKeepingByteArray.length-1];   //crop the byte array
            System.arraycopy(houseKeepingByteArray,1,str,0,str.length);

            try {
                byte[] strDecrypted =  EncryptionHelper.decryptBytes(str,Base64.encodeToString(sessionKey,Base64.NO_WRAP | Base64.URL_SAFE));
                byte energyType = strDecrypted[0]; // 1-> current energy, 2->previous energy
                byte nameLength = strDecrypted[1];
                byte[] sessionTimeInBytes = new byte[nameLength];
                System.arraycopy(strDecrypted,2,sessionTimeInBytes,0,sessionTimeInBytes.length);

                byte[] energyInBytes = new byte[4];
                System.arraycopy(strDecrypted,2+nameLength,energyInBytes,0,energyInBytes.length);
                String sessionTimeString = new String(sessionTimeInBytes);

                long energy = Long.parseLong(HexUtils.toHexDigits(energyInBytes),16);
                String energyString = sessionTimeString+","+energy;

                if(energyType == (byte) 1){
                    currentBookingEnergy = energyString;
                    Timber.d("current energy consumption: %s",energyString);
                }else if(energyType == (byte) 2){
                    previousBookingEnergy = energyString;
                    Timber.d("previous energy consumption: %s",energyString);
                }

            } catch (Exception e) {
            }
        }

    }


    @Override
    public void onChargerLogCharacteristicDataReceived(Data data) {
        // Collects sync data: each packet is stored as URL-safe, no-wrap Base64 of its raw bytes,
        // keyed by the text in bytes 2 up to 2+n, where n is byte 1 and each byte is taken as one
        // char.
        final byte[] chargerLogByteArray = data.getValue();
        if(chargerLogByteArray == null || chargerLogByteArray.length < 1){
            return;
        }
        data.getStringValue(0);

        Timber.d("Charging log char received data(" +chargerLogByteArray.length+"): "+ HexUtils.toHexDump(chargerLogByteArray));

        if(chargerLogByteArray[0]==0x46){  //for Detail fragment

            // A 0x46 packet opens a detail entry and makes its key current; a repeated key
            // replaces the earlier entry together with everything appended to it.
            char[] bookingId = new char[chargerLogByteArray[1]];
            currentChargingKey = "";
            for(int i=0;i<bookingId.length;i++){
                bookingId[i] = (char)chargerLogByteArray[i+2];
                currentChargingKey += bookingId[i];
            }

            String bookingIdJSON = Base64.encodeToString(chargerLogByteArray, Base64.NO_WRAP | Base64.URL_SAFE);
            chargingDetailMap.put(currentChargingKey,bookingIdJSON);

        }else if(chargerLogByteArray[0]==0x43){  //for Detail fragment
            // A 0x43 packet is appended to the current detail entry after a "<pkt-brk>" separator,
            // so an entry reads first packet, separator, next packet, and so on; with no open
            // entry the packet is dropped.
            if(chargingDetailMap.get(currentChargingKey)==null){
                return;
            }
            String temp = (Base64.encodeToString(chargerLogByteArray, Base64.NO_WRAP | Base64.URL_SAFE));
            String bookingIdJSON = (chargingDetailMap.get(currentChargingKey)+"<pkt-brk>"+temp);
            chargingDetailMap.put(currentChargingKey,bookingIdJSON);

        }else if(chargerLogByteArray[0]==0x49){  //for Summary fragment

            // Summary packets are one per key: a later 0x49 packet with the same key replaces the
            // earlier one.
            char[] bookingId = new char[chargerLogByteArray[1]];
            String key = "";
            for(int i=0;i<bookingId.length;i++){
                bookingId[i] = (char)chargerLogByteArray[i+2];
                key += bookingId[i];
            }

            String bookingIdJSON = Base64.encodeToString(chargerLogByteArray, Base64.NO_WRAP | Base64.URL_SAFE);
            chargingSummaryMap.put(key,bookingIdJSON);

        }else if(chargerLogByteArray[0] == 0x53 &&
                chargerLogByteArray[1] == 0x59 &&
                chargerLogByteArray[2] == 0x4e &&
                chargerLogByteArray[3] == 0x43 &&
                chargerLogByteArray[4] == 0x45 &&
                chargerLogByteArray[5] == 0x44) { // "SYNCED" marker

            // The SYNCED packet ends the summary sync if that is running, otherwise the detail
            // sync; if neither is running, it is ignored.
            if(summarySyncInProgress){
                summarySyncInProgress = false;
                syncCallback.onSyncComplete(true,CHARGING_SUMMARY_SYNC_COMPLETE);
                return;
            }

            if(detailSyncInProgress){
                detailSyncInProgress = false;
                syncCallback.onSyncComplete(true,CHARGING_DETAIL_SYNC_COMPLETE);
                return;
            }
        }
    }

    /**
     * Each returns null until a matching 0xB2 packet arrives in this session.
     */
    public String getCurrentBookingEnergyConsumptionString(){
        return currentBookingEnergy;
    }

    public String getPreviousBookingEnergyConsumptionString(){
        return previousBookingEnergy;
    }

    /**
     * Returns the live map rather than a copy; it is null before the first detail sync and is
     * replaced by each new sync.
     */
    public HashMap<String, String> getChargingDetailHashMap(){

        return chargingDetailMap;
    }

    public HashMap<String, String> getChargingSummaryHashMap(){
        return chargingSummaryMap;
    }

    /**
     * Builds 0xA3 plus the given type, used to acknowledge a 0xB4 status packet.
     */
    private byte[] buildPacketHeader(byte type){
        final byte[] bytes = new byte[]{(byte) 0xA3,(byte) type};

        return bytes;
    }

    @Override
    public void onOtaCharacteristicDataReceived(Data data) {
        final byte[] otaByteArray = data.getValue();
        if(otaByteArray == null || otaByteArray.length < 1){
            return;
        }

        Timber.d("OTA byte received data : "+ HexUtils.toHexString(otaByteArray));

        // 0xB6 answers the size header and starts the upload from offset 0.
        if(otaByteArray[0] == (byte) 0xB6){
            otaOffset = 0;
            sendNextOtaChunk();
        }else if(otaByteArray[0] == (byte) 0xB7){
            // 0xB7 echoes a checksum in byte 1, and only a match advances the offset, so a wrong
            // echo resends the same chunk. Progress is reported either way: a 1016-byte file
            // reports 50.0 and then 100.0, after which the end marker goes out.
            if(otaByteArray[1]==otaChecksum){
                otaOffset+=otaChunkSize;
            }
            Timber.d("OTA Progress : "+(float) otaOffset*100/otaFileBytes.length+", ("+otaOffset+"/"+otaFileBytes.length+")");

            float progress = ((float) otaOffset * 100) / otaFileBytes.length;

            otaListener.onOtaProgress(progress);

            if(otaOffset < otaFileBytes.length){
                sendNextOtaChunk();
            }else{
                sendOtaEndMarker();
            }
        }else if(otaByteArray[0] == (byte) 0xB8){
            // 0xB8 carries the final result in byte 1, with 1 meaning success; either way
            // otaInProgress is cleared, so a later disconnect raises no OTA error.
            if(otaByteArray[1] == (byte) 1){
                otaInProgress = false;
                otaCompleted = true;
                otaListener.onOtaComplete(true);
            }else {
                otaInProgress = false;
                otaCompleted = false;
                otaListener.onOtaComplete(false);
            }
        }
    }

    /**
     * 0 is unknown, 1 on and 2 off, following the ChargerPowerState comments; it is set only by
     * status packets and returns to 0 with the session reset.
     */
    public int getChargerPowerState(){
        return chargerPowerState;
    }

    /**
     * Comes first from the activation info, then from each 0xB4 status packet; it is empty after a
     * reset or a failed parse, which makes both log syncs return early.
     */
    public String getChargerFirmwareVersion(){
        return chargerFirmwareVersion;
    }



}

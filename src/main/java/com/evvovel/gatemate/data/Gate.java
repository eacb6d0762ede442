/*
 * Keeps the app's gates in one static map keyed by uid and stores them as a single JSON object,
 * run through a CryptoUtils cipher, in the private file gates.dat. saveGates turns each gate into
 * JSON with toJson and numbers any gate whose id is below 1 from maxId. It then writes the cipher
 * output followed by the cipher's IV. loadGates splits the trailing 16 bytes off as the IV, runs
 * the rest through a cipher built from it, and rebuilds each gate with loadFromJson. Both methods
 * lock the map, and loadGates calls saveGates inside that lock when loadFromJson had to fill in
 * defaults.
 */
package com.evvovel.gatemate.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import org.json.JSONException;
import org.json.JSONObject;

import com.evvovel.gatemate.config.DebugFlags;
import com.evvovel.gatemate.util.CryptoUtils;
import com.evvovel.gatemate.util.TextConstants;

/**
 * Represents a gate in the user database
 */
public class Gate implements Parcelable, Identifiable, Serializable {


    /**
     * loadGates files each gate under its own getUid(), and saveGates reuses the map's values'
     * uids as JSON keys, so two gates with one uid end up as a single entry.
     */
    public static HashMap<String, Gate> gates = new HashMap<String, Gate>();// keyed by uid

    /**
     * An id below 1 counts as unassigned: the next saveGates call replaces it with ++maxId.
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Required by Identifiable. It is 0 until a stored "Id" value or a saveGates call sets it.
     */
    @Override
    public int getId() {
        return id;
    }

    private int id;
    private String name;
    private int iBeaconId;
    private String uid;
    private int color;
    private int iconId;

    private String serial;
    private String model;
    private String manufacturer;
    private String firmwareVersion;

    /**
     * Static, so one gate with one missing field is enough for loadGates to rewrite the whole
     * file. loadFromJson sets it, and loadGates clears it after calling saveGates.
     */
    static boolean needsResave = false;
    /**
     * Boolean options are kept as 1 or 0 so they go into JSON and the Parcel as plain ints. The
     * boolean setters map true to 1 and false to 0.
     */
    private int doubleTapMode, autoClose,needTouchId, autoModeRange, needPinCode, autoOpen, pulseTime, closeAfter, pushNotification;

    private String sharedBy,sharedByUserPhone, iBeaconMajor, iBeaconMinor;

    /**
     * Largest id read by loadGates, or the last id saveGates handed out. Example: loading ids 3
     * and 7 leaves 7, so a gate saved next with id 0 gets 8. It starts at 0, so before any load
     * the first new gate gets 1.
     */
    private static int maxId;
    /**
     * These arrays go into JSON as Base64 without line breaks. writeToParcel does not write them,
     * so a Gate rebuilt from a Parcel has them null.
     */
    private byte [] pin;
    private byte [] verificationCode;
    private byte [] adminGuestKey;
    private byte [] guestKey;
    private byte [] serverKey;

    /**
     * Not stored in JSON, and loadGates sets every loaded gate to Offline. Only the Parcel carries
     * it, as an ordinal.
     */
    private ConnectionState connectionState = ConnectionState.Offline;
    /**
     * Null after the no-argument and Parcel constructors. toJson leaves it out when null, and
     * loadFromJson reads a missing value as OperationMode.NONE.
     */
    private OperationMode operationMode;


    private int batteryLevel;

    private String role,doorType;

    public Gate() { }

    /**
     * Holds the map lock for the whole write so the set of gates cannot change midway. Because
     * Java monitors are reentrant, loadGates can call this while it already holds the same lock.
     */
    public static void saveGates(Context context) {
        synchronized (gates) {
            FileOutputStream fos =  null;
            try {
                // No IV is chosen here. The IV written to the file is taken from this cipher with
                // getIV after encryption.
                Cipher aes = CryptoUtils.createCipher(Cipher.ENCRYPT_MODE, null);
                // Without MODE_APPEND the earlier file contents are replaced, so a completed save
                // holds exactly the gates now in the map.
                fos = context.openFileOutput("gates.dat", Context.MODE_PRIVATE);

                JSONObject root = new JSONObject();
                Log.d("GateTrace", "in store db i recive this");
                for(Gate door : gates.values()) {
                    Log.d("GateTrace", "in store db i recive this1.2");

                    // Numbering happens as a side effect of saving, so the gate objects in memory
                    // get their new ids too.
                    if (door.getId() < 1)
                        door.setId(++maxId);
                    Log.d("GateTrace", "in store db i recive this1.3");

                    // putOpt adds nothing when the uid is null or toJson returned null, so such a
                    // gate is left out of the file without any error.
                    root.putOpt(door.getUid(), door.toJson());
                }

                if(DebugFlags.getDebug()) Log.e("GateTrace","result in gate.class");
                Log.d("GateTrace", "in store db i recive this2");

                // the IV is appended after the encrypted data
                byte [] encryptedData = aes.doFinal(root.toString().getBytes(TextConstants.utf8Charset));
                // Ciphertext first and IV last is the layout loadGates relies on. It treats the
                // final 16 bytes as the IV and everything before them as cipher input.
                fos.write(encryptedData);
                fos.flush();
                fos.write(aes.getIV());

            } catch (final FileNotFoundException ex) {
                // Failures are logged only when DebugFlags.getDebug() is true and are not passed
                // to the caller.
                if (DebugFlags.getDebug()) {
                    Log.e("Gate", "Error writing data of Doors", ex);
                }
            } catch (final IOException ex) {
                if (DebugFlags.getDebug()) {
                    Log.e("Gate", "Error writing data of Doors", ex);
                }
            } catch (final JSONException ex) {
                if (DebugFlags.getDebug()) {
                    Log.e("Gate", "Error writing data of Doors", ex);
                }
            } catch (final BadPaddingException ex) {
                if (DebugFlags.getDebug()) {
                    Log.e("Gate", "Error writing data of Doors", ex);
                }
            } catch (final IllegalBlockSizeException ex) {
                if (DebugFlags.getDebug()) {
                    Log.e("Gate", "Error writing data of Doors", ex);
                }
            } finally {
                // The finally block closes the stream after success and after any of the caught
                // exceptions.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (final IOException ex) {
                        if (DebugFlags.getDebug()) {
                            Log.e("Gate", "Error writing data of Doors", ex);
                        }
                    }
                }
            }
        }
    }

    /**
     * Entries from the file are added to the map, replacing any gate with the same uid. Gates
     * already in the map under other uids stay.
     */
    public static void loadGates(Context context) {
        synchronized (gates) {
            FileInputStream fis =  null;
            try {
                // If no file exists yet, as before the first save, control goes to the
                // FileNotFoundException branch and the map is unchanged.
                fis = context.openFileInput("gates.dat");
                // 16 is the IV length, so the file needs at least one byte beyond the IV. Empty or
                // shorter files are skipped silently.
                if(fis.available() > 16) {
                    final ByteArrayOutputStream bytes = new ByteArrayOutputStream(fis.available());

                    // Reading 512-byte chunks until read returns -1 collects the whole file,
                    // whatever size available() reported.
                    final byte [] buffer = new byte[512];
                    int readBytes = -1;
                    while((readBytes = fis.read(buffer)) != -1) {
                        bytes.write(buffer, 0, readBytes);
                    }

                    // the last 16 bytes of the file hold the IV
                    final byte [] iv = new byte[16];
                    final byte [] data = bytes.toByteArray();
                    // Example: in a 64-byte file, bytes 48 to 63 become the IV and bytes 0 to 47
                    // go to the cipher.
                    System.arraycopy(data, data.length - iv.length, iv, 0, iv.length);
                    // Only the IV comes from the file. Everything else about the cipher comes from
                    // CryptoUtils, so reading depends on the same CryptoUtils setup that wrote the
                    // file.
                    final Cipher aes = CryptoUtils.createCipher(Cipher.ENCRYPT_MODE, iv);
                    final String decData = new String(aes.doFinal(data, 0, data.length - iv.length), TextConstants.utf8Charset);
                    if(DebugFlags.getDebug()) Log.e("DecVal", "gates data decrypted");
                    // Gates are added only in the loop below, so a failure up to here leaves the
                    // map as it was.
                    JSONObject root = new JSONObject(decData);

                    Iterator<String> keyIterator = root.keys();
                    while(keyIterator.hasNext()) {
                        // Each top-level key is a uid written by saveGates, and its value is the
                        // object that toJson produced.
                        final JSONObject gateJson = root.optJSONObject(keyIterator.next());
                        final Gate gate = new Gate();
                        gate.loadFromJson(gateJson);
                        // Tracking the largest stored id keeps the numbers saveGates hands out
                        // from repeating ids already in the file.
                        if (gate.getId() > maxId)
                            maxId = gate.getId();
                        // Connection state is not stored, so each gate read from the file starts
                        // as Offline.
                        gate.setConnectionState(ConnectionState.Offline);
                        // Uses the uid read from the gate's own JSON rather than the outer key.
                        gates.put(gate.getUid(), gate);
                    }

                    // Runs once, after every gate is read, so the defaults loadFromJson filled in
                    // are written under their keys. A later load then finds them and does not
                    // rewrite again.
                    if(needsResave) {
                        saveGates(context);
                        needsResave = false;
                    }
                }
            } catch (final FileNotFoundException ex) {
                if (DebugFlags.getDebug()) {
                    Log.e("Gate", "Error reading data of Doors", ex);
                }
            } catch (final IOException ex) {
                if (DebugFlags.getDebug()) {
                    Log.e("Gate", "Error reading data of Doors", ex);
                }
            } catch (final JSONException ex) {
                if (DebugFlags.getDebug()) {
                    Log.e("Gate", "Error reading data of Doors", ex);
                }
            } catch (final BadPaddingException ex) {
                if (DebugFlags.getDebug()) {
                    Log.e("Gate", "Error reading data of Doors", ex);
                }
            } catch (final IllegalBlockSizeException ex) {
                // Unlike the other branches, this one prints its stack trace whatever the debug
                // flag says.
                ex.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (final IOException ex) {
                        if (DebugFlags.getDebug()) {
                            Log.e("Gate", "Error reading data of Doors", ex);
                        }
                    }
                }
            }
        }
    }

    public void setConnectionState(ConnectionState connectionState) {
        this.connectionState = connectionState;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    public void setIconId(int iconId){
        this.iconId=iconId;
    }
    public int getIconId(){
        return iconId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setIBeaconId(int iBeaconId) {
        this.iBeaconId = iBeaconId;
    }

    public int getIBeaconId() {
        return iBeaconId;
    }

    /**
     * Like the other byte-array setters, this keeps the caller's array itself, so later changes to
     * that array show up in this gate.
     */
    public void setPin(byte [] pin){
        this.pin = pin;
    }
    public void setPulseTime(int pulseTime) {
        this.pulseTime = pulseTime;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }
    public void setModel(String model) {
        this.model = model;
    }
    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }
    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }
    /**
     * Stored as 1 or 0 to match the int form that JSON and the Parcel use.
     */
    public void setDoubleTapMode(boolean doubleTapMode) {
        this.doubleTapMode = doubleTapMode?1:0;
    }

    public void setAutoClose(boolean autoClose) {
        this.autoClose = autoClose?1:0;
    }
    public void setNeedTouchId(boolean needTouchId) {
        this.needTouchId = needTouchId?1:0;
    }
    public void setAutoModeRange(int autoModeRange) {
        this.autoModeRange = autoModeRange;
    }
    public void setNeedPinCode(boolean needPinCode) {
        this.needPinCode = needPinCode?1:0;
    }
    public void setAutoOpen(boolean autoOpen) {
        this.autoOpen = autoOpen?1:0;
    }
    public void setCloseAfter(int closeAfter) {
        this.closeAfter = closeAfter;
    }
    public void setPushNotification(boolean pushNotification) {
        this.pushNotification = pushNotification?1:0;
    }

    public void setSharedBy(String sharedBy) {
        this.sharedBy = sharedBy;
    }
    public void setSharedByUserPhone(String sharedByUserPhone) {
        this.sharedByUserPhone = sharedByUserPhone;
    }
    public void setIbeaconMajor(String iBeaconMajor) {
        this.iBeaconMajor = iBeaconMajor;
    }
    public void setIbeaconMinor(String iBeaconMinor) {
        this.iBeaconMinor = iBeaconMinor;
    }
    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }
    public void setAdminGuestKey(byte[] adminGuestKey) {
        this.adminGuestKey = adminGuestKey;
    }
    public void setGuestKey(byte[] guestKey) {
        this.guestKey = guestKey;
    }
    public void setServerKey(byte[] serverKey) {
        this.serverKey = serverKey;
    }
    public void setRole(String role) {
        this.role = role;
    }
    public void setDoorType(String doorType) {
        this.doorType = doorType;
    }
    public void setVerificationCode(byte [] verificationCode) {  this.verificationCode = verificationCode; }


    public String getSerial(){ return this.serial;}
    public String getModel(){ return this.model;}
    public String getManufacturer(){ return this.manufacturer;}
    public String getFirmwareVersion(){ return this.firmwareVersion;}

    public byte[] getPin(){ return this.pin;}
    public byte[] getAdminGuestKey(){ return this.adminGuestKey;}
    public byte[] getGuestKey(){ return this.guestKey;}
    public byte [] getServerKey() {return this.serverKey;}
    public byte[] getVerificationCode() { return this.verificationCode;}

    public String getRole(){ return this.role;}
    public String getDoorType(){ return this.doorType;}
    public String getSharedBy(){ return this.sharedBy;}
    public String getSharedByUserPhone(){ return this.sharedByUserPhone;}
    public String getIbeaconMajor(){ return this.iBeaconMajor;}
    public String getIbeaconMinor(){ return this.iBeaconMinor;}


    /**
     * Fills this gate from an object written by toJson. It returns true on success. It returns
     * false when a required key (Uid, iBeaconId, IconId, Color, Pin) is missing or of the wrong
     * type, the operation mode name is unknown, or a Base64 value does not decode. On false,
     * fields set before the failure keep their new values.
     */
    public boolean loadFromJson(JSONObject json) {
        try {
            // A missing Id gives 0, which saveGates later replaces with the next free number.
            // Unlike the optional fields below, it does not set needsResave.
            id = json.optInt("Id", 0);

            // A missing Name becomes an empty string and, like Id, does not trigger a rewrite.
            name = json.optString("Name");
            uid = json.getString("Uid");
            iBeaconId=json.getInt("iBeaconId");
            iconId=json.getInt("IconId");
            color = json.getInt("Color");
            final String strOperationMode = json.optString("OperationMode", null);
            // valueOf throws IllegalArgumentException for a name that matches no constant, and the
            // catch below turns that into false.
            operationMode = strOperationMode == null ? OperationMode.NONE : OperationMode.valueOf(strOperationMode);
            // Pin is required: a missing key throws JSONException, and malformed Base64 makes
            // Base64.decode throw IllegalArgumentException.
            pin = Base64.decode(json.getString("Pin"), Base64.NO_WRAP);

            // missing fields get defaults and mark the stored data for rewriting
            if (json.has("Serial")) {
                serial = json.getString("Serial");
            } else {
                needsResave = true;
                // The default here is the four-letter text "null", not a Java null, so toJson
                // writes that text back as the stored serial.
                serial = "null";
            }
            if (json.has("Model")) {
                model = json.getString("Model");
            } else {
                needsResave = true;
                model = "null";
            }
            if (json.has("ManufactureName")) {
                manufacturer = json.getString("ManufactureName");
            } else {
                needsResave = true;
                manufacturer = "null";
            }
            if (json.has("FirmwareVersion")) {
                firmwareVersion = json.getString("FirmwareVersion");
            } else {
                needsResave = true;
                firmwareVersion = "null";
            }
            // This key spelling must match toJson exactly. If either side changes alone, stored
            // codes are not found and each load replaces them with the default.
            if (json.has("VerficationCode")) {
                verificationCode = Base64.decode(json.getString("VerficationCode"), Base64.NO_WRAP);
            } else {
                needsResave = true;
                // getBytes on this ASCII text gives its four bytes, and that is what toJson later
                // encodes as Base64.
                verificationCode = "null".getBytes();
            }
            if (json.has("AdminGuestKey")) {
                adminGuestKey = Base64.decode(json.getString("AdminGuestKey"), Base64.NO_WRAP);
            } else {
                needsResave = true;
                adminGuestKey = "null".getBytes();
            }
            if (json.has("GuestKey")) {
                guestKey = Base64.decode(json.getString("GuestKey"), Base64.NO_WRAP);
            } else {
                needsResave = true;
                guestKey = "null".getBytes();
            }
            if (json.has("ServerKey")) {
                serverKey = Base64.decode(json.getString("ServerKey"), Base64.NO_WRAP);
            } else {
                needsResave = true;
                serverKey = "null".getBytes();
            }

            if (json.has("IbeaconMajor")) {
                iBeaconMajor = json.getString("IbeaconMajor");
            } else {
                needsResave = true;
                iBeaconMajor = "";
            }
            // "IbeaconMiror" is spelled the same way in toJson, and the two must stay in step for
            // the minor value to survive a save and load.
            if (json.has("IbeaconMiror")) {
                iBeaconMinor = json.getString("IbeaconMiror");
            } else {
                needsResave = true;
                iBeaconMinor = "";
            }
            if (json.has("battery_level")) {
                batteryLevel = json.getInt("battery_level");
            } else {
                needsResave = true;
                // A gate stored without a level reads as 100.
                batteryLevel = 100;
            }
            if (json.has("role")) {
                role = json.getString("role");
            } else {
                needsResave = true;
                // A gate stored without a role counts as "local".
                role = "local";
            }
            if (json.has("doubleTapMode")) {
                doubleTapMode = json.getInt("doubleTapMode");
            } else {
                needsResave = true;
                doubleTapMode = 0;
            }
            if (json.has("autoClose")) {
                autoClose = json.getInt("autoClose");
            } else {
                needsResave = true;
                autoClose = 0;
            }
            if (json.has("needTouchID")) {
                needTouchId = json.getInt("needTouchID");
            } else {
                needsResave = true;
                needTouchId = 0;
            }
            if (json.has("autoModeRange")) {
                autoModeRange = json.getInt("autoModeRange");
            } else {
                needsResave = true;
                autoModeRange = 0;
            }
            if (json.has("needPinCode")) {
                needPinCode = json.getInt("needPinCode");
            } else {
                needsResave = true;
                needPinCode = 0;
            }
            if (json.has("autoOpen")) {
                autoOpen = json.getInt("autoOpen");
            } else {
                needsResave = true;
                autoOpen = 0;
            }
            if (json.has("pulseTime")) {
                pulseTime = json.getInt("pulseTime");
            } else {
                needsResave = true;
                pulseTime = 0;
            }
            if (json.has("doorType")) {
                doorType = json.getString("doorType");
            } else {
                needsResave = true;
                // Gates stored before doorType existed read as "Open/Close", the same default the
                // Parcel fallbacks use.
                doorType = "Open/Close";
            }
            if (json.has("closeAfter")) {
                closeAfter = json.getInt("closeAfter");
            } else {
                needsResave = true;
                closeAfter = 0;
            }
            if (json.has("pushNotification")) {
                pushNotification = json.getInt("pushNotification");
            } else {
                needsResave = true;
                pushNotification = 0;
            }
            if (json.has("shared_by")) {
                sharedBy = json.getString("shared_by");
            } else {
                needsResave = true;
                sharedBy = "";
            }
            if (json.has("shared_by_user_phone")) {
                sharedByUserPhone = json.getString("shared_by_user_phone");
            } else {
                needsResave = true;
                sharedByUserPhone = "";
            }
            return true;
        } catch(final JSONException ex) {
            if (DebugFlags.getDebug()) {
                Log.e("Gate", "Deserialization error", ex);
            }
        } catch (final IllegalArgumentException ex) {
            if(DebugFlags.getDebug()) {
                Log.e("Gate", "Deserialization error", ex);
            }
        }
        return false;
    }

    /**
     * Builds the object loadFromJson reads, with identical key spellings. If any put or encode
     * throws, the whole result is null, and saveGates then leaves this gate out of the file.
     */
    public JSONObject toJson() {
        JSONObject root = new JSONObject();
        try {
            root.put("Id", id);
            root.put("Name", name);
            root.put("Uid", uid);
            root.put("iBeaconId", iBeaconId);
            root.put("IconId", iconId);

            root.put("Serial", serial);
            root.put("Model", model);
            root.put("ManufactureName", manufacturer);
            root.put("FirmwareVersion", firmwareVersion);

            root.put("Color", color);
            // When omitted, loadFromJson reads the gate back with OperationMode.NONE.
            if (operationMode != null)
                root.put("OperationMode", operationMode.name());
            // NO_WRAP keeps each Base64 value on one line and matches the flag loadFromJson
            // decodes with.
            root.put("Pin", Base64.encodeToString(pin, Base64.NO_WRAP));
            root.put("VerficationCode", Base64.encodeToString(verificationCode, Base64.NO_WRAP));
            root.put("AdminGuestKey", Base64.encodeToString(adminGuestKey, Base64.NO_WRAP));
            root.put("GuestKey", Base64.encodeToString(guestKey, Base64.NO_WRAP));
            root.put("ServerKey", Base64.encodeToString(serverKey, Base64.NO_WRAP));

             root.put("IbeaconMajor", iBeaconMajor);
             root.put("IbeaconMiror", iBeaconMinor);
             root.put("battery_level", batteryLevel);
             root.put("role", role);
             root.put("doubleTapMode", doubleTapMode);
             root.put("autoClose", autoClose);
             root.put("needTouchID", needTouchId);
             root.put("autoModeRange", autoModeRange);
             root.put("needPinCode", needPinCode);
             root.put("autoOpen", autoOpen);
             root.put("pulseTime", pulseTime);
             root.put("doorType", doorType);
             root.put("closeAfter", closeAfter);
             root.put("pushNotification", pushNotification);
             root.put("shared_by", sharedBy);
             root.put("shared_by_user_phone", sharedByUserPhone);

        } catch (final Throwable ex) {
            if (DebugFlags.getDebug()) {
                Log.e("Gate", "Serialization error", ex);
            }
            root = null;
        }
        return root;
    }

    /**
     * Android calls this to rebuild gates from a Parcel; it goes through the protected constructor
     * below.
     */
    public static final Creator<Gate> CREATOR = new Creator<Gate>() {
        public Gate createFromParcel(Parcel parcel) {
            return new Gate(parcel);
        }

        public Gate[] newArray(int size) {
            return new Gate[size];
        }
    };

    /**
     * Reads values in the order writeToParcel writes them. Pin, the keys, the verification code
     * and the operation mode are not in the Parcel, so they stay null in the rebuilt gate.
     */
    protected Gate(Parcel parcel) {
        try {

            id = parcel.readInt();
            name = parcel.readString();
            uid = parcel.readString();
            // The stored int must be a valid index into ConnectionState.values(). An out-of-range
            // value throws and sends control to the fallback below.
            connectionState = ConnectionState.values()[parcel.readInt()];
            iBeaconId=parcel.readInt();
            iconId=parcel.readInt();
            color = parcel.readInt();
            serial = parcel.readString();
            model = parcel.readString();
            manufacturer = parcel.readString();
            firmwareVersion = parcel.readString();




            iBeaconMajor = parcel.readString();
            iBeaconMinor = parcel.readString();
            batteryLevel = parcel.readInt();
            role = parcel.readString();
            doubleTapMode = parcel.readInt();
            autoClose = parcel.readInt();
            needTouchId = parcel.readInt();
            autoModeRange = parcel.readInt();
            needPinCode = parcel.readInt();
            autoOpen = parcel.readInt();
            pulseTime = parcel.readInt();
            doorType = parcel.readString();
            closeAfter = parcel.readInt();
            pushNotification = parcel.readInt();
            sharedBy = parcel.readString();
            sharedByUserPhone = parcel.readString();
        }
        catch (Exception e) {
            // The fields after firmwareVersion get the same defaults that loadFromJson uses when
            // they are missing.
            try {
                Log.e("GateTrace", "error of parcel:)");

                // This first fallback reads only up to firmwareVersion and uses the defaults below
                // for the rest.
                id = parcel.readInt();
                name = parcel.readString();
                uid = parcel.readString();
                connectionState = ConnectionState.values()[parcel.readInt()];
                iBeaconId = parcel.readInt();
                iconId = parcel.readInt();
                color = parcel.readInt();
                serial = parcel.readString();
                model = parcel.readString();
                manufacturer = parcel.readString();
                firmwareVersion = parcel.readString();


                iBeaconMajor = "";
                iBeaconMinor = "";
                batteryLevel = 100;
                role = "local";
                doubleTapMode = 0;
                autoClose = 0;
                needTouchId = 0;
                autoModeRange = 0;
                needPinCode = 0;
                autoOpen = 0;
                pulseTime = 0;
                doorType = "Open/Close";
                closeAfter = 0;
                pushNotification = 0;
                sharedBy = "";
                sharedByUserPhone = "";
            }
            catch (Exception ee){
                // This last fallback reads only the first seven values and sets serial, model,
                // manufacturer and firmware version to "basic". An exception thrown here is not
                // caught and leaves the constructor.
                Log.e("GateTrace", "error of parcel:)");

                id = parcel.readInt();
                name = parcel.readString();
                uid = parcel.readString();
                connectionState = ConnectionState.values()[parcel.readInt()];
                iBeaconId = parcel.readInt();
                iconId = parcel.readInt();
                color = parcel.readInt();
                serial ="basic";
                model = "basic";
                manufacturer = "basic";
                firmwareVersion = "basic";



                iBeaconMajor = "";
                iBeaconMinor = "";
                batteryLevel = 100;
                role = "local";
                doubleTapMode = 0;
                autoClose = 0;
                needTouchId = 0;
                autoModeRange = 0;
                needPinCode = 0;
                autoOpen = 0;
                pulseTime = 0;
                doorType = "Open/Close";
                closeAfter = 0;
                pushNotification = 0;
                sharedBy = "";
                sharedByUserPhone = "";
            }
        }
    }

    /**
     * 0 declares that the Parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match the read order in the Parcel constructor, so adding or
     * moving a field means changing both. connectionState is written as its ordinal, so it must
     * not be null, and both sides need the same enum order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(uid);
        dest.writeInt(connectionState.ordinal());
        dest.writeInt(iBeaconId);
        dest.writeInt(iconId);

        dest.writeInt(color);

        dest.writeString(serial);
         dest.writeString(model);
         dest.writeString(manufacturer);
         dest.writeString(firmwareVersion);

        dest.writeString(iBeaconMajor);
         dest.writeString(iBeaconMinor);
         dest.writeInt(batteryLevel);
         dest.writeString(role);
         dest.writeInt(doubleTapMode);
         dest.writeInt(autoClose);
         dest.writeInt(needTouchId);
         dest.writeInt(autoModeRange);
         dest.writeInt(needPinCode);
         dest.writeInt(autoOpen);
         dest.writeInt(pulseTime);
         dest.writeString(doorType);
         dest.writeInt(closeAfter);
         dest.writeInt(pushNotification);
         dest.writeString(sharedBy);
        dest.writeString(sharedByUserPhone);
    }
}

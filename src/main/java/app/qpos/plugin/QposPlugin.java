/*
 * Connects a Flutter method channel to a card reader SDK on Android, so that Dart can run crypto
 * helpers, list bonded Bluetooth readers, connect, and run card trades. Calls from Dart arrive at
 * onMethodCall. Reader events come back through the callbacks of the inner handler that initSdk
 * registers with the SDK object. Card-read callbacks copy the decoded fields into tradeData and
 * send it to Dart as a pipe-delimited "callSale" string. Plugin fields are state shared by both
 * sides: amount, connectResult and tradeResult are set by channel calls and read by later
 * callbacks. connect must come before startTrade or tradeSuccess, because qposSdk stays null until
 * initSdk runs.
 */
package app.qpos.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import app.bluetooth.c_2;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

public class QposPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    /**
     * Set while an activity is attached, and null between a config-change detach and the reattach.
     * getPairedDevices and the dialog in f0 dereference it, so they need an attached activity.
     */
    public Activity activity;
    /**
     * Stored when the plugin is attached to the engine, and later passed to the SDK object by
     * initSdk.
     */
    public Context applicationContext;
    public MethodChannel channel;
    /**
     * Null until connect runs initSdk. It also stays null when c_2.m1 returns null, and every
     * later call through it needs it set.
     */
    public c_2 qposSdk;
    /**
     * Pending reply for the last connect call. s0 answers it and clears it, and A0 leaves it
     * unanswered.
     */
    public MethodChannel.Result connectResult;
    /**
     * Reused across generatePKI calls: each successful call overwrites the same three keys, and a
     * failed call leaves the earlier values in place.
     */
    public Map<String, Object> pkiKeys = new HashMap<>();
    /**
     * Amount string from startTrade, kept as given. F passes it to the SDK and echoes it to Dart,
     * so it must be stored before the reader asks for it.
     */
    public String amount = "";
    /**
     * Pending reply for startTrade. v0 answers it and never clears it.
     */
    public MethodChannel.Result tradeResult;
    public BinaryMessenger messenger;
    /**
     * Rebuilt by every getPairedDevices call. It holds one address-and-name map per matching
     * bonded device.
     */
    public ArrayList deviceList = new ArrayList<>();
    /**
     * Replaced rather than edited by replaceTradeData. appendTradeData and startCallSale then
     * remove fields from it while building the sale string, so one map serves one sale.
     */
    public HashMap<String, String> tradeData = new HashMap<>();
    public QPosEventHandler listener;
    /**
     * Set from each NFC read. A null value sends l down the path that reads batch TLV data from
     * the reader.
     */
    public String nfcLog;
    /**
     * appendTradeData recomputes this from whether DFAE04 is present. Only the string built by v
     * reports it; startCallSale writes false instead.
     */
    public boolean isPinVerified = true;
    /**
     * Passed to h3 in F. Nothing in this class assigns it apart from the initializer, so it is
     * sent as "" unless outside code sets the public field.
     */
    public String merchantName = "";
    /**
     * Passed to h3 in F with the amount. Its initial value is GOODS.
     */
    public c_2.v2 transactionType = c_2.v2.GOODS;
    /**
     * The 14-digit yyyyMMddHHmmss terminal time, formatted anew each time the reader asks for it in
     * f(). It uses the default locale and time zone.
     */
    public String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
    /**
     * Holds the result of the last successful decryptMainKey call.
     */
    public String decryptedMainKey;

    /**
     * Plugin registration.
     */
    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        // The channel name must match the Dart side. Every callback builds a fresh MethodChannel
        // with the same name on the stored messenger to send events.
        channel = new MethodChannel(flutterPluginBinding.getFlutterEngine().getDartExecutor(), "mosambee");
        channel.setMethodCallHandler(this);
        applicationContext = flutterPluginBinding.getApplicationContext();
        // Kept so that callbacks, which run after the plugin is attached, can open channels
        // through getMessenger.
        messenger = flutterPluginBinding.getBinaryMessenger();
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Only the call handler is cleared. qposSdk, the listener and any pending results stay as
        // they are.
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // While activity is null during a configuration change, getPairedDevices and the
        // MSR_DATA_READY dialog cannot use it.
        activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
        activity = null;
    }

    /**
     * Decrypt by main key.
     */
    public String decryptWithMainKey(String mainKey, String data) {
        // Delegates to CryptoHelper, with the main key as the key and the message as the data. It
        // is called from the decryptUsingMainKey branch.
        return CryptoHelper.decrypt(mainKey, data);
    }

    /**
     * Decrypts the main key.
     */
    public String decryptMainKey(String encryptedMainKey, String privateKey, String exponentKey) {
        try {
            // Uses the shared RsaKeyGenerator instance. The encrypted main key is passed in with
            // two fixed components and the caller's private key and exponent.
            RsaKeyGenerator rsaKeyGenerator = RsaKeyGenerator.getInstance();


            String keyComponent1 = "YOUR_KEY_COMPONENT_1";
            String keyComponent2 = "YOUR_KEY_COMPONENT_2";
            decryptedMainKey = rsaKeyGenerator.decrypt(encryptedMainKey, keyComponent1, keyComponent2, privateKey, exponentKey);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            // A failure is thrown, as for data the key does not open, not answered with a key.
            throw new IllegalArgumentException(e);
        }
        // Also kept in the decryptedMainKey field, so the last successful result stays readable
        // after the call.
        return decryptedMainKey;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Dispatches on the method name. Each branch answers result at once, except connect and
        // startTrade, which store result for a callback to answer later.
        if (call.method.equals("generatePKI")) {
            // tempKey is null when Dart omits the argument, and generatePki passes it on to
            // CryptoHelper unchanged.
            generatePki(call.argument("tempKey"));
            // pkiKeys is returned even when generatePki caught an exception, so it may hold an
            // earlier call's keys or be empty.
            result.success(pkiKeys);
        } else if (call.method.equals("decryptUsingMainKey")) {
            String mainKey = call.argument("mainKey");
            String data = call.argument("message");

            result.success(decryptWithMainKey(mainKey, data));
        } else if (call.method.equals("encryptUsingMainKey")) {
            String mainKey = call.argument("mainKey");
            String data = call.argument("message");

            result.success(encryptWithMainKey(mainKey, data));
        } else if (call.method.equals("decryptedMainKey")) {
            String mainKey = call.argument("mainKey");
            String privateKey = call.argument("privateKey");
            // The argument key is spelled "exposandKey" and must match the Dart side exactly.
            String exponentKey = call.argument("exposandKey");

            result.success(decryptMainKey(mainKey, privateKey, exponentKey));
        } else if (call.method.equals("connect")) {
            // Each connect builds a new listener and SDK object through initSdk, so callbacks from
            // an earlier object go to a handler that is no longer stored.
            initSdk(c_2.k2.BLUETOOTH);
            String devAddress = call.argument("posMac");
            // Passes the posMac argument to N0 together with false and 20.
            qposSdk.N0(false, 20, devAddress);
            // The reply is not sent here; s0 completes connectResult later. A Result may be
            // answered only once, so a second s0 without a new connect answers nothing.
            connectResult = result;
        } else if (call.method.equals("startTrade")) {
            // connect must run first, since qposSdk is set only by initSdk. amount is read later
            // by F(). v0 answers tradeResult: with the trade data on APPROVED, else with an error
            // that, like the "status" event, names the outcome.
            amount = call.argument("amount");
            tradeResult = result;
            // Called with 45 after amount and tradeResult are stored, so that F and v0 find them.
            qposSdk.c1(45);
        } else if (call.method.equals("getDeviceList")) {
            // Sends the JSON text of the array, so "[]" is sent when there is no adapter or no
            // matching device.
            result.success(getPairedDevices().toString());
        } else if (call.method.equals("tradeSuccess")) {
            // A missing emvData argument makes toString throw NullPointerException before result
            // is answered.
            qposSdk.f3(call.argument("emvData").toString());
            result.success("success");
        } else {
            result.notImplemented();
        }
    }

    /**
     * Encrypt by main key.
     */
    public String encryptWithMainKey(String mainKey, String data) {
        // Counterpart of decryptWithMainKey, used by the encryptUsingMainKey branch with the same
        // argument names.
        return CryptoHelper.encrypt(mainKey, data);
    }

    /**
     * Generate PKI with temp key.
     */
    public void generatePki(String tempKey) {
        try {
            RsaKeyGenerator rsaKeyGenerator = RsaKeyGenerator.getInstance();

            // Each key's string form goes through CryptoHelper encrypt and then decrypt with
            // tempKey, and the string that comes back is what gets stored.
            String encryptedPrivateKey = CryptoHelper.encrypt(tempKey, rsaKeyGenerator.privateKey.toString());
            String privateKey = CryptoHelper.decrypt(tempKey, encryptedPrivateKey);

            String encryptedPublicKey = CryptoHelper.encrypt(tempKey, rsaKeyGenerator.publicKey.toString());
            String publicKey = CryptoHelper.decrypt(tempKey, encryptedPublicKey);

            String encryptedExponentKey = CryptoHelper.encrypt(tempKey, rsaKeyGenerator.exponent.toString());
            String exponentKey = CryptoHelper.decrypt(tempKey, encryptedExponentKey);

            // Stored under privateKey, publicKey and exponentKey. Dart later sends the private and
            // exponent values back to decryptedMainKey under privateKey and exposandKey.
            pkiKeys.put("privateKey", privateKey);
            pkiKeys.put("publicKey", publicKey);
            pkiKeys.put("exponentKey", exponentKey);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            // The error is only printed. The caller still returns pkiKeys, unchanged by this call.
            e.printStackTrace();
        }
    }

    /**
     * Get bonded QPOS devices.
     */
    public JSONArray getPairedDevices() {

        // A new list for every call, so devices from an earlier call are not carried over.
        deviceList = new ArrayList();

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // There is no Bluetooth adapter on this device, so the empty array "[]" is returned.
        if (mBluetoothAdapter == null) {
            return new JSONArray(deviceList);
        }

        if (!mBluetoothAdapter.isEnabled()) {
            // The enable request is only started, not waited for. Bonded devices are read right
            // away, so the list may come back empty while Bluetooth is still off.
            Intent enableBtIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableBtIntent, 0);
        }

        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        // An empty bonded set skips the loop and gives "[]".
        if (pairedDevices.size() > 0) {

            for (BluetoothDevice device : pairedDevices) {
                // The name must be longer than four characters and start with "QPOS", so "QPOS"
                // alone and a device whose name is unavailable are excluded and "QPOS123" is kept.
                if (device.getName() != null && device.getName().length() > 4 && device.getName().startsWith("QPOS")) {

                    // Each matching device becomes a map with address and name, which JSONArray
                    // turns into a JSON object.
                    HashMap<String, String> dvModel = new HashMap<>();
                    dvModel.put("address", device.getAddress());
                    dvModel.put("name", device.getName());
                    deviceList.add(dvModel);
                }
            }
        }

        return new JSONArray(deviceList);
    }

    /**
     * Runs on every connect and replaces both the listener and the SDK object, dropping the
     * earlier ones.
     */
    public final void initSdk(c_2.k2 connectionType) {
        listener = new QPosEventHandler();
        // When m1 returns null, the method returns before registration, so qposSdk stays null
        // while the new listener is kept.
        qposSdk = c_2.m1(connectionType);
        if (null == qposSdk) {
            return;
        }
        qposSdk.j3(applicationContext);

        // The Handler is bound to the looper of the calling thread. connect reaches here from a
        // Flutter method call, which runs on the Android main thread, so the handler given to x1
        // belongs to that thread.
        Handler handler = new Handler(Looper.myLooper());
        qposSdk.x1(handler, listener);
    }

    /**
     * QPOS event listener class.
     */
    public class QPosEventHandler implements c_2.t2 {

        /**
         * Only read in this class, so it keeps its default 0 and the swipe path writes PINStatus
         * "0" from it.
         */
        public int pinStatus;

        @Override
        public void y(String a1) {

        }

        @Override
        public void H() {

        }

        @Override
        public void U(boolean arg0) {

        }

        @Override
        public void D(boolean arg0) {

        }

        @Override
        public void Q(boolean arg0) {

        }

        @Override
        public void G(boolean arg0) {


        }

        @Override
        public void c(String msg) {

        }

        @Override
        public void a0(c_2.r2 error) {

            // The branch body is empty, so every error value, listed or not, leaves connectResult
            // and tradeResult unanswered and sends nothing to Dart.
            if (error == c_2.r2.CMD_NOT_AVAILABLE || error == c_2.r2.TIMEOUT || error == c_2.r2.DEVICE_RESET || error == c_2.r2.UNKNOWN || error == c_2.r2.DEVICE_BUSY || error == c_2.r2.INPUT_OUT_OF_RANGE || error == c_2.r2.INPUT_INVALID_FORMAT || error == c_2.r2.INPUT_ZERO_VALUES || error == c_2.r2.INPUT_INVALID || error == c_2.r2.CASHBACK_NOT_SUPPORTED || error == c_2.r2.CRC_ERROR || error == c_2.r2.COMM_ERROR || error == c_2.r2.MAC_ERROR || error == c_2.r2.CMD_TIMEOUT) {
            }
        }

        @Override
        public void I(boolean arg0, Hashtable<String, Object> arg1) {

        }

        @Override
        public void n(Hashtable<String, String> decodeData) {

        }

        @Override
        public void A0() {
            // Sends "notConnected" with a fixed argument string. It does not answer connectResult,
            // so a pending connect call stays open.
            MethodChannel dartChannel = new MethodChannel(getMessenger(QposPlugin.this), "mosambee");
            dartChannel.invokeMethod("notConnected", "onRequestNoQposDetected");
        }

        @Override
        public void k0(c_2.w2 updateposfirmwareresult) {
            // A null result returns early. The listed results reach an empty branch, so no
            // firmware result is passed on.
            if (updateposfirmwareresult == null) {
                return;
            }
            if (updateposfirmwareresult == c_2.w2.UPDATE_FAIL || updateposfirmwareresult == c_2.w2.UPDATE_SUCCESS || updateposfirmwareresult == c_2.w2.UPDATE_PACKET_VEFIRY_ERROR) {

            }
        }

        @Override
        public void f() {
            // Sends the time of the reader's request.
            timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
            // Also stores the new time in the timestamp field, which getTimestamp exposes.
            qposSdk.g3(timestamp);
        }

        @Override
        public void k(boolean arg0, String message) {

        }

        @Override
        public void h0(String arg0) {

        }

        @Override
        public void q() {

        }

        @Override
        public void c0() {

        }

        @Override
        public void u(String arg0) {

        }

        @Override
        public void J(boolean arg0) {

        }

        @Override
        public void X(Hashtable<String, String> arg0) {

        }

        @Override
        public void z0(Hashtable<String, String> arg0) {

        }

        @Override
        public void x(Hashtable<String, String> arg0) {

        }

        @Override
        public void j0(int resultCode, String message, String trackId) {

        }

        @Override
        public void N(String arg0) {

        }

        @Override
        public void d0() {

        }

        @Override
        public void S(boolean arg0, String arg1) {

        }

        @Override
        public void s0() {
            MethodChannel dartChannel = new MethodChannel(getMessenger(QposPlugin.this), "mosambee");
            // The event name is spelled "connectsucsses" and must match the Dart handler. It is
            // sent even when no connect call is waiting.
            dartChannel.invokeMethod("connectsucsses", "");
            // connectResult is the Result stored by the last connect call, answered once.
            if (connectResult != null) {
                connectResult.success("success");
                connectResult = null;
            }
        }

        @Override
        public void o0(boolean arg0) {

        }

        @Override
        public void e(boolean arg0) {

        }

        @Override
        public void q0() {

        }

        @Override
        public void v0(c_2.u2 transactionResult) {
            // An approved trade sends the HashMap text form of tradeData, such as "{maskedPAN=...,
            // transactionMode=7}", not the pipe-delimited callSale string. tradeResult must have
            // been set by startTrade.
            if (transactionResult == c_2.u2.APPROVED) {
                tradeResult.success(tradeData.toString());
            } else {
                MethodChannel dartChannel = new MethodChannel(getMessenger(QposPlugin.this), "mosambee");
                // Dart gets the status event first and then the error on the startTrade reply.
                // Both carry the name of the result value.
                dartChannel.invokeMethod("status", transactionResult.toString());
                tradeResult.error(transactionResult.toString(), null, null);
            }
        }

        @Override
        public void n0() {

        }

        @Override
        public void x0() {


        }

        @Override
        public void w(Hashtable<String, String> arg0) {

        }

        @Override
        public void F() {

            // These three calls run in this order whenever F fires, with the custom money type set
            // to the label "Rs." before the amount is given.
            qposSdk.l3(true);

            qposSdk.i3(c_2.g2.MONEY_TYPE_CUSTOM_STR, "Rs.");

            // Sends the amount stored by startTrade together with merchantName, the fixed "356"
            // and transactionType.
            qposSdk.h3(amount, merchantName, "356", transactionType);
            MethodChannel dartChannel = new MethodChannel(getMessenger(QposPlugin.this), "mosambee");

            // Echoes the same amount string to Dart as the "setamt" event once it has been passed
            // to h3.
            dartChannel.invokeMethod("setamt", QposPlugin.this.amount);

        }

        @Override
        public void m(Hashtable<String, String> posInfoData) {

            // Each missing key becomes "", so the text built below never contains "null".
            String isSupportedTrack1 = (posInfoData.get("isSupportedTrack1") == null) ? "" : posInfoData.get("isSupportedTrack1");
            String isSupportedTrack2 = (posInfoData.get("isSupportedTrack2") == null) ? "" : posInfoData.get("isSupportedTrack2");
            String isSupportedTrack3 = (posInfoData.get("isSupportedTrack3") == null) ? "" : posInfoData.get("isSupportedTrack3");
            String bootloaderVersion = (posInfoData.get("bootloaderVersion") == null) ? "" : posInfoData.get("bootloaderVersion");
            String firmwareVersion = (posInfoData.get("firmwareVersion") == null) ? "" : posInfoData.get("firmwareVersion");
            String isUsbConnected = (posInfoData.get("isUsbConnected") == null) ? "" : posInfoData.get("isUsbConnected");
            String isCharging = (posInfoData.get("isCharging") == null) ? "" : posInfoData.get("isCharging");
            String batteryLevel = (posInfoData.get("batteryLevel") == null) ? "" : posInfoData.get("batteryLevel");
            String batteryPercentage = (posInfoData.get("batteryPercentage") == null) ? "" : posInfoData.get("batteryPercentage");
            String hardwareVersion = (posInfoData.get("hardwareVersion") == null) ? "" : posInfoData.get("hardwareVersion");
            String sub = (posInfoData.get("SUB") == null) ? "" : posInfoData.get("SUB");

            String result = "bootloader_version" + bootloaderVersion + "\n";
            result += "firmwareVersion" + firmwareVersion + "\n";
            result += "isUsbConnected" + isUsbConnected + "\n";
            result += "isCharging" + isCharging + "\n";
            result += "batteryLevel" + batteryLevel + "\n";
            result += "batteryPercentage" + batteryPercentage + "\n";
            result += "hardwareVersion" + hardwareVersion + "\n";
            result += "SUB : " + sub + "\n";
            result += "isSupportedTrack1" + isSupportedTrack1 + "\n";
            result += "isSupportedTrack2" + isSupportedTrack2 + "\n";
            result += "isSupportedTrack3" + isSupportedTrack3 + "\n";


        }

        @Override
        public void Y(String arg0) {

        }

        @Override
        public void t0(String arg0) {

        }

        @Override
        public void h(boolean arg0, String arg1) {

        }

        @Override
        public void i0(boolean arg0) {

        }

        @Override
        public void o(String arg0) {


        }

        @Override
        public void u0(byte[] arg0) {

        }

        @Override
        public void j(String arg0) {

        }

        @Override
        public void p0(boolean arg0) {

        }

        @Override
        public void p(boolean arg0) {

        }

        @Override
        public void d(boolean arg0) {

        }

        @Override
        public void r(String arg0) {

        }

        @Override
        public void s(HashMap<String, String> arg0) {

        }

        @Override
        public void w0(boolean arg0, String arg1, String arg2, int arg3) {

        }

        @Override
        public void t(Hashtable<String, String> arg0) {

        }

        @Override
        public void g(Hashtable<String, String> posinfoData) {

        }

        @Override
        public void T(String arg0) {

        }

        @Override
        public void g0() {

        }

        @Override
        public void e0(String arg0) {

        }

        @Override
        public void R(Hashtable<String, String> arg0) {

        }

        @Override
        public void m0(Hashtable<String, String> arg0) {

        }

        @Override
        public void B0(LinkedHashMap<Integer, String> arg0) {

        }

        @Override
        public void f0(c_2.m2 display) {

            // displayMsg starts as "", so CLEAR_DISPLAY_MSG and MSR_DATA_READY send an empty
            // status. Each other listed value sends its own name, and any unlisted value sends
            // "ELSE_DISPLAY".
            MethodChannel dartChannel = new MethodChannel(getMessenger(QposPlugin.this), "mosambee");
            String displayMsg = "";
            // The empty statement leaves displayMsg as "" for this value.
            if (display == c_2.m2.CLEAR_DISPLAY_MSG) ;
            else if (display == c_2.m2.MSR_DATA_READY) {

                // The dialog needs an attached activity, because getActivity returns the field as
                // it is.
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(QposPlugin.this));
                alert.setTitle("???");
                alert.setMessage("Success,Contine ready");
                alert.setPositiveButton("???", null);
                alert.show();

            } else if (display == c_2.m2.PLEASE_WAIT) {
                displayMsg = "PLEASE_WAIT";
            } else if (display == c_2.m2.REMOVE_CARD) {
                displayMsg = "REMOVE_CARD";
            } else if (display == c_2.m2.TRY_ANOTHER_INTERFACE) {
                displayMsg = "TRY_ANOTHER_INTERFACE";
            } else if (display == c_2.m2.PROCESSING) {
                displayMsg = "PROCESSING";
            } else if (display == c_2.m2.INPUT_PIN_ING) {
                displayMsg = "INPUT_PIN_ING";
            } else if (display == c_2.m2.MAG_TO_ICC_TRADE) {
                displayMsg = "MAG_TO_ICC_TRADE";
            } else if (display == c_2.m2.CARD_REMOVED) {
                displayMsg = "CARD_REMOVED";
            } else {
                displayMsg = "ELSE_DISPLAY";
            }
            // The status event is sent for every display value, after the branch above has chosen
            // the text.
            dartChannel.invokeMethod("status", displayMsg);
        }

        @Override
        public void D0(String arg0, Hashtable<String, List<String>> arg1) {

        }

        @Override
        public void O(boolean arg0) {

        }

        @Override
        public void r0(boolean arg0, String arg1, String arg2, int arg3) {

        }

        @Override
        public void Z(String arg0, Hashtable<String, List<String>> arg1) {


        }

        @Override
        public void V(boolean arg0, Hashtable<String, String> posinfoData) {

        }

        @Override
        public void l(c_2.o2 cardType, Hashtable<String, String> decodeData) {

            // NONE, NOT_ICC and BAD_SWIPE do nothing, and ICC only calls a1 with START. MCR and
            // the two NFC types build tradeData and lead to a sale event or to s1.
            if (cardType == c_2.o2.NONE) {

            } else if (cardType == c_2.o2.ICC) {
                qposSdk.a1(c_2.q2.START);

            } else if (cardType == c_2.o2.NOT_ICC) {

            } else if (cardType == c_2.o2.BAD_SWIPE) {

            } else if (cardType == c_2.o2.MCR) {
                // An absent format ID becomes "", which falls through to the last branch below.
                String formatID = decodeData.get("formatID");
                if (formatID == null) {
                    formatID = "";
                }
                String serviceCode = "";
                String result = "";
                String bin = "";
                // These six format IDs need a masked PAN of at least 6 characters, or the callback
                // returns without sending anything. For example, "412345XXXXXX1234" gives bin
                // "412345".
                if (formatID.equals("31") || formatID.equals("40") || formatID.equals("37")
                        || formatID.equals("17") || formatID.equals("11") || formatID.equals("10")) {

                    String maskedPAN = decodeData.get("maskedPAN");
                    if (maskedPAN == null || maskedPAN.length() < 6)
                        return;
                    bin = maskedPAN.substring(0, 6);
                    String expiryDate = decodeData.get("expiryDate");
                    String cardHolderName = decodeData.get("cardholderName");
                    serviceCode = decodeData.get("serviceCode");
                    String trackblock = decodeData.get("trackblock");
                    String psamId = decodeData.get("psamId");
                    String posId = decodeData.get("posId");
                    String pinblock = decodeData.get("pinblock");
                    String macblock = decodeData.get("macblock");
                    String activateCode = decodeData.get("activateCode");
                    String trackRandomNumber = decodeData.get("trackRandomNumber");
                    result = "Card Swiped:Format ID: " + formatID + "\n";
                    result += "Masked PAN: " + maskedPAN + "\n";
                    result += "Expiry Date: " + expiryDate + "\n";
                    result += "Cardholder Name:  " + cardHolderName + "\n";
                    result += "Service Code:  " + serviceCode + "\n";
                    result += "trackblock: " + trackblock + "\n";
                    result += "psamId: " + psamId + "\n";
                    result += "posId: " + posId + "\n";
                    result += "pinBlock: " + pinblock + "\n";
                    result += "macblock: " + macblock + "\n";
                    result += "activateCode: " + activateCode + "\n";
                    result += "trackRandomNumber: " + trackRandomNumber + "\n";

                } else if (formatID.equals("FF")) {
                    String type = decodeData.get("type");
                    String track1Encrypted = decodeData.get("encTrack1");
                    String track2Encrypted = decodeData.get("encTrack2");
                    String track3Encrypted = decodeData.get("encTrack3");
                    result = "Card Swiped:";
                    result += "cardType: " + type + "\n";
                    result += "track_1: " + track1Encrypted + "\n";
                    result += "track_2: " + track2Encrypted + "\n";
                    result += "track_3: " + track3Encrypted + "\n";

                } else {
                    // Every other format needs at least 10 PAN characters before its first 6 are
                    // taken as the BIN.
                    String maskedPAN = decodeData.get("maskedPAN");
                    if (maskedPAN == null || maskedPAN.length() < 10)
                        return;
                    bin = maskedPAN.substring(0, 6);
                    result = "Card Swiped:bin : " + bin;

                    String expiryDate = decodeData.get("expiryDate");
                    String cardHolderName = decodeData.get("cardholderName");
                    String ksn = decodeData.get("ksn");
                    serviceCode = decodeData.get("serviceCode");
                    String track1Length = decodeData.get("track1Length");
                    String track2Length = decodeData.get("track2Length");
                    String track3Length = decodeData.get("track3Length");

                    String encTracks = decodeData.get("encTracks");
                    String encTrack1 = decodeData.get("encTrack1");
                    String encTrack2 = decodeData.get("encTrack2");
                    String encTrack3 = decodeData.get("encTrack3");
                    String partialTrack = decodeData.get("partialTrack");

                    String pinKsn = decodeData.get("pinKsn");
                    String trackksn = decodeData.get("trackksn");
                    String pinBlock = decodeData.get("pinBlock");
                    String encPAN = decodeData.get("encPAN");
                    String trackRandomNumber = decodeData.get("trackRandomNumber");
                    String pinRandomNumber = decodeData.get("pinRandomNumber");

                    result += "Format ID: " + formatID + "\n";
                    result += "Masked PAN: " + maskedPAN + "\n";
                    result += "Expiry Date: " + expiryDate + "\n";
                    result += "Cardholder Name:  " + cardHolderName + "\n";
                    result += "KSN: " + ksn + "\n";
                    result += "PIN KSN: " + pinKsn + "\n";
                    result += "Track KSN: " + trackksn + "\n";
                    result += "Service Code:  " + serviceCode + "\n";
                    result += "Track 1 Length:  " + track1Length + "\n";
                    result += "Track 2 Length:  " + track2Length + "\n";
                    result += "Track 3 Length:  " + track3Length + "\n";
                    result += "Partial Track:  " + partialTrack + "\n";
                    result += "pinBlock: " + pinBlock + "\n";
                    result += "encPAN: " + encPAN + "\n";
                    result += "trackRandomNumber: " + trackRandomNumber + "\n";
                    result += "pinRandomNumber: " + pinRandomNumber + "\n";

                }
                result += "bin : " + bin;

                // decodeData is a Hashtable, which throws NullPointerException on a null value.
                // maskedPAN, expiryDate, the service code, encTrack2 and trackksn must therefore
                // all be present here.
                decodeData.put("maskedPAN", decodeData.get("maskedPAN"));
                decodeData.put("expiryDate", decodeData.get("expiryDate"));
                decodeData.put("serviceCode", serviceCode);
                // Each swipe starts with terminalTxnResult "0" and transactionMode "2". The check
                // below raises the mode to "3" when the service code starts with 2 or 6: "201"
                // gives "3", and "101" stays "2".
                decodeData.put("terminalTxnResult", "0");
                decodeData.put("transactionMode", "2");
                decodeData.put("DFAE02", decodeData.get("encTrack2"));
                decodeData.put("DFAE03", decodeData.get("trackksn"));
                String cardHolderName = decodeData.get("cardholderName");
                // asciiToHex returns "" for an absent name, so this put never receives null. "AB"
                // is stored as "4142".
                decodeData.put("5F20", this.asciiToHex(cardHolderName));
                decodeData.put("PINStatus", String.valueOf(this.pinStatus));

                if (decodeData.get("serviceCode").startsWith("2")
                        || decodeData.get("serviceCode").startsWith("6")) {
                    decodeData.put("transactionMode", "3");
                }

                // The order of the checks decides PINStatus. "220" ends in 0 and is sent at once
                // with pinStatus. "226" ends in 6 and is sent with "1005". "221" goes on to the
                // BIN check.
                if (decodeData.get("serviceCode").endsWith("0")) {
                    decodeData.put("PINStatus", String.valueOf(this.pinStatus));
                    replaceTradeData(decodeData);
                    startCallSale();
                    return;
                }
                if (decodeData.get("serviceCode").endsWith("6")) {
                    decodeData.put("PINStatus", "1005");
                    replaceTradeData(decodeData);
                    startCallSale();
                    return;
                }
                // cards whose BIN is listed are asked for a PIN on the terminal
                boolean isBINprompt = bin.length() >= 6 && this.isBinInList(bin.substring(0, 6));
                if (!isBINprompt) {
                    replaceTradeData(decodeData);
                    startCallSale();
                    return;
                } else {
                    decodeData.put("PINStatus", String.valueOf(1005));
                    replaceTradeData(decodeData);
                    // No sale is sent on this path. s1 receives the masked PAN from the tradeData
                    // just replaced, the prompt text and the numeric arguments.
                    qposSdk.s1(1, 0, 10, "PLS INPUT PIN", tradeData.get("maskedPAN"), "", 30);
                }
            } else if (cardType == c_2.o2.NFC_ONLINE || cardType == c_2.o2.NFC_OFFLINE) {
                // Stored in the plugin field. A missing nfcLog key leaves it null, which selects
                // the batch path further down.
                nfcLog = decodeData.get("nfcLog");

                String formatID = decodeData.get("formatID");
                if (formatID == null) {
                    formatID = "";
                }
                String serviceCode;

                String result = "";

                // The same format split as for a swipe, but with no PAN length checks and no BIN
                // lookup.
                if (formatID.equals("31") || formatID.equals("40") || formatID.equals("37")
                        || formatID.equals("17") || formatID.equals("11") || formatID.equals("10")) {

                    String maskedPAN = decodeData.get("maskedPAN");
                    String expiryDate = decodeData.get("expiryDate");
                    String cardHolderName = decodeData.get("cardholderName");
                    serviceCode = decodeData.get("serviceCode");
                    // Putting a null service code back into the Hashtable throws
                    // NullPointerException, so the NFC path also needs serviceCode present.
                    decodeData.put("serviceCode", serviceCode);
                    String trackblock = decodeData.get("trackblock");
                    String psamId = decodeData.get("psamId");
                    String posId = decodeData.get("posId");
                    String pinblock = decodeData.get("pinblock");
                    String macblock = decodeData.get("macblock");
                    String activateCode = decodeData.get("activateCode");
                    String trackRandomNumber = decodeData.get("trackRandomNumber");

                    result = "Tap Card: Format ID: " + formatID + "\n";
                    result += "Masked PAN: " + maskedPAN + "\n";
                    result += "Expiry Date: " + expiryDate + "\n";
                    result += "Cardholder Name:  " + cardHolderName + "\n";
                    result += "Service Code:  " + serviceCode + "\n";
                    result += "trackblock: " + trackblock + "\n";
                    result += "psamId: " + psamId + "\n";
                    result += "posId: " + posId + "\n";
                    result += "pinBlock: " + pinblock + "\n";
                    result += "macblock: " + macblock + "\n";
                    result += "activateCode: " + activateCode + "\n";
                    result += "trackRandomNumber: " + trackRandomNumber + "\n";
                } else {
                    String maskedPAN = decodeData.get("maskedPAN");
                    String expiryDate = decodeData.get("expiryDate");
                    String cardHolderName = decodeData.get("cardholderName");
                    serviceCode = decodeData.get("serviceCode");
                    decodeData.put("serviceCode", serviceCode);
                    String track1Length = decodeData.get("track1Length");
                    String track2Length = decodeData.get("track2Length");
                    String track3Length = decodeData.get("track3Length");

                    String encTracks = decodeData.get("encTracks");
                    String encTrack1 = decodeData.get("encTrack1");
                    String encTrack2 = decodeData.get("encTrack2");
                    String encTrack3 = decodeData.get("encTrack3");
                    String partialTrack = decodeData.get("partialTrack");

                    String pinKsn = decodeData.get("pinKsn");
                    String trackksn = decodeData.get("trackksn");
                    String pinBlock = decodeData.get("pinBlock");
                    String encPAN = decodeData.get("encPAN");
                    String trackRandomNumber = decodeData.get("trackRandomNumber");
                    String pinRandomNumber = decodeData.get("pinRandomNumber");

                    result = "Tap Card: Format ID: " + formatID + "\n";
                    result += "Masked PAN: " + maskedPAN + "\n";
                    result += "Expiry Date: " + expiryDate + "\n";
                    result += "Cardholder Name:  " + cardHolderName + "\n";
                    result += "PIN KSN: " + pinKsn + "\n";
                    result += "Track KSN: " + trackksn + "\n";
                    result += "Service Code:  " + serviceCode + "\n";
                    result += "Track 1 Length:  " + track1Length + "\n";
                    result += "Track 2 Length:  " + track2Length + "\n";
                    result += "Track 3 Length:  " + track3Length + "\n";
                    result += "Encrypted Tracks:  " + encTracks + "\n";
                    result += "Encrypted Track 1: " + encTrack1 + "\n";
                    result += "Encrypted Track 2: " + encTrack2 + "\n";
                    result += "Encrypted Track 3: " + encTrack3 + "\n";
                    result += "Partial Track:  " + partialTrack + "\n";
                    result += "pinBlock: " + pinBlock + "\n";
                    result += "encPAN: " + encPAN + "\n";
                    result += "trackRandomNumber: " + trackRandomNumber + "\n";
                    result += "pinRandomNumber: " + pinRandomNumber + "\n";
                }

                // These mode lines only extend the local text. decodeData itself gets
                // transactionMode "2" below whatever 57 and 9F6B hold.
                result += "terminalTxnResult: 0\n";

                String tlv57 = decodeData.get("57");
                if (tlv57 == null)
                    tlv57 = "";
                String tlv9F6B = decodeData.get("9F6B");
                if (tlv9F6B == null)
                    tlv9F6B = "";
                if (tlv57.equals("") && tlv9F6B.equals("")) {
                    result += "transactionMode: 7\n";
                } else {
                    result += "transactionMode: 6\n";
                }
                decodeData.put("terminalTxnResult", "0");
                decodeData.put("transactionMode", "2");
                decodeData.put("serviceCode", serviceCode);
                decodeData.put("DFAE02", decodeData.get("encTrack2"));
                decodeData.put("DFAE03", decodeData.get("trackksn"));
                String cardHolderName = decodeData.get("cardholderName");
                decodeData.put("5F20", this.asciiToHex(cardHolderName));

                // An absent 9B is filled with "0000", so tradeData always carries that tag.
                if (decodeData.get("9B") == null) {
                    decodeData.put("9B", "0000");
                }
                // The copy becomes tradeData. The tlv variable below points at that same new map,
                // so puts through tlv change tradeData directly.
                replaceTradeData(decodeData);

                try {
                    // Waits 200 ms on the thread running this callback before reading from the
                    // reader. An interrupt only prints the stack trace and the method carries on.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                TlvParser tlvParser = new TlvParser();
                Map<String, String> tlv = tradeData;
                if (nfcLog == null) {
                    // no NFC log: read the batch TLV data from the reader instead
                    Hashtable tapTrade = qposSdk.r1();
                    // The cast expects a String under "tlv". A missing entry stores a null "h"
                    // value, and the parse below then fails inside the try.
                    String batchData = (String) tapTrade.get("tlv");
                    result += "\nNFCbatchData: " + batchData;
                    tlv.put("h", batchData);

                    try {
                        // Parsed tags replace earlier values with the same key, including the
                        // service-code and track fields copied from decodeData.
                        tlv.putAll(tlvParser.parse((String) tapTrade.get("tlv")));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // 9F26 longer than 10 characters and 9F27 longer than 1 give mode 7, result 1
                    // and 9F39 "07". For example, a 16-digit 9F26 with 9F27 "80" qualifies, and
                    // anything else gives 6, 0 and "06".
                    if (tlv.get("9F26") != null && tlv.get("9F27") != null && tlv.get("9F26").length() > 10 && tlv.get("9F27").length() > 1) {
                        result += "transactionMode: 7\n";
                        tlv.put("terminalTxnResult", "1");
                        tlv.put("transactionMode", "7");
                        tlv.put("9F39", "07");
                    } else {
                        result += "transactionMode: 6\n";
                        tlv.put("terminalTxnResult", "0");
                        tlv.put("transactionMode", "6");
                        tlv.put("9F39", "06");
                    }
                    String tlv82 = tlv.get("82");
                    String tlv9F39 = tlv.get("9F39");
                    // 9F39 was set to "07" or "06" just above, so this branch depends only on tag
                    // 82. A missing or shorter value such as "19" forces mode 6 even after mode 7
                    // was chosen.
                    if (tlv82 == null || tlv82.length() < 4 || tlv9F39 == null || tlv9F39.equals("")) {
                        tlv.put("transactionMode", "6");
                    } else {
                        String tag82Bits;
                        try {
                            // The second byte is read as hex into eight binary digits, whose first
                            // is its top bit: "1980" gives "10000000" and mode 7, while "1940"
                            // gives "01000000" and "1900" gives "00000000".
                            tag82Bits = String.format("%8s", Integer.toBinaryString(Integer.parseInt(tlv82.substring(2, 4), 16))).replace(' ', '0');
                        } catch (NumberFormatException e) {
                            // A value of "0" starts with 0, so an unparsable tag 82 changes
                            // nothing unless 9F39 is "07".
                            tag82Bits = "0";
                        }
                        // With 9F39 "07", mode 7 is kept. With "06", only the top bit of the
                        // second byte of tag 82 can raise the mode to 7.
                        if (tag82Bits.substring(0, 1).equals("1") || tlv9F39.equals("07")) {
                            tlv.put("transactionMode", "7");
                        }
                    }
                } else {
                    // When the reader gave an NFC log, tradeData keeps the fields set above,
                    // including transactionMode "2", and no batch data is read.
                    result += "\nNFCbatchData: " + nfcLog;
                }
                String tradeTlv57 = tlv.get("57");
                if (tradeTlv57 == null)
                    tradeTlv57 = "";
                String tradeTlv9F6B = tlv.get("9F6B");
                if (tradeTlv9F6B == null)
                    tradeTlv9F6B = "";
                // Only the local text is affected. The mode sent is whatever tradeData holds.
                if (tradeTlv57.equals("") && tradeTlv9F6B.equals("")) {
                    result += "transactionMode" + ": " + "7";
                } else {
                    result += "transactionMode" + ": " + "6";
                }
                result += "\n";
                // Copies tradeData into yet another new map and sets transactionTypeId "1" again
                // before the sale string is built from it.
                replaceTradeData(tlv);
                startCallSale();
            }
        }

        /**
         * Replaces the trade data with a copy of the given map.
         */
        public final void replaceTradeData(Map<String, String> decodeData) {

            // Returns only when tradeData is null, which the shown code never assigns.
            if (tradeData == null) {
                return;
            }

            if (decodeData != null) {
                // A new map each time, so a reference to the old map, like tlv in l, keeps the old
                // map's contents. Every copy gets transactionTypeId "1", overwriting any value
                // from the input.
                tradeData = new HashMap();
                tradeData.putAll(decodeData);
                tradeData.put("transactionTypeId", "1");
            } else if (decodeData == null) {
                // A null input leaves a map whose only entry is tcResult "1".
                tradeData = new HashMap();
                tradeData.put("tcResult", "1");
            }
        }

        public final boolean isBinInList(String bin) {
            String bins = "428414|434676|461732|437501|437502|437503|483580|483581|462851|442411|462244|438459531831|532676|514834|526419|512968|512652|557554|549752|549753|519617|521074|526419|531831|512968|514834|532676|535938|557633|557664|557665|521075|514837|531820|532700|555942|532711|514260,528756|532673|532728|558963|511878|528095|535930|543765|557582|557677|";
            // The test is String.contains on the delimited list, applied to the 6-character BIN
            // the caller passes.
            if (bins.contains(bin))
                return true;
            else
                return false;
        }

        /**
         * Each char becomes its hex code without padding, so "AB" gives "4142". Only chars from
         * 0x10 to 0xFF give exactly two digits, which hexToAscii needs to read them back. A null
         * input, a card that reports no name, gives "".
         */
        public String asciiToHex(String asciiValue) {
            if (asciiValue == null) {
                return "";
            }
            char[] chars = asciiValue.toCharArray();
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < chars.length; i++) {
                hex.append(Integer.toHexString(chars[i]));
            }

            return hex.toString();
        }

        @Override
        public void K(Hashtable<String, String> arg0) {

        }

        public StringBuilder appendAllTags(StringBuilder res) {
            // Appends each remaining entry as key=value followed by "|", in HashMap iteration
            // order, which is not defined. The fields removed earlier by removeTagValue do not
            // appear again.
            Set<String> set = tradeData.keySet();
            for (String temp : set) {
                res.append(temp + "=" + tradeData.get(temp));
                res.append("|");
            }
            return res;
        }

        public final StringBuilder appendTradeData(StringBuilder res) {
            // Presence of DFAE04, even as "", counts as verified. This must run before
            // removeTagValue takes DFAE04 out below.
            if (tradeData.get("DFAE04") != null) {
                isPinVerified = true;
            } else {
                isPinVerified = false;
            }
            String serviceCode = tradeData.get("serviceCode");

            // Mode "1" is set only by v, so only the chip-online path drops accountType.
            if ("1".equals(tradeData.get("transactionMode"))) {
                tradeData.remove("accountType");
            }
            // Every path that reaches here sets transactionMode, so get never returns null. Mode
            // "3" is kept only for a service code starting with 2 or 6, and is otherwise lowered
            // to "2".
            if (tradeData.get("transactionMode").equals("3")) {
                if (serviceCode.startsWith("2") || serviceCode.startsWith("6")) {
                    tradeData.put("transactionMode", "3");
                } else {
                    tradeData.put("transactionMode", "2");
                }
            }
            // Removing 5F20 turns the hex name back into text and keeps the raw tag out of
            // appendAllTags. "4142" becomes "AB".
            String cardHolderName = (removeTagValue("5F20"));
            res.append("cardHolderName=" + hexToAscii(cardHolderName));
            res.append("|");
            res.append("ksnSread=" + removeTagValue("DFAE03"));
            res.append("|");
            res.append("trackData=" + removeTagValue("DFAE02"));
            res.append("|");
            res.append("ksnPin=" + removeTagValue("DFAE05"));
            res.append("|");
            res.append("PINBlock=" + removeTagValue("DFAE04"));
            res.append("|");

            appendAllTags(res);
            return res;
        }

        /**
         * Removes the tag so that the later loop over all tags does not repeat it, and returns ""
         * when the tag is absent.
         */
        public final String removeTagValue(String tag) {
            String tagValue = tradeData.remove(tag);
            return tagValue == null ? "" : tagValue;
        }

        public void startCallSale() {
            StringBuilder builder = new StringBuilder();
            // terminalTxnResult is removed first, so it appears only at the front. The text starts
            // like "terminalTxnResult=0|terminalType=...|cardHolderName=AB|ksnSread=...|".
            builder.append("terminalTxnResult=" + removeTagValue("terminalTxnResult"));
            builder.append("|");
            builder.append("terminalType=" + "QPOS");
            builder.append("|");
            appendTradeData(builder);
            // This path always writes false, whatever appendTradeData computed into isPinVerified.
            builder.append("isPinVerified=false");
            builder.append("|");
            MethodChannel dartChannel = new MethodChannel(getMessenger(QposPlugin.this), "mosambee");
            // Sent as a Dart method call with no reply expected. Any card fields left in tradeData
            // have already been appended by appendAllTags.
            dartChannel.invokeMethod("callSale", builder.toString());
        }

        public String hexToAscii(String hexStr) {
            StringBuilder output = new StringBuilder("");
            output.append("");
            if (hexStr != null) {
                // Reads two hex digits at a time, so a trailing odd digit is dropped: "414" gives
                // "A". A pair that is not hex throws NumberFormatException.
                for (int i = 0; i + 2 <= hexStr.length(); i += 2) {
                    String str = hexStr.substring(i, i + 2);
                    output.append((char) Integer.parseInt(str, 16));
                }
            }
            return output.toString();
        }

        @Override
        public void b0(boolean arg0) {

        }

        @Override
        public void y0(BluetoothDevice bluetoothDevice) {
            if (null != bluetoothDevice) {
                String devicename = bluetoothDevice.getName();
                String address = bluetoothDevice.getAddress();
            }
        }

        @Override
        public void C() {

        }

        @Override
        public void W(boolean arg0) {

        }

        @Override
        public void L(c_2.w2 arg0) {

        }

        @Override
        public void P(boolean arg0) {

        }

        @Override
        public void C0(ArrayList<String> appList) {
            // The names are copied into a local array. Whatever the list holds, e3 receives index
            // 0.
            String strings[] = new String[appList.size()];
            for (int i = 0; i < appList.size(); i++) {
                strings[i] = appList.get(i);
            }

            qposSdk.e3(0);
        }

        @Override
        public void E(boolean arg0, String arg1, int arg2) {

        }

        @Override
        public void M(boolean arg0) {

        }

        @Override
        public void b(boolean arg0) {

        }

        @Override
        public void l0(Hashtable<String, String> posIdData) {
            if (posIdData != null) {
                // Missing keys become "". The text built here also includes j1 from the SDK
                // object.
                String posId = (posIdData.get("posId") == null) ? "" : posIdData.get("posId");
                String csn = (posIdData.get("csn") == null) ? "" : posIdData.get("csn");
                String psamId = (posIdData.get("psamId") == null) ? "" : posIdData.get("psamId");
                String result = "posId" + posId + "\n";
                result += "csn: " + csn + "\n";
                result += "conn: " + qposSdk.j1() + "\n";
                result += "psamId: " + psamId + "\n";
            }
        }

        @Override
        public void B() {

        }

        @Override
        public void i(String arg0) {

        }

        @Override
        public void A(List<String> arg0) {

        }

        @Override
        public void a(String arg0) {

        }

        @Override
        public void z(boolean arg0, String arg1, int arg2) {

        }

        @Override
        public void v(String onlineData) {
            HashMap<String, String> posinfoData = new HashMap<String, String>();
            // The online data is uppercased in the default locale before G returns the decoded
            // table. encTrack2 and trackksn from that table fill DFAE02 and DFAE03, and a HashMap
            // accepts them even when null.
            String msrData = onlineData.toUpperCase(Locale.getDefault());
            Hashtable<String, String> decodeData = qposSdk.G(msrData);
            posinfoData.put("DFAE02", decodeData.get("encTrack2"));
            posinfoData.put("DFAE03", decodeData.get("trackksn"));
            // l1 receives 0, 37 and a fixed tag-list string. Its "tlv" entry, followed by any
            // iccdata, is decoded below.
            String tlvStringFromQPos = qposSdk.l1(0,
                    37,
                    "005A0095009A008A009C008200849F1A9F1E0050004F009B5F2A5F205F285F3000575F245F349F029F039F069F079F089F099F109F119F129F1C9F269F279F339F349F359F369F379F41").get("tlv");
            String iccData = decodeData.get("iccdata");
            List<TlvEntry> tlvList = TlvDecoder.decode(tlvStringFromQPos + (iccData == null ? "" : iccData));

            if (tlvList != null && !tlvList.isEmpty()) {
                Iterator<TlvEntry> iter = tlvList.iterator();
                while (iter.hasNext()) {
                    TlvEntry tlv = iter.next();
                    // Tags and values are uppercased. When a tag occurs twice, the later entry,
                    // such as one from iccdata, replaces the earlier one.
                    posinfoData.put(tlv.tag.toUpperCase(Locale.getDefault()), tlv.value.toUpperCase());
                }
            }
            String tag9F34 = posinfoData.get("9F34");
            if (tag9F34 == null) {
                tag9F34 = "";
            }
            // cardholder verification method result indicates an online PIN
            if (tag9F34.startsWith("02") || tag9F34.startsWith("42")) {
                // For example, a 9F34 of "420300" adds the PIN block and its KSN, so
                // appendTradeData sets isPinVerified true, while "1F0302" leaves it false.
                posinfoData.put("DFAE04", decodeData.get("pinBlock"));
                posinfoData.put("DFAE05", decodeData.get("pinKsn"));
            }
            posinfoData.put("terminalTxnResult", "1");
            // Mode "1" makes appendTradeData drop accountType and skip the mode-3 rewrite.
            // terminalTxnResult is "1" here, against "0" on the swipe path.
            posinfoData.put("transactionMode", "1");
            replaceTradeData(posinfoData);
            StringBuilder builder = new StringBuilder();
            builder.append("terminalTxnResult=" + this.removeTagValue("terminalTxnResult"));
            builder.append("|");
            builder.append("terminalType=" + "QPOS");
            builder.append("|");
            this.appendTradeData(builder);

            // Unlike startCallSale, this writes the value appendTradeData just computed from
            // DFAE04.
            builder.append("isPinVerified=" + isPinVerified);
            builder.append("|");
            MethodChannel dartChannel = new MethodChannel(getMessenger(QposPlugin.this), "mosambee");
            // The same "callSale" event as the swipe and tap paths, so Dart receives the same
            // format for chip-online data.
            dartChannel.invokeMethod("callSale", builder.toString());
        }

    }

    /**
     * These static accessors expose plugin fields to outside code. The setters store the new value
     * and return it.
     */
    public static Activity getActivity(QposPlugin qposPlugin) {
        return qposPlugin.activity;
    }

    public static BinaryMessenger getMessenger(QposPlugin qposPlugin) {
        return qposPlugin.messenger;
    }

    public static c_2 getQposSdk(QposPlugin qposPlugin) {
        return qposPlugin.qposSdk;
    }

    public static boolean isPinVerified(QposPlugin qposPlugin) {
        return qposPlugin.isPinVerified;
    }

    public static boolean setPinVerified(QposPlugin qposPlugin, boolean isPinVerified) {
        qposPlugin.isPinVerified = isPinVerified;
        return qposPlugin.isPinVerified;
    }

    public static String getAmount(QposPlugin qposPlugin) {
        return qposPlugin.amount;
    }

    public static String getMerchantName(QposPlugin qposPlugin) {
        return qposPlugin.merchantName;
    }

    public static c_2.v2 getTransactionType(QposPlugin qposPlugin) {
        return qposPlugin.transactionType;
    }

    public static String getTimestamp(QposPlugin qposPlugin) {
        return qposPlugin.timestamp;
    }

    public static String setNfcLog(QposPlugin qposPlugin, String nfcLog) {
        qposPlugin.nfcLog = nfcLog;
        return qposPlugin.nfcLog;
    }

    public static String getNfcLog(QposPlugin qposPlugin) {
        return qposPlugin.nfcLog;
    }
}

/*
 * Plays the Dart side of the "mosambee" channel under Robolectric. It attaches QposPlugin to a
 * FlutterEngine and an activity, then sends method calls through the DartExecutor. The call()
 * helper prints each Result and runs the main looper so results and events arrive before the next
 * step, and the handler set on the executor prints every call the plugin sends back to Dart. The
 * run goes through key setup, finding and connecting a bonded reader, then a swipe, a chip and a
 * tap trade, and a battery query.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import app.bluetooth.c_2;
import app.qpos.plugin.QposPlugin;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * The Flutter host's part for the card reader plug-in: attaches it to an engine and an activity, plays
 * the Dart side of the "mosambee" channel, presents cards to the stand-in reader and prints every Result
 * and event.
 */
@RunWith(RobolectricTestRunner.class)
public class QposPluginExample {
    /**
     * Matches the bonded device named "QPOS12345" set up below.
     */
    private static final String READER = "00:11:22:33:44:55";
    /**
     * Shared with call(), so it must be set in run() before the first call.
     */
    private DartExecutor dart;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FlutterEngine engine = new FlutterEngine(app);
        dart = engine.getDartExecutor();
        // Receives the calls the plugin makes towards Dart and prints each one as an event.
        dart.setDartHandler("mosambee", (call, result) -> System.out.println("  event " + call.method + ": " + call.arguments));
        QposPlugin plugin = new QposPlugin();
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(app, engine, dart));
        // The activity is attached as well, since getDeviceList below starts an activity for
        // result from it.
        plugin.onAttachedToActivity(() -> activity);

        System.out.println("Keys:");
        // Returns a map whose publicKey, exponentKey and privateKey values are strings, and the
        // first two are parsed below as decimal BigIntegers.
        Map<?, ?> keys = (Map<?, ?>) call("generatePKI", "tempKey", "0123456789ABCDEF");
        String sealed = (String) call("encryptUsingMainKey", "mainKey", "0123456789ABCDEF0123456789ABCDEF", "message", "PIN 1234");
        // Decrypts with the same main key what was just encrypted, so the printed result can be
        // compared with "PIN 1234".
        call("decryptUsingMainKey", "mainKey", "0123456789ABCDEF0123456789ABCDEF", "message", sealed);
        // the host server encrypts the main key with the public key (modulus and exponent)
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                new BigInteger((String) keys.get("publicKey")), new BigInteger((String) keys.get("exponentKey")))));
        // The 32-character main key is sealed with RSA and PKCS#1 padding under the returned
        // public key, then Base64-encoded for the channel.
        String mainKey = Base64.getEncoder().encodeToString(rsa.doFinal("0123456789ABCDEF0123456789ABCDEF".getBytes()));
        // Passes back the private key with the exponent under the argument name "exposandKey".
        call("decryptedMainKey", "mainKey", mainKey, "privateKey", keys.get("privateKey"), "exposandKey", keys.get("exponentKey"));

        System.out.println("Reader:");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Two bonded names start with "QPOS" and one does not, so the printed device list shows
        // which ones the plugin keeps.
        shadowOf(adapter).setBondedDevices(Set.of(device(READER, "QPOS12345"), device("00:11:22:33:44:66", "QPOS"),
                device("00:11:22:33:44:77", "Headset")));
        call("getDeviceList");
        System.out.println("  the activity was asked: " + shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // The first address is not among the bonded devices, and the second connects to the
        // reader.
        call("connect", "posMac", "00:11:22:33:44:99");
        call("connect", "posMac", READER);

        System.out.println("Swipe:");
        // Track-style fields for a swipe: masked PAN, expiry, cardholder name, service code, and
        // encrypted track 2 with its KSN.
        plugin.qposSdk.presentCard(c_2.o2.MCR, fields("formatID", "30", "maskedPAN", "476173XXXXXX0119",
                "expiryDate", "2812", "cardholderName", "A TRAVELLER", "serviceCode", "201",
                "encTrack2", "8E4F2C1A9B3D7E60", "trackksn", "FFFF9876543210E00001"));
        call("startTrade", "amount", "100");

        System.out.println("Chip:");
        // Chip data is keyed by EMV tags: 5A is the PAN, 5F20 the cardholder name, 5F24 the
        // expiry, 82 the application interchange profile, 9F26 the application cryptogram, 9F27
        // the cryptogram information data and 9F34 the CVM results.
        plugin.qposSdk.presentCard(c_2.o2.ICC, fields("encTrack2", "8E4F2C1A9B3D7E60", "trackksn", "FFFF9876543210E00002",
                "pinBlock", "1A2B3C4D5E6F7081", "pinKsn", "FFFF9876543210E00003", "5A", "4761739001010119",
                "5F20", "412054524156454C4C4552", "5F24", "281231", "82", "3900", "9F26", "8A1B2C3D4E5F6071",
                "9F27", "80", "9F34", "420300"));
        call("startTrade", "amount", "2500");
        // emvData is a TLV with tag 8A, length 02 and two value bytes, handed to the plugin once
        // the trade is approved.
        call("tradeSuccess", "emvData", "8A023030");

        System.out.println("Tap:");
        plugin.qposSdk.presentCard(c_2.o2.NFC_ONLINE, fields("formatID", "30", "maskedPAN", "541333XXXXXX4111",
                "expiryDate", "2706", "cardholderName", "B TRAVELLER", "serviceCode", "201",
                "encTrack2", "1C2D3E4F5A6B7C8D", "trackksn", "FFFF9876543210E00004", "9F26", "0F1E2D3C4B5A6978",
                "9F27", "80", "82", "1980"));
        call("startTrade", "amount", "999");
        call("tradeSuccess", "emvData", "8A023035");

        System.out.println("Other:");
        call("getBatteryLevel");
    }

    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    private static <T> Map<String, T> fields(T... namesAndValues) {
        Map<String, T> fields = new HashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            // Reads names and values in pairs and casts each name to String. An odd count throws
            // on the last i + 1, and a repeated name keeps its later value.
            fields.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return fields;
    }

    /** The Dart side calls a method with named arguments, prints its Result, and waits for the events. */
    private Object call(String method, Object... arguments) {
        Map<String, Object> named = fields(arguments);
        // A one-slot array because the anonymous Result can only capture effectively final locals,
        // yet it must hand the value back.
        Object[] answer = new Object[1];
        System.out.println(" " + method + named.keySet());
        dart.invokeFromDart("mosambee", new MethodCall(method, named), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = result;
                // Cuts any run of 36 or more digits, such as the RSA key numbers, to its first 16
                // digits followed by "...".
                System.out.println("  result of " + method + ": " + String.valueOf(result).replaceAll("(\\d{16})\\d{20,}", "$1..."));
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                System.out.println("  error from " + method + ": " + errorCode);
            }

            @Override
            public void notImplemented() {
                System.out.println("  result of " + method + ": not implemented");
            }
        });
        // Runs the replies and events the plugin posted to the main looper. If the call ended in
        // an error or not-implemented, the slot is still null and null is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return answer[0];
    }
}

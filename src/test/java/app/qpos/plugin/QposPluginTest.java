/*
 * Robolectric tests of QposPlugin driven the way Dart would drive it. A FlutterEngine's
 * DartExecutor delivers method calls on the "mosambee" channel and records the plugin's calls back
 * to Dart as "method:arguments" strings in events. The reader object plugin.qposSdk is given card
 * fields through presentCard before startTrade. Most tests read the callSale string that follows,
 * whose pipe-separated fields carry the mode, PIN status and EMV tags.
 */
package app.qpos.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.util.Base64;

import app.bluetooth.c_2;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class QposPluginTest {
    /**
     * This is the address of the bonded device named QPOS12345, the one reader the trades connect
     * to.
     */
    private static final String READER = "00:11:22:33:44:55";
    private final QposPlugin plugin = new QposPlugin();
    /**
     * Every call the plugin makes to Dart is stored here in order as method:arguments.
     */
    private final List<String> events = new ArrayList<>();
    private DartExecutor dart;

    @Before
    public void attachToEngine() {
        Application app = RuntimeEnvironment.getApplication();
        FlutterEngine engine = new FlutterEngine(app);
        dart = engine.getDartExecutor();
        // A Dart-side handler on the same channel captures what the plugin sends toward Dart.
        dart.setDartHandler("mosambee", (call, result) -> events.add(call.method + ":" + call.arguments));
        // Attaching registers the plugin's own handler, which call reaches through invokeFromDart.
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(app, engine, dart));
        // Of the four bonded devices, only QPOS12345 is listed; the bare QPOS, the headset and the
        // nameless device are filtered out.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(device(READER, "QPOS12345"),
                device("00:11:22:33:44:66", "QPOS"), device("00:11:22:33:44:77", "Headset"), device("00:11:22:33:44:88", null)));
    }

    @Test
    public void chipTradeGoesFromConnectToTheApprovedResult() {
        // connect answers success once the reader reports that it is connected.
        assertEquals(List.of("success"), call("connect", "posMac", READER));
        // These are ICC card fields: the encrypted track and its KSN, the PIN block and its KSN,
        // and EMV tags 5A (PAN) and 9F34 (CVM results).
        plugin.qposSdk.presentCard(c_2.o2.ICC, fields("encTrack2", "8E4F", "trackksn", "FF01", "pinBlock", "1A2B",
                "pinKsn", "FF02", "5A", "4761739001010119", "9F34", "420300"));
        // a plug-in made long before the trade still sends the reader the time of its request
        plugin.timestamp = "20000101000000";
        // startTrade answers later, from tradeSuccess, so trade stays empty until the callback
        // fills this same list.
        List<Object> trade = call("startTrade", "amount", "100");
        String sale = events.get(3);
        // The first three events are the connect notice, the echoed amount and the PROCESSING
        // status; the sale comes fourth.
        assertEquals(List.of("connectsucsses:", "setamt:100", "status:PROCESSING"), events.subList(0, 3));
        // A chip read gives terminalTxnResult=1. The reader's fields are renamed: trackksn to
        // ksnSread, encTrack2 to trackData, pinKsn to ksnPin and pinBlock to PINBlock.
        assertTrue(sale, sale.startsWith("callSale:terminalTxnResult=1|terminalType=QPOS|cardHolderName=|ksnSread=FF01|trackData=8E4F|ksnPin=FF02|PINBlock=1A2B|"));
        // The amount 100 goes out as tag 9F02, zero-padded to 12 digits, and the PIN counts as
        // verified for this card.
        assertTrue(sale, sale.contains("|5A=4761739001010119|") && sale.contains("|9F02=000000000100|") && sale.endsWith("|isPinVerified=true|"));
        // Tag 9A carries today's date as yyMMdd, not the plugin's stored timestamp.
        assertTrue(sale, sale.contains("|9A=" + new SimpleDateFormat("yyMMdd").format(new Date()) + "|"));

        // Tag 8A with value 3035 is response code "05" in ASCII. It gives a DECLINED status event
        // and an error result.
        call("tradeSuccess", "emvData", "8A023035");
        assertEquals("status:DECLINED", events.get(4));
        assertEquals(List.of("error:DECLINED"), trade);
        trade = call("startTrade", "amount", "100");
        // A second trade with 8A "00" (3030) succeeds, and its result carries the sale data.
        call("tradeSuccess", "emvData", "8A023030");
        assertTrue(trade.toString(), trade.get(0).toString().contains("9F02=000000000100"));
    }

    @Test
    public void devicesConnectionAndUnknownMethods() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An activity is needed so the plugin can start the request to enable Bluetooth.
        plugin.onAttachedToActivity(() -> activity);
        // The list comes back as JSON text of address and name pairs.
        assertEquals(List.of("[{\"address\":\"00:11:22:33:44:55\",\"name\":\"QPOS12345\"}]"), call("getDeviceList"));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // An address that is not bonded gets no answer at all; a notConnected event is sent
        // instead.
        assertEquals(List.of(), call("connect", "posMac", "00:11:22:33:44:99"));
        assertEquals(List.of("notConnected:onRequestNoQposDetected"), events);
        List<Object> connected = call("connect", "posMac", READER);
        // the reader reports connected again: the connect call was answered once already
        plugin.listener.s0();
        assertEquals(List.of("success"), connected);
        // Methods the plugin does not handle answer notImplemented.
        assertEquals(List.of("notImplemented"), call("getBatteryLevel"));
    }

    @Test
    public void swipeFormatGroupsNeedTheirPanLengthsAndOnlyTheyCheckTheBin() {
        // 428414 is a listed BIN: its card is asked for a PIN instead of a sale
        assertEquals(List.of("status:INPUT_PIN_ING"), swipe("31", "428414", "201"));
        // One character short for each format group (6 for 31, 10 for 30) means no event is sent
        // at all.
        assertEquals(List.of(), swipe("31", "42841", "201"));
        assertEquals(List.of(), swipe("30", "428414XXX", "201"));
        assertEquals(List.of("status:INPUT_PIN_ING"), swipe("30", "428414XXXX", "201"));
        // The BIN match leaves PINStatus 1005 in tradeData.
        assertEquals("1005", plugin.tradeData.get("PINStatus"));
        // Format FF is outside those groups, so the listed BIN goes straight to a sale. The sale
        // has an empty service code and mode 2.
        String sale = swipe("FF", "428414XXXXXX1234", "201").get(0);
        assertTrue(sale, sale.contains("|serviceCode=|") && sale.contains("|transactionMode=2|"));
    }

    @Test
    public void serviceCodeSetsModeAndPinStatus() {
        // A swipe gives terminalTxnResult=0. Service code 201 gives mode 3 and PINStatus 0, and
        // the holder name is passed through.
        String sale = swipe("10", "476173XXXXXX0119", "201").get(0);
        assertTrue(sale, sale.startsWith("callSale:terminalTxnResult=0|terminalType=QPOS|cardHolderName=A TRAVELLER|ksnSread=FF01|trackData=8E4F|"));
        assertTrue(sale, sale.contains("|transactionMode=3|") && sale.contains("|PINStatus=0|") && sale.endsWith("|isPinVerified=false|"));
        // Service code 101 gives mode 2 instead.
        assertTrue(swipe("10", "476173XXXXXX0119", "101").get(0).contains("|transactionMode=2|"));
        // codes ending in 0 or 6 are settled before the BIN list
        assertTrue(swipe("10", "428414XXXXXX1234", "220").get(0).contains("|PINStatus=0|"));
        assertTrue(swipe("10", "428414XXXXXX1234", "206").get(0).contains("|PINStatus=1005|"));
    }

    @Test
    public void tapModeFollowsCryptogramAndTag82() {
        // A cryptogram with 9F27 80 (ARQC) and tag 82 value 1900 gives mode 7 and 9F39 07.
        String sale = tap("9F26", "0F1E2D3C4B5A6978", "9F27", "80", "82", "1900");
        assertTrue(sale, sale.startsWith("callSale:terminalTxnResult=1|") && sale.contains("|transactionMode=7|") && sale.contains("|9F39=07|"));
        // Tag 82 is echoed as a trailing h= field in TLV form: tag 82, length 02, value 1900.
        assertTrue(sale, sale.contains("|h=82021900"));
        // Without tag 82, the same cryptogram gives mode 6.
        sale = tap("9F26", "0F1E2D3C4B5A6978", "9F27", "80");
        assertTrue(sale, sale.startsWith("callSale:terminalTxnResult=1|") && sale.contains("|transactionMode=6|"));
        // With tag 82 alone, terminalTxnResult is 0, and a second byte of 80 gives mode 7 and 9F39
        // 06.
        sale = tap("82", "1980");
        assertTrue(sale, sale.startsWith("callSale:terminalTxnResult=0|") && sale.contains("|transactionMode=7|") && sale.contains("|9F39=06|"));
        // A second byte of 00 gives mode 6.
        assertTrue(tap("82", "1900").contains("|transactionMode=6|"));
        // only the top bit of the second byte counts
        assertTrue(tap("82", "1940").contains("|transactionMode=6|"));
        // Any nfcLog field switches the mode to 2 and drops the h= field.
        sale = tap("nfcLog", "0102", "82", "1980");
        assertTrue(sale, sale.contains("|transactionMode=2|") && !sale.contains("|h="));
    }

    @Test
    public void aCardThatReportsNoHolderNameStillGoesToSale() {
        // trade removes the null entry, so the card reports no holder name; cardHolderName goes
        // out empty instead of stopping the sale.
        String sale = trade(c_2.o2.MCR, "formatID", "10", "maskedPAN", "476173XXXXXX0119", "serviceCode", "201", "cardholderName", null).get(0);
        assertTrue(sale, sale.startsWith("callSale:terminalTxnResult=0|terminalType=QPOS|cardHolderName=|"));
        sale = tap("cardholderName", null);
        assertTrue(sale, sale.startsWith("callSale:terminalTxnResult=0|terminalType=QPOS|cardHolderName=|"));
    }

    @Test
    public void keysRoundTrip() throws Exception {
        // The key is 16 ASCII characters, so 16 key bytes.
        String key = "0123456789ABCDEF";
        assertEquals("PIN 1234", plugin.decryptWithMainKey(key, plugin.encryptWithMainKey(key, "PIN 1234")));
        // A different key of the same length is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> plugin.decryptWithMainKey("FEDCBA9876543210", plugin.encryptWithMainKey(key, "PIN 1234")));

        // generatePki fills pkiKeys with decimal text. The test uses publicKey as the modulus and
        // exponentKey as the public exponent.
        plugin.generatePki(key);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // The test plays the host, sealing a main key with the app's public key and PKCS#1 v1.5
        // padding.
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                new BigInteger((String) plugin.pkiKeys.get("publicKey")), new BigInteger((String) plugin.pkiKeys.get("exponentKey")))));
        String mainKey = Base64.encodeToString(rsa.doFinal("MAIN KEY 0123456".getBytes()), Base64.NO_WRAP);
        // The private exponent from pkiKeys opens what the public key sealed and returns the
        // original text.
        assertEquals("MAIN KEY 0123456", plugin.decryptMainKey(mainKey, (String) plugin.pkiKeys.get("privateKey"), (String) plugin.pkiKeys.get("exponentKey")));
    }

    /**
     * Builds a magnetic-stripe read from the given format, masked PAN and service code.
     */
    private List<String> swipe(String formatID, String maskedPAN, String serviceCode) {
        return trade(c_2.o2.MCR, "formatID", formatID, "maskedPAN", maskedPAN, "serviceCode", serviceCode);
    }

    /**
     * Builds a contactless read with format 30, a fixed masked PAN and code 201. The given tag
     * pairs are added after, so a repeated name overrides these values; the sale event is
     * returned.
     */
    private String tap(String... tags) {
        List<String> card = new ArrayList<>(Arrays.asList("formatID", "30", "maskedPAN", "541333XXXXXX4111", "serviceCode", "201"));
        card.addAll(Arrays.asList(tags));
        return trade(c_2.o2.NFC_ONLINE, card.toArray(new String[0])).get(0);
    }

    /** Connects, presents the card with the fields every read needs, starts a trade: its events after "setamt". */
    private List<String> trade(c_2.o2 cardType, String... card) {
        call("connect", "posMac", READER);
        // These are defaults every card carries. The caller's fields are laid over them, so
        // passing cardholderName null replaces the default.
        Map<String, String> fields = fields("expiryDate", "2812", "cardholderName", "A TRAVELLER", "encTrack2", "8E4F", "trackksn", "FF01");
        fields.putAll(fields(card));
        // values().remove(null) deletes one null-valued entry, which is enough for the single null
        // the tests pass. The key is then absent rather than mapped to null.
        fields.values().remove(null);
        plugin.qposSdk.presentCard(cardType, fields);
        // Clearing after connect keeps only the trade's events, and the setamt event at index 0 is
        // skipped in the return.
        events.clear();
        call("startTrade", "amount", "100");
        return events.subList(1, events.size());
    }

    /**
     * Invokes a method as Dart would, then idles the main looper so the plugin's posted replies
     * arrive. The list holds success values, error:code strings or notImplemented. A reply sent
     * later, as startTrade's is, lands in the same list.
     */
    private List<Object> call(String method, String... arguments) {
        List<Object> results = new ArrayList<>();
        dart.invokeFromDart("mosambee", new MethodCall(method, fields(arguments)), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                results.add(result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                results.add("error:" + errorCode);
            }

            @Override
            public void notImplemented() {
                results.add("notImplemented");
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return results;
    }

    /**
     * Arguments alternate name and value; an odd count fails on the missing value with an index
     * error.
     */
    private static Map<String, String> fields(String... namesAndValues) {
        Map<String, String> fields = new HashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            fields.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return fields;
    }

    /**
     * Makes a fake device with the given address and name; the name may be null.
     */
    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }
}

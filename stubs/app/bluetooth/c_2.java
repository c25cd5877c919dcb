// Stand-in for the card reader's SDK entry (c_2, with its enums and its listener t2) and for the reader it
// drives over Bluetooth: no device and no EMV kernel, only the calls the plug-in makes. It connects to a
// bonded address, asks for the amount, takes the card presented to it (presentCard: the data a reader
// reports, EMV tags under their hex names) and answers through the listener on the Handler given to x1,
// computing every answer from that card, the amount and the terminal time.
package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.qpos.plugin.TlvParser;

public class c_2 {
    public enum k2 {BLUETOOTH}

    public enum v2 {GOODS}

    public enum g2 {MONEY_TYPE_CUSTOM_STR}

    public enum q2 {START}

    public enum u2 {APPROVED, DECLINED}

    public enum w2 {UPDATE_SUCCESS, UPDATE_FAIL, UPDATE_PACKET_VEFIRY_ERROR}

    public enum m2 {
        CLEAR_DISPLAY_MSG, MSR_DATA_READY, PLEASE_WAIT, REMOVE_CARD, TRY_ANOTHER_INTERFACE, PROCESSING,
        INPUT_PIN_ING, MAG_TO_ICC_TRADE, CARD_REMOVED
    }

    public enum o2 {NONE, ICC, NOT_ICC, BAD_SWIPE, MCR, NFC_ONLINE, NFC_OFFLINE}

    public enum r2 {
        CMD_NOT_AVAILABLE, TIMEOUT, DEVICE_RESET, UNKNOWN, DEVICE_BUSY, INPUT_OUT_OF_RANGE, INPUT_INVALID_FORMAT,
        INPUT_ZERO_VALUES, INPUT_INVALID, CASHBACK_NOT_SUPPORTED, CRC_ERROR, COMM_ERROR, MAC_ERROR, CMD_TIMEOUT
    }

    /** The reader's events. */
    public interface t2 {
        void y(String a1);
        void H();
        void U(boolean arg0);
        void D(boolean arg0);
        void Q(boolean arg0);
        void G(boolean arg0);
        void c(String msg);
        void a0(r2 arg0);
        void I(boolean arg0, Hashtable<String, Object> arg1);
        void n(Hashtable<String, String> decodeData);
        void A0();
        void k0(w2 updateposfirmwareresult);
        void f();
        void k(boolean arg0, String message);
        void h0(String arg0);
        void q();
        void c0();
        void u(String arg0);
        void J(boolean arg0);
        void X(Hashtable<String, String> arg0);
        void z0(Hashtable<String, String> arg0);
        void x(Hashtable<String, String> arg0);
        void j0(int resultCode, String message, String trackId);
        void N(String arg0);
        void d0();
        void S(boolean arg0, String arg1);
        void s0();
        void o0(boolean arg0);
        void e(boolean arg0);
        void q0();
        void v0(u2 arg0);
        void n0();
        void x0();
        void w(Hashtable<String, String> arg0);
        void F();
        void m(Hashtable<String, String> arg0);
        void Y(String arg0);
        void t0(String arg0);
        void h(boolean arg0, String arg1);
        void i0(boolean arg0);
        void o(String arg0);
        void u0(byte[] arg0);
        void j(String arg0);
        void p0(boolean arg0);
        void p(boolean arg0);
        void d(boolean arg0);
        void r(String arg0);
        void s(HashMap<String, String> arg0);
        void w0(boolean arg0, String arg1, String arg2, int arg3);
        void t(Hashtable<String, String> arg0);
        void g(Hashtable<String, String> posinfoData);
        void T(String arg0);
        void g0();
        void e0(String arg0);
        void R(Hashtable<String, String> arg0);
        void m0(Hashtable<String, String> arg0);
        void B0(LinkedHashMap<Integer, String> arg0);
        void f0(m2 arg0);
        void D0(String arg0, Hashtable<String, List<String>> arg1);
        void O(boolean arg0);
        void r0(boolean arg0, String arg1, String arg2, int arg3);
        void Z(String arg0, Hashtable<String, List<String>> arg1);
        void V(boolean arg0, Hashtable<String, String> posinfoData);
        void l(o2 arg0, Hashtable<String, String> decodeData);
        void K(Hashtable<String, String> arg0);
        void b0(boolean arg0);
        void y0(BluetoothDevice bluetoothDevice);
        void C();
        void W(boolean arg0);
        void L(w2 arg0);
        void P(boolean arg0);
        void C0(ArrayList<String> arg0);
        void E(boolean arg0, String arg1, int arg2);
        void M(boolean arg0);
        void b(boolean arg0);
        void l0(Hashtable<String, String> arg0);
        void B();
        void i(String arg0);
        void A(List<String> arg0);
        void a(String arg0);
        void z(boolean arg0, String arg1, int arg2);
        void v(String arg0);
    }

    private Context context;
    private Handler handler;
    private t2 listener;
    private boolean connected;
    private o2 cardType;
    private Hashtable<String, String> card;
    private String amount;
    private String currencyCode;
    private String terminalTime;

    public static c_2 m1(k2 mode) {
        return new c_2();
    }

    public void j3(Context context) {
        this.context = context;
    }

    public void x1(Handler handler, t2 listener) {
        this.handler = handler;
        this.listener = listener;
    }

    /** Connects when the address is one of the adapter's bonded devices; else no reader answers. */
    public void N0(boolean autoConnect, int timeout, String address) {
        connected = false;
        for (BluetoothDevice device : ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBondedDevices()) {
            connected |= device.getAddress().equals(address);
        }
        handler.post(connected ? listener::s0 : listener::A0);
    }

    public boolean j1() {
        return connected;
    }

    /** Stand-in only: the card that the reader takes at the next trade (swipe MCR, chip ICC or tap NFC_ONLINE). */
    public void presentCard(o2 cardType, Map<String, String> card) {
        this.cardType = cardType;
        this.card = new Hashtable<>(card);
    }

    /** Starts a trade: the reader asks for the amount. */
    public void c1(int timeout) {
        handler.post(connected ? listener::F : listener::A0);
    }

    /** Whether the reader's screen shows the amount: the stand-in has no screen. */
    public void l3(boolean display) {
    }

    /** The currency sign on the reader's screen: the stand-in has no screen. */
    public void i3(g2 type, String sign) {
    }

    /** Takes the amount, then reads the presented card. */
    public void h3(String amount, String cashbackAmount, String currencyCode, v2 transactionType) {
        this.amount = amount;
        this.currencyCode = currencyCode;
        if (card != null) {
            Hashtable<String, String> decodeData = new Hashtable<>(card);
            handler.post(() -> listener.l(cardType, decodeData));
        }
    }

    /** Starts the chip card's EMV flow: the reader asks for the terminal time. */
    public void a1(q2 step) {
        handler.post(() -> listener.f0(m2.PROCESSING));
        handler.post(listener::f);
    }

    /** The terminal time (yyyyMMddHHmmss) ends the reader's part of EMV with the online request. */
    public void g3(String terminalTime) {
        this.terminalTime = terminalTime;
        String onlineData = tlv(tags()).get("tlv");
        handler.post(() -> listener.v(onlineData));
    }

    /** The card holds one application, so the reader never asks for one (C0). */
    public void e3(int index) {
    }

    /** Asks for the PIN on the reader's keypad. */
    public void s1(int keyIndex, int pinMode, int maxLength, String prompt, String pan, String random, int timeout) {
        handler.post(() -> listener.f0(m2.INPUT_PIN_ING));
    }

    /** The online request's data: the card's fields, with the request's tags as iccdata. */
    public Hashtable<String, String> G(String onlineData) {
        Hashtable<String, String> decodeData = new Hashtable<>(card);
        decodeData.put("iccdata", onlineData);
        return decodeData;
    }

    /** The listed tags (two bytes each, one-byte tags led by 00) that the trade holds, as TLV. */
    public Hashtable<String, String> l1(int encryptType, int tagCount, String tagList) {
        Map<String, String> tags = tags();
        Map<String, String> wanted = new LinkedHashMap<>();
        for (int i = 0; i < tagCount; i++) {
            String tag = tagList.substring(4 * i, 4 * i + 4).replaceFirst("^00", "");
            if (tags.containsKey(tag)) {
                wanted.put(tag, tags.get(tag));
            }
        }
        return tlv(wanted);
    }

    /** The tap trade's batch data: all its tags as TLV. */
    public Hashtable<String, String> r1() {
        return tlv(tags());
    }

    /** The host's answer (TLV): approved when its response code, tag 8A, is "00". */
    public void f3(String onlineResult) {
        String responseCode = new TlvParser().parse(onlineResult.toUpperCase(Locale.ROOT)).get("8A");
        u2 result = "3030".equals(responseCode) ? u2.APPROVED : u2.DECLINED;
        handler.post(() -> listener.v0(result));
    }

    /** The card's EMV tags and the terminal's: amount, currency and, once asked, the date. */
    private Map<String, String> tags() {
        Map<String, String> tags = new LinkedHashMap<>();
        for (Map.Entry<String, String> field : card.entrySet()) {
            if (field.getKey().matches("[0-9A-F]+")) {
                tags.put(field.getKey(), field.getValue());
            }
        }
        tags.put("9F02", String.format("%12s", amount).replace(' ', '0'));
        tags.put("5F2A", String.format("%4s", currencyCode).replace(' ', '0'));
        if (terminalTime != null) {
            tags.put("9A", terminalTime.substring(2, 8));
        }
        return tags;
    }

    private static Hashtable<String, String> tlv(Map<String, String> tags) {
        StringBuilder tlv = new StringBuilder();
        for (Map.Entry<String, String> tag : tags.entrySet()) {
            int length = tag.getValue().length() / 2;
            tlv.append(tag.getKey()).append(length < 0x80 ? "" : length < 0x100 ? "81" : "82")
                    .append(String.format(length < 0x100 ? "%02X" : "%04X", length)).append(tag.getValue());
        }
        Hashtable<String, String> answer = new Hashtable<>();
        answer.put("tlv", tlv.toString());
        return answer;
    }
}

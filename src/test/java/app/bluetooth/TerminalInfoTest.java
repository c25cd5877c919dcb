/*
 * Checks that TerminalInfo.toString writes all twelve fields as quoted strings in a fixed order.
 * Unset fields appear as the text null, and the boolean DLResult appears as "true".
 */
package app.bluetooth;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TerminalInfoTest {

    @Test
    public void writesJsonLikeText() {
        TerminalInfo info = new TerminalInfo();
        info.setDate("2026-12-17");
        info.setTerminalNo("T1");
        info.setBrand("B");
        info.setMcrResult("T");
        info.setIccResult("F");
        info.setDlResult(true);
        // The keys are TerminalInfo's own names, not the setter names: setDate writes mDate and
        // setIccResult writes ICCResutl.
        assertEquals("{\"mDate\":\"2026-12-17\",\"terminalNo\":\"T1\",\"sdkVersion\":\"null\","
                + "\"audioVersion\":\"null\",\"brand\":\"B\",\"model\":\"null\",\"MCRResult\":\"T\","
                + "\"ICCResutl\":\"F\",\"GetterminalNoResult\":\"null\",\"communicationMode\":\"null\","
                + "\"DLResult\":\"true\",\"tradingHours\":\"null\"}", info.toString());
    }
}

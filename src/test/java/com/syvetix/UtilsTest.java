/*
 * Tests of MyUtils helpers: byte formatting, URL-safe Base64, query parsing, the phone name taken
 * from a Wi-Fi Direct SSID, forgetting the session network, IPv4 conversions and private ranges,
 * byte-order swaps, and the debug code's effect on vibration.
 */
package com.syvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Vibrator;
import android.util.ArrayMap;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

public class UtilsTest extends AppTestBase {
    @Test
    public void formatBytesAtEachRangeEdge() {
        // Values below 1000 stay plain and K has no decimals. M keeps three significant digits, so
        // 1050000 gives 1.05M, 10000000 gives 10.0M and 100000000 gives 100M. Units step by 1000,
        // not 1024.
        assertEquals("999", MyUtils.formatBytes(999));
        assertEquals("1K", MyUtils.formatBytes(1000));
        assertEquals("999K", MyUtils.formatBytes(999999));
        assertEquals("1.00M", MyUtils.formatBytes(1000000));
        assertEquals("1.05M", MyUtils.formatBytes(1050000));
        assertEquals("9.99M", MyUtils.formatBytes(9999999));
        assertEquals("10.0M", MyUtils.formatBytes(10000000));
        assertEquals("99.9M", MyUtils.formatBytes(99999999));
        assertEquals("100M", MyUtils.formatBytes(100000000));
    }

    @Test
    public void baseUrlEncodingSwapsUnsafeCharactersAndRoundTrips() {
        // Standard Base64 of this input is Pj4+Pz8/Pj4=, and the encoder swaps '+' for '-', '/'
        // for '.' and '=' for '_'; decoding reverses the swap.
        assertEquals("Pj4-Pz8.Pj4_", MyUtils.base_url_encode(">>>???>>"));
        assertEquals(">>>???>>", MyUtils.base_url_decode_to_str("Pj4-Pz8.Pj4_"));
    }

    @Test
    public void parseQuerySkipsKeylessEntriesAndDecodes() {
        // Entries without '=' or with an empty key are skipped, and a repeated key keeps its last
        // value. Values are URL-decoded, so %41 becomes A and '+' becomes a space.
        ArrayMap<String, String> query = MyUtils.parseQuery("a=1&noeq&=x&a=2&b=%41+c");
        assertEquals(2, query.size());
        assertEquals("2", query.get("a"));
        assertEquals("A c", query.get("b"));
    }

    @Test
    public void phoneNameFromDirectSsid() {
        // The result is the text after "DIRECT-" and two characters, with an optional dash
        // removed. A trailing dash-separated suffix is dropped unless it is the whole remainder,
        // and an SSID without the prefix gives an empty string.
        assertEquals("Pixel 5", MyUtils.phoneNameFromDirectSsid("DIRECT-xy-Pixel 5-PdaNet"));
        assertEquals("Phone", MyUtils.phoneNameFromDirectSsid("DIRECT-abPhone"));
        assertEquals("", MyUtils.phoneNameFromDirectSsid("HomeWifi"));
        assertEquals("PdaNet", MyUtils.phoneNameFromDirectSsid("DIRECT-xy-PdaNet"));
    }

    @Test
    public void disconnectWifiForgetsSessionNetworkSavedInQuotes() {
        launch(null);
        WifiManager wifi = MyUtils.getWifiManager();
        WifiConfiguration saved = new WifiConfiguration();
        // The saved configuration holds the SSID in double quotes while the connection info
        // reports it bare; disconnectWifi still matches the two and removes the saved network.
        saved.SSID = "\"DIRECT-xy-Pixel\"";
        wifi.addNetwork(saved);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("DIRECT-xy-Pixel");
        shadowOf(wifi).setConnectionInfo(info);
        MyUtils.setStringPref("session_found_ssid", "DIRECT-xy-Pixel");
        MyUtils.disconnectWifi();
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
    }

    @Test
    public void ipHelpersKeepFirstOctetInLowByte() {
        int ip = MyUtils.stringToIp("192.168.1.5");
        // The first octet sits in the lowest byte: 192 is 0xC0 at the bottom and 5 is 0x05 at the
        // top.
        assertEquals(0x0501A8C0, ip);
        assertEquals("192.168.1.5", MyUtils.ipToString(ip));
        assertEquals(ip, MyUtils.bytesToIp(MyUtils.ipToBytes(ip)));
        // These checks cover the range edges: 172.16/12 ends at 172.31, 192.168/16 excludes
        // 192.169, and link-local 169.254 counts as private.
        assertTrue(MyUtils.isPrivateIp(MyUtils.stringToIp("172.31.0.1")));
        assertFalse(MyUtils.isPrivateIp(MyUtils.stringToIp("172.32.0.1")));
        assertFalse(MyUtils.isPrivateIp(MyUtils.stringToIp("192.169.0.1")));
        assertTrue(MyUtils.isPrivateIp(MyUtils.stringToIp("169.254.0.1")));
    }

    @Test
    public void byteOrderSwaps() {
        // ntohl reverses all four bytes. 0x80000001 becomes 0x01000080, so the top bit moves
        // without sign extension.
        assertEquals(0x44332211, MyUtils.ntohl(0x11223344));
        assertEquals(0x01000080, MyUtils.ntohl(0x80000001));
        assertEquals(0x3412, MyUtils.htons(0x1234));
        // Only the low 16 bits are swapped, and the 0xAB above them is dropped.
        assertEquals(0x3412, MyUtils.ntohs(0xAB1234));
    }

    @Test
    public void silentDebugCodeMatchesTokensButVibrateNeedsUpperCase() {
        launch(null);
        Vibrator vibrator = RuntimeEnvironment.getApplication().getSystemService(Vibrator.class);
        MyUtils.setStringPref("pref_debug_code", "A_silent");
        // Lower-case "silent" still matches debugCodeContains, yet vibrate(true) runs for 20 ms.
        // With "A_SILENT" the vibrator's last duration stays at 20 after vibrate(false).
        assertTrue(MyUtils.debugCodeContains("SILENT"));
        MyUtils.vibrate(true);
        assertEquals(20, shadowOf(vibrator).getMilliseconds());
        MyUtils.setStringPref("pref_debug_code", "A_SILENT");
        MyUtils.vibrate(false);
        assertEquals(20, shadowOf(vibrator).getMilliseconds());
    }
}

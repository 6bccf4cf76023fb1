/*
 * Exercises the program's MCU serial handling end to end under Robolectric: a PtyPort takes the
 * place of /dev/ttyHSL2, the test writes AT commands and ACK frames as the MCU or PC tool would,
 * and port.next waits for the program's line that matches a predicate. The first setUp starts
 * GNSS, the MCU control manager and the link, and keeps them in the static port; later setUps only
 * clear it. Tests run in name order, so t1's RDY handshake comes first and t4 runs before t5
 * despite its place in the file.
 */
package com.ralravex.dashcam.device.executetask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.data.MMKVManager;
import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.common.utils.FileUtils;
import com.ralravex.dashcam.device.communication.CommunicationManager;
import com.ralravex.dashcam.device.executetask.fct.FctUtil;
import com.ralravex.dashcam.device.executetask.mcu.McuTaskControlManager;
import com.ralravex.dashcam.device.executetask.mcu.upgrade.UpgradeMCU;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.VersionInfoManager;

import org.junit.Before;
import org.junit.FixMethodOrder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The MCU / PC-tool serial path as the program opens it (McuTaskControlManager.init binds the serial
 * service with the manage-tool dispatcher), with /dev/ttyHSL2 on a pty: the test plays the MCU and
 * the PC tool at the other end. The link is opened once for the class (the program opens it once).
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SerialLinkTest {
    /**
     * Given to the telephony shadow in setUp and expected back verbatim in the CCID, PROBE, QFMEI
     * and QFCT=0218 replies.
     */
    private static final String IMEI = "861234567890123";
    private static final String ICCID = "89860012345678901234";
    /**
     * Static so the one link outlives each test instance, since JUnit builds a new instance per
     * test.
     */
    private static PtyPort port;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        // Set before the port check, so every test sees these values, not only the first.
        shadowOf(tm).setImei(IMEI);
        shadowOf(tm).setSimSerialNumber(ICCID);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        MMKVManager.init(app);
        Utils.init(app);
        if (port == null) {
            port = new PtyPort("ttyHSL2");
            // Set before McuTaskControlManager.init, which binds the serial service this link
            // depends on.
            System.setProperty("robolectric.bindRealServices", "true");
            GNSSManager.init();
            McuTaskControlManager.getInstance().init();
            // Idles the main looper so posted work runs, up to 6000 rounds of 10 ms; nothing
            // asserts here, so a link that never comes up shows as t1 finding no +RDY.
            for (int i = 0; i < 6000 && !CommunicationManager.getInstance(app).isSerialPortInit(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } else {
            // Later tests reuse the link the first one opened and only clear the port.
            port.clear();
        }
    }

    @Test
    public void t1_mcuLink() throws Exception {
        // The program announces +RDY; heartbeats start only after the ACK carrying versions and
        // serial is written back.
        assertNotNull("RDY", port.next("+RDY"::equals, 30));
        port.write("+ACK:RDY,B1.0,M1.02,R1.03,0,1,SN12345\r\n");
        assertNotNull("HBD", port.next(l -> l.startsWith("+HBD:"), 30));

        port.write("AT+PWR=1,1,1,1,12000,0,12000,4000,90\r\n");
        assertEquals("+PWR:OK", port.next(l -> l.startsWith("+PWR"), 30));
        // Ignition goes 1 then 0, each checked on IgnitionManager, then 7, which is answered
        // +IGN:ERROR.
        port.write("AT+IGN=1\r\n");
        assertEquals("+IGN:OK", port.next(l -> l.startsWith("+IGN"), 30));
        assertTrue(IgnitionManager.getInstance().isIgnitionOn());
        port.write("AT+IGN=0\r\n");
        assertEquals("+IGN:OK", port.next(l -> l.startsWith("+IGN"), 30));
        assertFalse(IgnitionManager.getInstance().isIgnitionOn());
        port.write("AT+IGN=7\r\n");
        assertNotNull(port.next(l -> l.startsWith("+IGN:ERROR"), 30));
    }

    @Test
    public void t2_manageTool() throws Exception {
        port.write("AT+CCID\r\n");
        // The ICCID and OK arrive as two separate lines and are read in that order.
        assertEquals(ICCID, port.next(ICCID::equals, 30));
        assertEquals("OK", port.next("OK"::equals, 30));
        port.write("AT+CSQ\r\n");
        assertNotNull(port.next(l -> l.startsWith("+CSQ: "), 30));
        port.write("AT@PROBE=cv200\r\n");
        String probe = port.next(l -> l.startsWith("+PROBE:"), 30);
        assertNotNull(probe);
        assertTrue(probe, probe.contains("1|" + IMEI));
        // A TrackAir setting read back with the device password; a wrong one is refused.
        TrackAirMMKV.instance().save("AT+GTBSIAPN", "iot.fleet");
        port.write("AT+GTBSI?\"" + VersionInfoManager.DEFAULT_PWD + "\"\r\n");
        String bsi = port.next(l -> l.startsWith("AT+GTBSI="), 30);
        assertNotNull(bsi);
        assertTrue(bsi, bsi.startsWith("AT+GTBSI=iot.fleet,"));
        port.write("AT+GTBSI?\"wrong\"\r\n");
        assertNotNull(port.next("Password error"::equals, 30));
        // A TrackAir command that fails its check is answered ERROR alone, with no OK after it.
        port.write("AT+GTXYZ=" + VersionInfoManager.DEFAULT_PWD + ",1$\r\n");
        assertNotNull(port.next("ERROR"::equals, 30));
        port.write("AT+CCID\r\n");
        // The next line after the ERROR must be the ICCID, so an OK trailing the GTXYZ error would
        // fail here.
        assertEquals(ICCID, port.next(l -> l.equals("OK") || l.equals(ICCID), 30));
    }

    @Test
    public void t4_factoryTest() throws Exception {
        // QFCT=1 answers "1" and enters factory mode; the finally block always sends QFCT=0 so t5
        // never runs in factory mode, even when an assertion fails.
        port.write("AT+QFCT=1\r\n");
        assertEquals("1", port.next("1"::equals, 30));
        assertTrue(FctUtil.isFctMode());
        try {
            port.write("AT+QFMEI\r\n");
            assertEquals("imei=\"" + IMEI + "\"", port.next(l -> l.startsWith("imei="), 30));
            port.write("AT+QFCT=0218\r\n");
            assertEquals("pICCID:\"" + ICCID + "\"", port.next(l -> l.startsWith("pICCID"), 30));
            port.write("AT+QFCT=0218,\r\n");
            // A trailing comma after 0218 gives the same ICCID reply.
            assertEquals("pICCID:\"" + ICCID + "\"", port.next(l -> l.startsWith("pICCID"), 30));
            port.write("AT+QFCT=9999\r\n");
            // An unknown factory code 9999 is still answered with "1".
            assertNotNull(port.next("1"::equals, 30));
        } finally {
            port.write("AT+QFCT=0\r\n");
            port.next("0"::equals, 30);
        }
        assertFalse(FctUtil.isFctMode());
    }

    @Test
    public void t3_configFilePush() throws Exception {
        // The body ends in a comma so the CRC field, computed over the body alone, closes the
        // JSON.
        String body = "{\"ConfigGenerationTime\":\"20240102030405\",\"CustomVersion\":3,"
                + "\"ConfigurationCommands\":{\"AT@GTSRI\":\"AT@GTSRI=0,,,0,0$\"},";
        // Integer.toHexString does not pad, so a CRC of 0x0ABC is written as "ABC".
        String file = body + "\"CRC\":\"" + Integer.toHexString(crc16(body)).toUpperCase() + "\"}";
        // FTP=0 makes the program ask the MCU for file mode (+UPF:1); after its ACK, FTP=1 gives
        // the length and FTP=2 precedes the raw file bytes.
        port.write("AT+FTP=0,4,cfg.json$\r\n");
        assertNotNull(port.next("+UPF:1"::equals, 30));
        port.write("+ACK:UPF,OK\r\n");
        assertEquals("+ACK:READY$", port.next(l -> l.startsWith("+ACK:"), 30));
        port.write("AT+FTP=1," + file.length() + "$\r\n");
        assertEquals("+ACK:READY$", port.next(l -> l.startsWith("+ACK:"), 30));
        port.write("AT+FTP=2,1,0$\r\n");
        assertEquals("+ACK:READY$", port.next(l -> l.startsWith("+ACK:"), 30));
        // An OK line follows the READY for FTP=2 and is consumed before the data goes out.
        port.next("OK"::equals, 30);
        port.write(file);
        assertEquals("+ACK:READY$", port.next(l -> l.startsWith("+ACK:"), 30));
        // A second start while the transfer runs is refused and leaves it going.
        port.write("AT+FTP=0,4,cfg.json$\r\n");
        assertEquals("+ACK:BUSY$", port.next(l -> l.startsWith("+ACK:"), 30));
        // The final check takes the lowercase CRC of the whole file, CRC field included.
        port.write("AT+FTP=3," + Integer.toHexString(crc16(file)) + "$\r\n");
        // The check and the reply each leave the MCU's file mode.
        for (int i = 0; i < 2; i++) {
            assertNotNull(port.next("+UPF:0"::equals, 30));
            port.write("+ACK:UPF,OK\r\n");
        }
        assertEquals("+ACK:SUCCESS$", port.next(l -> l.startsWith("+ACK:"), 30));

        // A file whose CRC does not match is refused.
        port.write("AT+FTP=0,4,cfg.json$\r\n");
        assertNotNull(port.next("+UPF:1"::equals, 30));
        port.write("+ACK:UPF,OK\r\n");
        assertEquals("+ACK:READY$", port.next(l -> l.startsWith("+ACK:"), 30));
        port.write("AT+FTP=1," + file.length() + "$\r\n");
        assertEquals("+ACK:READY$", port.next(l -> l.startsWith("+ACK:"), 30));
        port.write("AT+FTP=2,1,0$\r\n");
        assertEquals("+ACK:READY$", port.next(l -> l.startsWith("+ACK:"), 30));
        port.next("OK"::equals, 30);
        // Swapping each '3' for '4' keeps the length but changes the bytes, while the CRC sent
        // below is still the original's, so the check fails.
        port.write(file.replace('3', '4'));
        assertEquals("+ACK:READY$", port.next(l -> l.startsWith("+ACK:"), 30));
        port.write("AT+FTP=3," + Integer.toHexString(crc16(file)) + "$\r\n");
        for (int i = 0; i < 2; i++) {
            assertNotNull(port.next("+UPF:0"::equals, 30));
            port.write("+ACK:UPF,OK\r\n");
        }
        assertEquals("+ACK:FAILED$", port.next(l -> l.startsWith("+ACK:"), 30));
    }

    @Test
    public void t5_mcuFirmwareUpgrade() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StringBuilder firmware = new StringBuilder();
        // 1500 ASCII letters cycling A to Z, which come back as the two packets +FDA:1,2 and
        // +FDA:2,2.
        for (int i = 0; i < 1500; i++) {
            firmware.append((char) ('A' + i % 26));
        }
        File bin = new File(FileUtils.getBinPath(app));
        bin.mkdirs();
        File enc = new File(bin, "update.enc");
        Files.write(enc.toPath(), firmware.toString().getBytes(StandardCharsets.US_ASCII));

        UpgradeMCU upgrade = UpgradeMCU.getInstance();
        // checkUpdate looks at the bin path holding update.enc; a true result comes with +UPR:1 to
        // the MCU.
        assertTrue(upgrade.checkAndNotifyMCU(upgrade.checkUpdate()));
        assertNotNull(port.next("+UPR:1"::equals, 30));
        port.write("+ACK:UPR,OK\r\n");
        StringBuilder received = new StringBuilder();
        for (int i = 1; i <= 2; i++) {
            int n = i;
            String packet = port.next(l -> l.startsWith("+FDA:" + n + ",2,"), 30);
            assertNotNull("packet " + i, packet);
            // Keeps the text after the third comma, the packet's payload.
            received.append(packet.substring(packet.indexOf(',', packet.indexOf(',', packet.indexOf(',') + 1) + 1) + 1));
            port.write("+ACK:FDA,OK\r\n");
        }
        // The joined payloads must equal the file exactly, so no byte is lost, repeated or
        // reordered across packets.
        assertEquals(firmware.toString(), received.toString());
        assertTrue(upgrade.isUpgradeStatus());

        // The MCU reports the transfer complete, restarts on the new firmware and says so in RDY.
        port.write("AT+ABT=0\r\n");
        assertEquals("+ABT:OK", port.next(l -> l.startsWith("+ABT"), 30));
        // The new RDY reports M1.03 where the earlier ones had M1.02, and its fifth field is 1
        // instead of 0.
        port.write("+ACK:RDY,B1.0,M1.03,R1.03,1,1,SN12345\r\n");
        // Polls as in setUp until the upgrade state clears on the main looper.
        for (int i = 0; i < 6000 && upgrade.isUpgradeStatus(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse(upgrade.isUpgradeStatus());
    }

    /**
     * CRC-16 with polynomial 0x1021, start value 0xFFFF, no reflection and no final XOR; the masks
     * keep it to 16 bits. The check string "123456789" gives 0x29B1. The inputs are ASCII, so the
     * default charset of getBytes gives the same bytes.
     */
    private static int crc16(String s) {
        int crc = 0xFFFF;
        for (byte b : s.getBytes()) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
            }
        }
        return crc;
    }
}

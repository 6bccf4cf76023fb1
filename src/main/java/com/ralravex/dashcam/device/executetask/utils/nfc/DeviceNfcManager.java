/*
 * Bridges blocking callers and NfcActivity. readText, writeText and checkNFCAvailable each install
 * a fresh one-count latch and wait up to 10 seconds. Meanwhile the activity's callbacks, running
 * on another thread, store results in volatile fields and count the latch down. readText and
 * checkNFCAvailable return at once when NFC is disabled. The pending write text is published
 * through lastWriteText, which NfcActivity reads when a tag appears.
 */
package com.ralravex.dashcam.device.executetask.utils.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcBarcode;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.systemapi.NFC;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class DeviceNfcManager {
    public static final DeviceNfcManager INSTANCE = new DeviceNfcManager();

    private DeviceNfcManager() {
    }

    private static final String TAG = "DeviceNfcManager";

    private volatile CountDownLatch checkNfcCountDownLatch;
    private volatile CountDownLatch writeTextCountDownLatch;
    private volatile CountDownLatch readTextCountDownLatch;

    private volatile String lastReadText;
    private volatile String lastWriteText;

    public String readText() {
        if (!NFC.isNfcEnabled(Utils.getApp())) {
            return null;
        }
        // Each call gets a fresh latch, so only a tag seen after this line releases it. The text
        // is then taken and cleared.
        readTextCountDownLatch = new CountDownLatch(1);
        boolean await = await(readTextCountDownLatch);
        if (!await) {
            return null;
        }
        String text = lastReadText;
        lastReadText = null;
        return text;
    }

    public boolean writeText(String text) {
        // Stored before waiting so NfcActivity can fetch it with getWriteText when a tag arrives.
        // It is cleared afterwards, whatever the outcome.
        lastWriteText = text;
        writeTextCountDownLatch = new CountDownLatch(1);
        boolean await = await(writeTextCountDownLatch);
        lastWriteText = null;
        return await;
    }

    void onReadText(String text) {
        lastReadText = text;
        if (readTextCountDownLatch != null) {
            readTextCountDownLatch.countDown();
        }
    }

    String getWriteText() {
        return lastWriteText;
    }

    /**
     * Only success releases writeText. A failure clears the text, so later tags in the same wait
     * write nothing and writeText returns false once the 10 seconds pass.
     */
    void onWriteText(boolean isSucceed) {
        if (isSucceed && writeTextCountDownLatch != null) {
            writeTextCountDownLatch.countDown();
        }
        lastWriteText = null;
    }

    /**
     * True only if the count reached zero within 10 seconds; a timeout or an interrupt gives
     * false.
     */
    public static boolean await(CountDownLatch countDownLatch) {
        try {
            return countDownLatch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean checkNFCAvailable() {
        if (!NFC.isNfcEnabled(Utils.getApp())) {
            LoggerUtil.i("060E", TAG, "isNfcEnabled=false");
            return false;
        }
        // NfcActivity counts this down on any intent with a non-empty action, so true means a tag
        // was seen within 10 seconds.
        checkNfcCountDownLatch = new CountDownLatch(1);
        LoggerUtil.i("060E", TAG, "checkNfcCountDownLatch prepare await");
        return await(checkNfcCountDownLatch);
    }

    public void onCheckNFCAvailable() {
        if (checkNfcCountDownLatch != null) {
            checkNfcCountDownLatch.countDown();
            LoggerUtil.i("060E", TAG, "checkNfcCountDownLatch countDown");
        }
    }

    public static void enableForegroundDispatch(Activity activity) {
        // SINGLE_TOP lets tag intents reach a running NfcActivity through onNewIntent.
        Intent intent = new Intent(activity, NfcActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, 0);
        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        IntentFilter techDiscovery = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
        IntentFilter tag = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);

        try {
            // The wildcard MIME type lets the NDEF filter match any NDEF tag. If it is rejected,
            // the exception is only printed and the filter is still registered.
            ndef.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            e.printStackTrace();
        }

        IntentFilter[] intentFilters = new IntentFilter[]{
                ndef,
                techDiscovery,
                tag
        };

        // Each inner array holds one technology, and dispatch matches when all entries of any one
        // inner array are in the tag's list. So a tag with any one of these ten technologies is
        // delivered.
        String[][] techList = new String[][]{
                new String[]{
                        IsoDep.class.getName()
                },
                new String[]{
                        MifareClassic.class.getName()
                },
                new String[]{
                        MifareUltralight.class.getName()
                },
                new String[]{
                        Ndef.class.getName()
                },
                new String[]{
                        NdefFormatable.class.getName()
                },
                new String[]{
                        NfcA.class.getName()
                },
                new String[]{
                        NfcB.class.getName()
                },
                new String[]{
                        NfcBarcode.class.getName()
                },
                new String[]{
                        NfcF.class.getName()
                },
                new String[]{
                        NfcV.class.getName()
                }
        };
        NfcAdapter defaultAdapter = NfcAdapter.getDefaultAdapter(activity);
        // The adapter is null on devices without NFC, and dispatch is then skipped.
        if (defaultAdapter != null) {
            defaultAdapter.enableForegroundDispatch(activity, pendingIntent, intentFilters, techList);
        }
    }

    public static void disableForegroundDispatch(Activity activity) {
        NfcAdapter defaultAdapter = NfcAdapter.getDefaultAdapter(activity);
        if (defaultAdapter != null) {
            defaultAdapter.disableForegroundDispatch(activity);
        }
    }
}

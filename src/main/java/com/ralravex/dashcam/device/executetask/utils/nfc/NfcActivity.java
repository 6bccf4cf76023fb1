/*
 * Receives NFC tag intents and handles each one on an IO thread through RxUtil.runOnIo. It logs
 * the tag's details, reports to DeviceNfcManager, then finishes. Any intent with an action
 * releases checkNFCAvailable. An NDEF intent supplies the concatenated text of its records to
 * readText and, if writeText has text pending, overwrites the tag's NDEF message. A TECH intent
 * formats an NdefFormatable tag with that text instead. Foreground dispatch is enabled in onResume
 * and disabled in onPause, so tag intents return to this activity while it is shown.
 */
package com.ralravex.dashcam.device.executetask.utils.nfc;

import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.arch.core.util.Function;
import androidx.core.util.Supplier;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.utils.ByteUtils;
import com.ralravex.dashcam.device.common.utils.RxUtil;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class NfcActivity extends AppCompatActivity {

    private static final String TAG = "NfcActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent may itself be a tag intent, so it is handled like those delivered
        // later to onNewIntent.
        handleIntentInIO(getIntent());
        LoggerUtil.i("060E", TAG, "onCreate");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LoggerUtil.i("060E", TAG, "onNewIntent");
        // Because the dispatch intent uses SINGLE_TOP, tags seen while this activity is on top
        // arrive here rather than in onCreate.
        handleIntentInIO(intent);
    }

    private void handleIntentInIO(Intent intent) {
        // Tag I/O blocks, so handling runs on an IO thread, and finish is called from that thread
        // at the end of handleIntent.
        RxUtil.runOnIo(aVoid -> {
                    handleIntent(intent);
                }
        );
    }

    private void handleIntent(Intent intent) {
        if (intent == null) {
            finish();
            return;
        }
        String action = intent.getAction();
        // Collects one log entry for the whole intent. The write lambdas append to it too, and it
        // is logged once before finish.
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("action=").append(action);
        stringBuffer.append("\n");
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        byte[] id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
        if (id != null) {
            stringBuffer.append("id=").append(Arrays.toString(id));
            stringBuffer.append("\n");
        }
        String[] techList = null;
        if (tag != null) {
            byte[] tagId = tag.getId();
            techList = tag.getTechList();
            stringBuffer.append("tagId=").append(Arrays.toString(tagId));
            stringBuffer.append("\n");
            stringBuffer.append("techList=");
            stringBuffer.append(Arrays.toString(techList));
            stringBuffer.append("\n");
        }
        // Any non-empty action, including TECH and TAG discovery, counts as proof that NFC works
        // and releases checkNFCAvailable.
        if (!TextUtils.isEmpty(action)) {
            DeviceNfcManager.INSTANCE.onCheckNFCAvailable();
            LoggerUtil.i("060E", TAG, "NfcActivity action:" + action);
        } else {
            LoggerUtil.i("060E", TAG, "NfcActivity action isEmpty");
        }

        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            // Gathers only the decoded text of every record across all messages, while
            // stringBuffer keeps the full log.
            StringBuilder stringBuilder = new StringBuilder();
            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (rawMsgs != null) {
                for (int i = 0; i < rawMsgs.length; i++) {
                    NdefMessage ndefMessage = ((NdefMessage) rawMsgs[i]);
                    stringBuffer.append("index=").append(i);
                    stringBuffer.append(", ");
                    NdefRecord[] records = ndefMessage.getRecords();
                    for (NdefRecord record : records) {
                        stringBuffer.append("id=").append(new String(record.getId()));
                        stringBuffer.append(", ");
                        stringBuffer.append("TNF=");
                        stringBuffer.append(record.getTnf());
                        stringBuffer.append(", ");
                        byte[] payload = record.getPayload();
                        // Payloads of one byte or less are skipped. The low six bits of the first
                        // byte give the language-code length, capped at the remaining bytes so new
                        // String stays in bounds; bit 7 marks UTF-16 text. For example, 02 'e' 'n'
                        // 'h' 'i' gives language "en" and text "hi".
                        if (payload != null && payload.length > 1) {
                            int languageCodeLength = Math.min(ByteUtils.toUnsignedInt(payload[0]) & 0x3F, payload.length - 1);
                            stringBuffer.append("languageCode=")
                                    .append(new String(payload, 1, languageCodeLength));
                            stringBuffer.append(", ");

                            int start = 1 + languageCodeLength;
                            int length = payload.length - start;
                            if (length >= 0) {
                                String string = new String(payload, start, length, (payload[0] & 0x80) != 0 ? StandardCharsets.UTF_16 : Charset.defaultCharset());
                                stringBuffer.append("payload=").append(string);
                                stringBuffer.append(", ");
                                stringBuilder.append(string);
                            } else {
                                stringBuffer.append("payload=").append("empty");
                                stringBuffer.append(", ");
                            }
                        }
                        // Type and MIME are logged for every record, including those whose payload
                        // was skipped.
                        stringBuffer.append("type=").append(new String(record.getType()));
                        stringBuffer.append(", ");
                        stringBuffer.append("MIME=").append(record.toMimeType());
                        stringBuffer.append(".\n");
                    }
                    stringBuffer.append("\n");
                }
            }
            // Called on every NDEF intent, with an empty string when there are no messages or no
            // usable payloads, so a waiting readText gets "" rather than timing out.
            DeviceNfcManager.INSTANCE.onReadText(stringBuilder.toString());
            String writeText = DeviceNfcManager.INSTANCE.getWriteText();
            // A write is tried only when writeText is waiting with non-empty text and the tag
            // reported its technologies.
            if ((techList != null) && !TextUtils.isEmpty(writeText)) {
                stringBuffer.append("write text=").append(writeText);
                stringBuffer.append("\n");
                write(techList, Ndef.class, stringBuffer,
                        () -> Ndef.get(tag),
                        ndef -> {
                            if (ndef == null) {
                                return false;
                            }
                            // A read-only tag is reported as a failed write.
                            if (!ndef.isWritable()) {
                                stringBuffer.append("not Writable");
                                stringBuffer.append("\n");
                                return false;
                            }
                            try {
                                // createTextRecord with a null language uses the default locale's
                                // language. writeNdefMessage then replaces the tag's whole NDEF
                                // message with this single text record.
                                NdefMessage record = new NdefMessage(NdefRecord.createTextRecord(null, writeText));
                                ndef.writeNdefMessage(record);
                                return true;
                            } catch (FormatException | IOException e) {
                                stringBuffer.append("NDEF ERROR ").append(LoggerUtil.getStackTraceString(e));
                                stringBuffer.append("\n");
                            }
                            return false;
                        });
            }
        } else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
            // The tag is formatted here rather than written, which can succeed only on tags that
            // list NdefFormatable among their technologies.
            String writeText = DeviceNfcManager.INSTANCE.getWriteText();
            if ((techList != null) && !TextUtils.isEmpty(writeText)) {
                stringBuffer.append("write text=").append(writeText);
                stringBuffer.append("\n");
                write(techList, NdefFormatable.class, stringBuffer,
                        () -> NdefFormatable.get(tag),
                        ndef -> {
                            if (ndef == null) {
                                return false;
                            }
                            try {
                                NdefMessage record = new NdefMessage(NdefRecord.createTextRecord(null, writeText));
                                ndef.format(record);
                                return true;
                            } catch (FormatException | IOException e) {
                                stringBuffer.append("NDEF Formatable ERROR ").append(LoggerUtil.getStackTraceString(e));
                                stringBuffer.append("\n");
                            }
                            return false;
                        });
            }
        } else if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {

        }

        // The collected log is written once and the activity closes, with finish running on the IO
        // thread started in handleIntentInIO.
        LoggerUtil.i("060E", TAG, "handleIntent=" + stringBuffer.append("\n"));
        finish();
    }

    /**
     * Looks for clazz among the tag's technologies and uses only the first match, returning after
     * it; the technology from getSupplier is closed by try-with-resources. The result is reported
     * to DeviceNfcManager.onWriteText. If clazz is not in the list, nothing is reported and
     * writeText waits out its timeout.
     */
    private static <T extends TagTechnology> void write(String[] techList, Class<T> clazz, StringBuffer stringBuffer, Supplier<T> getSupplier, Function<T, Boolean> applyFunction) {
        for (String tech : techList) {
            if (clazz.getName().equals(tech)) {
                // A null from the supplier makes connect throw, which lands in the catch and
                // reports a failed write.
                try (T tagTechnology = getSupplier.get()) {
                    tagTechnology.connect();
                    if (tagTechnology.isConnected()) {
                        if (applyFunction != null) {
                            Boolean apply = applyFunction.apply(tagTechnology);
                            if (apply != null && apply) {
                                stringBuffer.append("write success");
                                DeviceNfcManager.INSTANCE.onWriteText(true);
                            } else {
                                stringBuffer.append("write failed");
                                DeviceNfcManager.INSTANCE.onWriteText(false);
                            }
                        }
                    } else {
                        stringBuffer.append("connect failed");
                        DeviceNfcManager.INSTANCE.onWriteText(false);
                        // On failure paths applyFunction receives null, so any function passed
                        // here must accept null; both functions in handleIntent return false at
                        // once.
                        if (applyFunction != null) {
                            applyFunction.apply(null);
                        }
                    }
                } catch (Exception e) {
                    stringBuffer.append("write error ").append(LoggerUtil.getStackTraceString(e));
                    DeviceNfcManager.INSTANCE.onWriteText(false);
                    if (applyFunction != null) {
                        applyFunction.apply(null);
                    }
                }
                return;
            }
        }
        if (applyFunction != null) {
            applyFunction.apply(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Android allows foreground dispatch only while the activity is resumed, so enabling it
        // here is paired with disabling it in onPause.
        DeviceNfcManager.enableForegroundDispatch(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        DeviceNfcManager.disableForegroundDispatch(this);
    }
}

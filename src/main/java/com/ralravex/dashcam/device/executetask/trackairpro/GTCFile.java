/*
 * Builds the device configuration export as indented JSON text and writes it under the app's
 * external files. generateGTCFileContent walks the sorted AT command classes and writes each
 * queryable command's current params under ConfigurationCommands as "AT@NAME=*,...,FFFF$" strings.
 * An Information block and a CRC field follow. The CRC is computed over the finished text and then
 * patched in by regex. Factory output (type "0") comes from temporarily pointing TrackAirProMMKV
 * at the factory store, so every command reads factory values; type "1" reads live values, and the
 * combined export nests both.
 */
package com.ralravex.dashcam.device.executetask.trackairpro;

import com.google.gson.stream.JsonWriter;
import com.ralravex.dashcam.common.utils.AppUtils;
import com.ralravex.dashcam.common.utils.CollectionUtils;
import com.ralravex.dashcam.common.utils.DateTimeUtil;
import com.ralravex.dashcam.common.utils.FileIOUtils;
import com.ralravex.dashcam.common.utils.FileUtils;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.data.DefMMKV;
import com.ralravex.dashcam.device.common.data.MMKVManager;
import com.ralravex.dashcam.device.common.data.TrackAirProFactoryMMKV;
import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.crc16.CRC16Utils;
import com.ralravex.dashcam.device.executetask.entity.DeviceInformation;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageTMA;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_CFG;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_QRC;
import com.ralravex.dashcam.device.executetask.trackairpro.at.BaseAT;
import com.ralravex.dashcam.device.executetask.trackairpro.at.Unsupported;
import com.ralravex.dashcam.device.executetask.trackairpro.data.BaseData;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.BaseRecordCfg;
import com.ralravex.dashcam.device.executetask.utils.PackageClassUtils;
import com.ralravex.dashcam.device.executetask.utils.trackair.VersionInfoManager;
import com.ralravex.dashcam.device.executetask.utils.update.UpdateCfgManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.List;

public class GTCFile {

    private static final String TAG = "GTCFile";

    /**
     * These are top-level JSON keys; CRC is also the key that replaceCrc searches for in the
     * finished text.
     */
    public static final String CONFIGURATION_COMMANDS = "ConfigurationCommands";
    public static final String CONFIG_GENERATION_TIME = "ConfigGenerationTime";
    public static final String CUSTOM_VERSION = "CustomVersion";
    public static final String CRC = "CRC";

    /**
     * Debug helper that writes type "1" content to cmd.txt in the external cache directory. If
     * generation returns null, the file is still created but left empty.
     */
    public static void test() throws IOException {
        try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(Utils.getApp().getExternalCacheDir(), "cmd.txt"))))) {
            String content = generateGTCFileContent("1");
            if (content == null) {
                return;
            }
            bw.write(content);
        }
    }

    public static final String KEY_FACTORY_SETTINGS_GENERATOR_TIME = "KEY_FACTORY_SETTINGS_GENERATOR_TIME";
    @Deprecated
    public static void saveFactorySettings() {
        // Saves the current TMA time as the factory generation time, which the factory
        // ConfigGenerationTime later reads back. It then copies the live store into the factory
        // store.
        DefMMKV.instance().saveLong(KEY_FACTORY_SETTINGS_GENERATOR_TIME, MessageTMA.At.getUtcFromTMA());
        MMKVManager.copy("ID_TRACK_AIR_PRO", "ID_TRACK_AIR_PRO_FACTORY");
    }

    /**
     * Returns null when generation or writing fails.
     */
    public static File generateDefaultSettingsFile() {
        return generateSettingsFile("1", generateDefaultSettings());
    }

    public static String generateDefaultSettings() {
        return generateGTCFileContent("1");
    }

    public static File generateFactorySettingsFile() {
        return generateSettingsFile("0", generateFactorySettings());
    }

    public static String generateFactorySettings() {
        TrackAirProFactoryMMKV mmkv = TrackAirProFactoryMMKV.instance();
        MMKVManager.Base bak = TrackAirProMMKV.instance();
        // Recreates the factory store and swaps it in as the TrackAirProMMKV instance while
        // generating. The live instance is restored afterwards, so later reads see live values
        // again.
        mmkv.recreate();
        TrackAirProMMKV.changeInstance(mmkv);
        String content = generateGTCFileContent("0");
        TrackAirProMMKV.changeInstance(bak);
        return content;
    }

    /**
     * Nests factory and live content under Config0 and Config1. If either generation returns null,
     * the text "null" is concatenated in its place.
     */
    public static String generateAllSettings() {
        return "{\n" +
                "\"Config0\": " + generateFactorySettings() +
                ",\n\n" +
                "\"Config1\": " + generateDefaultSettings() +
                "\n}";
    }

    public static File generateAllSettingsFile() {
        // The empty type selects the plain "config" directory.
        return generateSettingsFile("", generateAllSettings());
    }

    /**
     * Earlier exports of this type are deleted first, even when content is null and no new file is
     * written.
     */
    private static File generateSettingsFile(String type, String content) {
        File dir = getConfigParentFile(type);
        FileUtils.deleteAllInDir(dir);

        if (content == null) {
            return null;
        }
        File file = new File(dir, getFileName());
        try (FileOutputStream fos = new FileOutputStream(file)) {
            // getBytes uses the platform default charset.
            fos.write(content.getBytes());
        } catch (IOException e) {
            LoggerUtil.e("0F06", TAG, "generateSettingsFile type=" + type + ", error=" + LoggerUtil.getStackTraceString(e));
            return null;
        }
        return file;
    }

    private static File getConfigParentFile(String type) {
        // For example, type "0" resolves to the "config0" folder under external files, which is
        // created if missing.
        File dir = Utils.getApp().getExternalFilesDir("config" + type);
        FileUtils.createOrExistsDir(dir);
        return dir;
    }

    private static String getFileName() {
        // The name combines the device type, the formatted TMA time and the IMEI. Two exports in
        // the same second from one device therefore get the same name.
        return "CV200_" + VersionInfoManager.ProDeviceType.getDeviceType() + "_"
                + DateTimeUtil.getYyyyMMddHHmmss(MessageTMA.At.getUtcFromTMA()) + "_"
                + DeviceInformation.getInstance(Utils.getApp()).getImei()
                + ".cfg";
    }

    public static final String KEY_LAST_PARAMS_MODIFIED_UTC_TIME = "KEY_LAST_PARAMS_MODIFIED_UTC_TIME";
    /**
     * This stamp is what Information reports as ConfigUpdateTime, with the current TMA time used
     * when it was never saved.
     */
    public static void saveLastParamModifiedTime() {
        DefMMKV.instance().saveLong(KEY_LAST_PARAMS_MODIFIED_UTC_TIME, MessageTMA.At.getUtcFromTMA());
    }

    public static List<String> getAt() {
        // Sorting keeps the order of commands in the JSON stable between exports.
        List<String> result = PackageClassUtils.getClassName(Utils.getApp(), BaseAT.class.getPackage().getName(), BaseAT.SUB_CLASS_PREFIX, "[A-Z0-9]+", true);
        Collections.sort(result);
        return result;
    }

    private static String generateGTCFileContent(String type) {
        List<String> ats = getAt();

        // add all commands

        try {
            try (StringWriter sw = new StringWriter();
                 JsonWriter jw = new JsonWriter(sw)) {
                jw.setSerializeNulls(true);
                jw.setIndent("    ");
                jw.beginObject();
                // For factory output, the generation time falls back to the current TMA time when
                // no factory time was saved, and the custom version is always 0.
                if (type.equals("0")) {
                    // factory
                    String time = DateTimeUtil.getYyyyMMddHHmmss(
                            DefMMKV.instance().getLong(KEY_FACTORY_SETTINGS_GENERATOR_TIME, MessageTMA.At.getUtcFromTMA()));
                    jw.name(CONFIG_GENERATION_TIME).value(time);
                    jw.name(CUSTOM_VERSION).value(0);
                } else {
                    Long updateTime = UpdateCfgManager.getCfgUpdateUtcTime();
                    String timeStr;

                    // A missing or negative stored update time is replaced by the current TMA time
                    // and persisted, so later exports report that same time.
                    if (updateTime != null && updateTime >= 0) {
                        timeStr = DateTimeUtil.getYyyyMMddHHmmss(updateTime);
                    } else {
                        updateTime = MessageTMA.At.getUtcFromTMA();
                        UpdateCfgManager.saveCfgUpdateUtcTime(updateTime);
                        timeStr = DateTimeUtil.getYyyyMMddHHmmss(updateTime);
                    }
                    jw.name(CONFIG_GENERATION_TIME).value(timeStr);

                    short version = UpdateCfgManager.getCurrentCfgVersion();
                    // Negative versions are written as 0.
                    if (version < 0) {
                        jw.name(CUSTOM_VERSION).value(0);
                    } else {
                        jw.name(CUSTOM_VERSION).value(version);
                    }
                }
                jw.name(CONFIGURATION_COMMANDS);
                jw.beginObject();
                // The QRC command is held back so it is always written after every other command.
                String name4QRC = null;
                BaseAT qrc = null;
                for (String anAt : ats) {
                    BaseAT at = TrackAirProFactory.get("AT@", anAt);
                    // Skips names that resolve to nothing, Unsupported placeholders and commands
                    // that cannot be queried.
                    if (at != null && !(at instanceof Unsupported) && at.isSupportQRY()) {
                        if (at instanceof AT_QRC) {
                            name4QRC = anAt;
                            qrc = at;
                            continue;
                        }
                        List<Object> multiParams = at.getMultipleEncodeParamForGTC();
                        // Commands with several parameter sets become an array of command strings,
                        // and the rest become a single string. When encodeParams is empty,
                        // getCommand returns null, and because serializeNulls is on, JSON null is
                        // written.
                        if (!CollectionUtils.isEmpty(multiParams)) {
                            writeMultipleParam(jw, anAt, at, multiParams);
                        } else {
                            jw.name(anAt).value(getCommand(anAt, at.encodeParams()));
                        }
                    }
                }
                if (name4QRC != null) {
                    writeQRC(jw, name4QRC, qrc);
                }
                jw.endObject();
                Information.write(jw, type);
                // This empty value is a placeholder; the real CRC replaces it once the text is
                // complete.
                jw.name(CRC).value("");
                jw.endObject();
                jw.flush();
                // The writer is closed explicitly because the text must be complete before its CRC
                // is computed.
                jw.close();
                String result = sw.getBuffer().toString();
                // The CRC16 is formatted as uppercase hex without padding, so 0x0A3F becomes
                // "A3F".
                String crc = calcCrc(result);
                sw.close();
                return replaceCrc(result, crc);
            } catch (Exception e) {
                LoggerUtil.e("0F06", TAG, "generateGTCFileContent " + LoggerUtil.getStackTraceString(e));
            }
        } catch (Throwable t) {
              throw t;
        }

        return null;
    }

    private static String calcCrc(String content) {
        return Integer.toHexString(CRC16Utils.crc16(CRC16Utils.removeCRC(content))).toUpperCase();
    }

    private static String replaceCrc(String content, String crc) {
        // Replaces only the first "CRC" pair. The lazy group after the colon absorbs the space
        // that the indented JsonWriter output puts there.
        return content.replaceFirst(getRegex(CRC), getReplacement(CRC, crc));
    }

    private static String getRegex(String name) {
        return getRegex(name, true, "");
    }

    /**
     * With symbol set, the value is matched as a quoted string. Without it, the lazy groups stop
     * at the first tail text, such as the "," after ProtocolVersion.
     */
    private static String getRegex(String name, boolean symbol, String tail) {
        String result = "\"" + name + "\":(.*?)";
        if (symbol) {
            result += "\"(.*?)\"";
        } else {
            result += "(.*?)";
        }
        result += tail;
        return result;
    }

    private static String getReplacement(String name, String value) {
        return getReplacement(name, value, true, "");
    }

    /**
     * Mirrors getRegex: it always emits one space after the colon and quotes the value only when
     * symbol is true.
     */
    private static String getReplacement(String name, String value, boolean symbol, String tail) {
        String result = "\"" + name + "\": ";
        if (symbol) {
            result += "\"" + value + "\"";
        } else {
            result += value;
        }
        result += tail;
        return result;
    }

    /**
     * Each valid parameter set is loaded into curEncodeParamValue before encodeParams is called.
     * The AT object is left holding the last valid set.
     */
    private static void writeMultipleParam(JsonWriter jw, String name, BaseAT value, List<Object> multiParams) throws IOException {
        jw.name(name);
        jw.beginArray();
        for (Object multiParam : multiParams) {
            if (value.isEncodeParamValidForGTC(multiParam)) {
                value.curEncodeParamValue = multiParam;
                jw.value(getCommand(name, value.encodeParams()));
            }
        }
        jw.endArray();
    }

    public static List<String> getRecordIds() {
        List<String> result = PackageClassUtils.getClassName(Utils.getApp(), BaseRecordCfg.class.getPackage().getName(), BaseRecordCfg.SUB_CLASS_PREFIX, "[0-9A-F]{2}", true);
        Collections.sort(result);
        return result;
    }

    /**
     * Ids are compared as strings, so "10" sorts before "2".
     */
    public static List<String> getDataIds() {
        List<String> result = PackageClassUtils.getClassName(Utils.getApp(), BaseData.class.getPackage().getName(), BaseData.SUB_CLASS_PREFIX, "\\d+", true);
        Collections.sort(result);
        return result;
    }

    private static void writeQRC(JsonWriter jw, String name, BaseAT value) throws IOException {
        jw.name(name);
        jw.beginObject();
        List<String> recordIds = getRecordIds();
        // One params array is reused for every record: the password stays fixed and slot 1 is
        // overwritten with each record id. Each entry is keyed by the id plus "H", so "0A" gives
        // "0AH".
        String[] qrcParams = new String[] {AT_CFG.getPassword(), null};
        for (String recordId : recordIds) {
            qrcParams[1] = recordId;
            value.params = qrcParams;
            List<Object> multiParams = value.getMultipleEncodeParam();
            if (!CollectionUtils.isEmpty(multiParams)) {
                jw.name(recordId + "H");
                jw.beginArray();
                for (Object object : multiParams) {
                    value.curEncodeParamValue = object;
                    String command = getCommand(name, value.encodeParams());
                    // Null commands from empty params are left out here, whereas the other
                    // commands write them as JSON null.
                    if (command != null) {
                        jw.value(command);
                    }
                }
                jw.endArray();
            } else {
                String command = getCommand(name, value.encodeParams());
                if (command != null) {
                    jw.name(recordId + "H").value(command);
                }
            }
        }
        jw.endObject();
    }

    /**
     * write produces the Information block. modify refreshes the same fields in an existing file
     * by regex and then recomputes that file's CRC.
     */
    private static class Information {
        private static final String INFORMATION = "Information";
        private static final String PROTOCOL_VERSION = "ProtocolVersion";
        private static final String IMEI = "IMEI";
        private static final String DEVICE_NAME = "DeviceName";
        private static final String FIRMWARE_VERSION = "FirmwareVersion";
        private static final String HARDWARE_VERSION = "HardwareVersion";
        private static final String CONFIG_UPDATE_TIME = "ConfigUpdateTime";
        private static final String CONFIG_TYPE = "ConfigType";

        private static void write(JsonWriter jw, String type) throws IOException {
            jw.name(INFORMATION);
            jw.beginObject();
                // The protocol version is written as the unquoted number 8; modify expects this
                // same unquoted form followed by a comma.
                jw.name(PROTOCOL_VERSION).value(8L);
                jw.name(IMEI).value(DeviceInformation.getInstance(Utils.getApp()).getImei());
                jw.name(DEVICE_NAME).value(AT_CFG.getDeviceNameStr());
                jw.name(FIRMWARE_VERSION).value(AppUtils.getAppVersionName());
                jw.name(HARDWARE_VERSION).value(VersionInfoManager.Hardware.getFullHardwareVersion());
                jw.name(CONFIG_UPDATE_TIME).value(DateTimeUtil.getYyyyMMddHHmmss(DefMMKV.instance()
                        .getLong(KEY_LAST_PARAMS_MODIFIED_UTC_TIME, MessageTMA.At.getUtcFromTMA())));
                jw.name(CONFIG_TYPE).value(type);
            jw.endObject();
        }

        /**
         * replaceFirst changes only the first occurrence of each key. The CRC is recomputed last
         * because the earlier edits change the text it covers.
         */
        private static String modify(File file) {
            String content = FileIOUtils.readFile2String(file);
            String time = DateTimeUtil.getYyyyMMddHHmmss(DefMMKV.instance()
                    .getLong(KEY_LAST_PARAMS_MODIFIED_UTC_TIME, MessageTMA.At.getUtcFromTMA()));

            content = content.replaceFirst(getRegex(PROTOCOL_VERSION, false, ","), getReplacement(PROTOCOL_VERSION, String.valueOf(8), false, ","));
            content = content.replaceFirst(getRegex(IMEI), getReplacement(IMEI, DeviceInformation.getInstance(Utils.getApp()).getImei()));
            content = content.replaceFirst(getRegex(DEVICE_NAME), getReplacement(DEVICE_NAME, AT_CFG.getDeviceNameStr()));
            content = content.replaceFirst(getRegex(FIRMWARE_VERSION), getReplacement(FIRMWARE_VERSION, AppUtils.getAppVersionName()));
            content = content.replaceFirst(getRegex(HARDWARE_VERSION), getReplacement(HARDWARE_VERSION, VersionInfoManager.Hardware.getFullHardwareVersion()));
            content = content.replaceFirst(getRegex(CONFIG_UPDATE_TIME), getReplacement(CONFIG_UPDATE_TIME, time));

            String crc = calcCrc(content);
            content = replaceCrc(content, crc);

            return content;
        }
    }

    /**
     * Returns null for null or empty params. Otherwise each param is followed by a comma, with
     * null params left empty, and the fixed trailer comes last: name "ABC" with {"5", null} gives
     * "AT@ABC=*,5,,FFFF$".
     */
    private static String getCommand(String name, String[] params) {
        if (params == null || params.length == 0) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("AT@");
        sb.append(name);
        sb.append("=*,");
        for (String param : params) {
            if (param != null) {
                sb.append(param);
            }
            sb.append(",");
        }
        sb.append("FFFF$");
        return sb.toString();
    }
}

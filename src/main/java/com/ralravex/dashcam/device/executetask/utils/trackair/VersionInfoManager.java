/*
 * Turns the device's version texts into the fixed-width forms its two report protocols send,
 * grouped into nested holders for protocol, device type, firmware, configuration, hardware and
 * MCU/platform/bootloader versions. Version texts laid out as R..A..V.. are read as three
 * two-digit decimal fields and re-emitted either as six hex digits or as six decimal digits. The
 * add...ForHex methods append these pieces to a caller's List<Object> in wire order, mixing
 * strings, bytes and ints as each field needs. Hardware, MCU and bootloader texts are loaded from
 * DefMMKV when their nested class initializes and are written back by setters, which also clear
 * the matching cached hex form. The firmware caches keep the first non-null result they compute.
 */
package com.ralravex.dashcam.device.executetask.utils.trackair;

import com.ralravex.dashcam.common.utils.AppUtils;
import com.ralravex.dashcam.common.utils.DateTimeUtil;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.DefMMKV;
import com.ralravex.dashcam.device.executetask.mcu.message.received.MessageABT;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.update.UpdateCfgManager;
import com.ralravex.dashcam.device.executetask.utils.update.UpdateManager;

import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VersionInfoManager {
  public static final String DEVICE_NAME = "CV200";
  /**
   * Evaluates to "cv200".
   */
  public static final String DEFAULT_PWD = DEVICE_NAME.toLowerCase();
  /**
   * Used when no MCU version has been saved; getRAV extracts "R00A01V11" from it.
   */
  private static final String DEF_FULL_MCU_VER = DEVICE_NAME + "_MCU_R00A01V11";
  /**
   * Returned by getRAV when no R..A..V.. pattern is found, and used as the bootloader default.
   */
  private static final String DEF_VER = "R01A01V01";
  /*更新类型对应值：app=0x00; mcu=0x01; 专有: app=0x01; mcu=0x09 系统更新 = 0x0B 专有系统更新 = 0x0A*/
  public static final byte APP_UPDATE_TYPE = 0;
  /**
   * PRO_APP_UPDATE_TYPE and MCU_UPDATE_TYPE share the value 1, and APP_PATCH_UPDATE_TYPE equals
   * APP_UPDATE_TYPE, so a type byte only identifies an update within the protocol family that
   * reads it.
   */
  public static final byte PRO_APP_UPDATE_TYPE = 1;
  public static final byte MCU_UPDATE_TYPE = 1;
  public static final byte PRO_MCU_UPDATE_TYPE = 9;
  public static final byte PRO_SYSTEM_UPDATE_TYPE = 10;
  public static final byte SYSTEM_UPDATE_TYPE = 11;
  public static final byte APP_PATCH_UPDATE_TYPE = 0;

  private VersionInfoManager() {
  }

  //查找更新文件里面的RAV版本
  private static String getRAV(String version) {
    // Matches the first R, two hex digits, A, two hex digits, V and one or more hex digits
    // anywhere in the text, so "CV200_MCU_R00A01V11" yields "R00A01V11"; callers then read fixed
    // character positions 1-2, 4-5 and 7-8 from the result.
    String reg = "R[\\da-fA-F]{2}A[\\da-fA-F]{2}V[\\da-fA-F]+";
    Pattern pattern = Pattern.compile(reg);
    Matcher matcher = pattern.matcher(version);
    if (matcher.find()) {
      return matcher.group();
    }
    return DEF_VER;
  }

  /**
   * 设备基础协议版本号 1
   */
  public static class Protocol {
    private final static String TRACK_AIR_PROTOCOL_VERSION = "0217";
    private final static String QMS_PROTOCOL_VERSION = "0501";

    /**
     * Appends the version as two two-character text pieces, "02" then "17", not as parsed numbers.
     */
    public static void addTrackAirProtocolVerForHex(List<Object> datas) {
      String ver = getTrackAirProtocolVer();
      datas.add(ver.substring(0, 2));
      datas.add(ver.substring(2, 4));
    }

    public static void addQmsProtocolVerForHex(List<Object> datas) {
      String ver = getQmsProtocolVer();
      datas.add(ver.substring(0, 2));
      datas.add(ver.substring(2, 4));
    }

    public static String getQmsProtocolVer() {
      return QMS_PROTOCOL_VERSION;
    }

    public static String getTrackAirProtocolVer() {
      return TRACK_AIR_PROTOCOL_VERSION;
    }
  }

  //专有版本号 需要修改 1
  public static class ProProtocol {
    public static final byte VERSION = 0x08;
    public static final byte ROOT_VERSION = (byte) 0x17;
    public static final byte CUSTOM_VERSION = 0x00;
  }

  /**
   * 设备码
   */
  public static class DeviceType {
    private final static String TRACK_AIR_DEVICE_TYPE = "BD";
    /**
     * QMS reports the same "BD" code as TrackAir.
     */
    private final static String QMS_DEVICE_TYPE = TRACK_AIR_DEVICE_TYPE;
    private final static String TRACK_AIR_FULL_DEVICE_TYPE = DEVICE_NAME;
    public final static String DEVICE_TYPE_NAME = DEVICE_NAME;

    public static void addTrackAirDeviceTypeForHex(List<Object> datas) {
      datas.add(getTrackAirDeviceType());
    }

    public static void addQmsDeviceTypeForHex(List<Object> datas) {
      datas.add(getQmsDeviceType());
    }

    public static String getQmsDeviceType() {
      return QMS_DEVICE_TYPE;
    }

    public static String getTrackAirDeviceType() {
      return TRACK_AIR_DEVICE_TYPE;
    }

    public static String getTrackAirFullDeviceType() {
      return TRACK_AIR_FULL_DEVICE_TYPE;
    }
  }

  /**
   * 专有设备码 1
   */
  public static class ProDeviceType {
    private final static String DEVICE_TYPE = "8101";
    public final static String DEVICE_TYPE_NAME = DEVICE_NAME;

    public static String getDeviceType() {
      return DEVICE_TYPE;
    }
  }

  /**
   * 设备固件版本 1
   */
  public static class Firmware {

    /**
     * Appends two bytes, each pair of the four cached hex digits parsed base 16, so "1103" gives
     * 0x11 and 0x03; with no readable app version it appends two int zeros instead.
     */
    public static void addFirmwareVerForTrackAirHex(List<Object> datas) {
      String ver = getFirmwareVersionForTrackAir();
      if (null == ver) {
        datas.add(0);
        datas.add(0);
      } else {
        datas.add(NumberUtils.parseByte(ver.substring(0, 2), 16));
        datas.add(NumberUtils.parseByte(ver.substring(2, 4), 16));
      }
    }

    /**
     * 返回设备固件版本
     *
     * @return String，去掉第一位后的4位十六进制版本
     */
    public static String getFirmwareVersionForTrackAir() {
      // Derived once from the app version name and cached; the result drops the first byte (the R
      // field) of the six-digit hex form, so "R01A17V03" becomes "011103" and then "1103". A null
      // result is not cached and is retried on the next call.
      if (null == mFirmwareVersionWithoutR) {
        String ver = getFirmwareVersionForHex(AppUtils.getAppVersionName());
        if (null == ver) {
          return null;
        }
        mFirmwareVersionWithoutR = ver.substring(2, 4) + ver.substring(4, 6);
      }
      return mFirmwareVersionWithoutR;
    }

    /**
     * 16进制的app版本
     *
     * @return ver
     */
    public static String getFirmwareVersionForHex(String ver) {
      // Reads characters 1-2, 4-5 and 7-8 as decimal numbers, assuming the R..A..V.. layout, and
      // writes each as two hex digits; "R01A17V03" gives 1, 17 and 3 and returns "011103".
      if (null == ver || ver.length() < 8) {
        return null;
      }
      int[] verInt = {
          NumberUtils.parseInt(ver.substring(1, 3)),
          NumberUtils.parseInt(ver.substring(4, 6)),
          NumberUtils.parseInt(ver.substring(7, 9))
      };
      return NumberUtils.toHexString(verInt[0], 2)
          + NumberUtils.toHexString(verInt[1], 2)
          + NumberUtils.toHexString(verInt[2], 2);
    }

    /**
     * 返回设备固件版本十进制，多用于日志
     */
    public static byte[] getFirmwareVersion() {
      // Same three decimal fields as getFirmwareVersionForHex, returned as raw bytes, so
      // "R01A17V03" yields {1, 17, 3}.
      String ver = AppUtils.getAppVersionName();
      if (null == ver || ver.length() < 8) {
        return null;
      }
      return new byte[]{
          (byte) (NumberUtils.parseInt(ver.substring(1, 3))),
          (byte) (NumberUtils.parseInt(ver.substring(4, 6))),
          (byte) (NumberUtils.parseInt(ver.substring(7, 9)))
      };
    }

    /**
     * 返回设备固件版本字符串的十进制形式，多用于日志
     *
     * @return String（例："010101"）
     */
    public static String getFirmwareVersionDec() {
      // Keeps the decimal digits as written, so "R01A17V03" returns "011703" while the hex form is
      // "011103".
      String apk = AppUtils.getAppVersionName();
      return apk.substring(1, 3) + apk.substring(4, 6) + apk.substring(7, 9);
    }

    /**
     * QMS协议专用 android structure
     */
    public static void addFirmwareVerForQmsHex(List<Object> datas) {
      String firVer = getFirmwareVersionForQms();
      // Appends three ints, each two-digit group of the six-digit hex version parsed base 16.
      datas.add(NumberUtils.parseInt(firVer.substring(0, 2), 16));
      datas.add(NumberUtils.parseInt(firVer.substring(2, 4), 16));
      datas.add(NumberUtils.parseInt(firVer.substring(4, 6), 16));
    }

    /**
     * QMS协议专用 应用固件最后一次更新版本号 android exception
     */
    public static void addLastFirmwareVerForQmsHex(List<Object> datas) {
      String firVer = getLastFirmwareVersionForQms();
      // Absent or unreadable last version recorded by UpdateManager is sent as three int zeros.
      if (null == firVer) {
        datas.add(0);
        datas.add(0);
        datas.add(0);
      } else {
        datas.add(NumberUtils.parseInt(firVer.substring(0, 2), 16));
        datas.add(NumberUtils.parseInt(firVer.substring(2, 4), 16));
        datas.add(NumberUtils.parseInt(firVer.substring(4, 6), 16));
      }
    }

    /**
     * QMS协议专用 应用固件最后一次更新时间 android exception
     */
    public static void addLastFirmwareUpdateTimeForQmsHex(List<Object> datas) {
      Long time = UpdateManager.getFirmwareUpdateTime();
      // The shared time packing appends five zeros when no firmware update time is recorded.
      VersionInfoManager.addTimeForQmsHex(datas, time);
    }

    /**
     * Volatile so a value cached by one thread is seen by others; two threads may still both
     * compute it on first use.
     */
    private static volatile String mFirmwareVersionWithoutR; //第一位不要了
    private static volatile String mFirmwareVersionWithoutRAV; //入库
    private static volatile String mLastFirmwareVersionWithoutRAV; //入库

    /**
     * @return 6位十六进制版本，QMS协议专用
     */
    public static String getFirmwareVersionForQms() {
      if (null == mFirmwareVersionWithoutRAV) {
        // A null result is stored as null, so the derivation repeats until the app version becomes
        // readable.
        mFirmwareVersionWithoutRAV = getFirmwareVersionForHex(AppUtils.getAppVersionName());
      }
      return mFirmwareVersionWithoutRAV;
    }

    /**
     * QMS协议专用 应用固件最后一次更新版本号
     */
    public static String getLastFirmwareVersionForQms() {
      if (null == mLastFirmwareVersionWithoutRAV) {
        mLastFirmwareVersionWithoutRAV = getFirmwareVersionForHex(UpdateManager.getLastFirmwareVersion());
      }
      return mLastFirmwareVersionWithoutRAV;
    }

    /**
     * 返回设备固件最后升级时间（形式：yyyyMMddHHmmss），多用于发送数据dispatch
     *
     * @return String，timestamp
     */
    public static String getFirmwareUpdateTimeForQms() {
      Long time = UpdateManager.getFirmwareUpdateTime();
      if (time != null) {
        return DateTimeUtil.getYyyyMMddHHmmss(time);
      }
      return null;
    }
  }

  public static class Configuration {
    //qms项目中需要当前配置的版本（如果没有为0xff  0xff）
    public static void addCfgVerForHex(List<Object> datas) {
      short cfgVer = UpdateCfgManager.getCurrentCfgVersion();
      // Appends the high byte before the low byte.
      datas.add(NumberUtils.getHigh(cfgVer));
      datas.add(NumberUtils.getLow(cfgVer));
    }

    //qms项目中需要最后一次配置的版本（如果没有为0xff  0xff）
    public static void addLastCfgVerForHex(List<Object> datas) {
      short cfgVer = UpdateCfgManager.getLastCfgVersion();
      datas.add(NumberUtils.getHigh(cfgVer));
      datas.add(NumberUtils.getLow(cfgVer));
    }

    //qms项目中配置文件最后一次更新时间（如果没有为5个0）
    public static void addCfgUpdateTimeForHex(List<Object> datas) {
      Long time = UpdateCfgManager.getCfgUpdateTime();
      VersionInfoManager.addTimeForQmsHex(datas, time);
    }

    public static String getQmsCfgUpdateTime() {
      Long time = UpdateCfgManager.getCfgUpdateTime();
      return time == null ? null : DateTimeUtil.getYyyyMMddHHmmss(time);
    }

    public static String getQmsCfgVer() {
      return getVerStr(UpdateCfgManager.getCurrentCfgVersion());
    }

    public static String getQmsLastCfgVer() {
      return getVerStr(UpdateCfgManager.getLastCfgVersion());
    }

    private static String getVerStr(short version) {
      // -1 means no configuration version and maps to null; any other value is left-padded to four
      // decimal digits, so 12 becomes "0012".
      return version == -1 ? null : NumberUtils.strWithPrefixZero(String.valueOf(version), 4);
    }
  }

  /**
   * 设备硬件版本
   */
  public static class Hardware {
    private static String mHardwareVer;
    private static final String KEY_FULL_HARDWARE_VERSION = "KEY_FULL_HARDWARE_VERSION";
    /**
     * Read from DefMMKV when Hardware is first used; "R1.03" when nothing has been saved.
     */
    private static String mFullHardware =
        DefMMKV.instance().get(KEY_FULL_HARDWARE_VERSION, "R1.03");

    public static String getFullHardwareVersion() {
      // Parses the four hex digits as a decimal number, so leading zeros vanish: "0103" gives
      // "CV200_HWR103".
      return VersionInfoManager.DEVICE_NAME + "_HWR" + Long.parseLong(getHardwareVersion());
    }

    public static String getFullHardwareVersionDec() {
      return VersionInfoManager.DEVICE_NAME + "_HWR" + Long.parseLong(getHardwareVersionDec());
    }

    public static String getHardwareVersion() {
      if (null == mHardwareVer) {
        // Strips every R, splits on dots and writes each part as two hex digits, then appends
        // zeros to reach four characters: "R1.03" gives "01" + "03" = "0103", and a single part
        // such as "R2" gives "02", padded to "0200".
        String[] verArray = mFullHardware.replace("R", "").split("\\.");
        mHardwareVer = "";
        for (String part : verArray) {
          mHardwareVer = mHardwareVer.concat(NumberUtils.toHexString(NumberUtils.parseShort(part), 2));
        }
        //标准版本为4位, 可能存在1位, 因此在最后的版本号上加上0
        mHardwareVer = NumberUtils.strWithSuffixZero(mHardwareVer, 4);
      }
      return mHardwareVer;
    }

    public static String getFullHardware() {
      return mFullHardware;
    }

    public static String getHardwareVersionDec() {
      // Like getHardwareVersion but keeps decimal digits, left-padding each part to two: "R1.16"
      // gives "0116" where the hex form is "0110".
      String[] verArray = mFullHardware.replace("R", "").split("\\.");
      String deviceHardware = "";
      for (String part : verArray) {
        deviceHardware = deviceHardware.concat(NumberUtils.strWithPrefixZero(part, 2));
      }
      return NumberUtils.strWithSuffixZero(deviceHardware, 4);
    }

    public static void setHardwareVer(String hardwareVer) {
      // Clearing the cache makes the next getHardwareVersion re-derive from the new text; the save
      // makes it the value loaded on the next start.
      mFullHardware = hardwareVer;
      VersionInfoManager.Hardware.mHardwareVer = null;
      DefMMKV.instance().save(KEY_FULL_HARDWARE_VERSION, hardwareVer);
    }
  }

  /**
   * 平台、MCU、bootloader版本，INVALID_PLATFORM_VER 本项目中为1.25
   */
  public static class Other {
    public static final double INVALID_PLATFORM_VER = 1.25;

    private static String mPlatformVersion;
    private static String mMcuVer;
    private static String mBootLoaderVersion;
    /**
     * The key is written as a literal here and must stay equal to KEY_FULL_MCU_FIRMWARE_VERSION,
     * or setMcuVer's saved value would not be read back.
     */
    private static String mFullMcuVer =
        DefMMKV.instance().get("KEY_FULL_MCU_FIRMWARE_VERSION", DEF_FULL_MCU_VER);
    private static final String KEY_FULL_MCU_FIRMWARE_VERSION = "KEY_FULL_MCU_FIRMWARE_VERSION";
    private static String mFullBootLoaderVersion =
        DefMMKV.instance().get("KEY_FULL_BOOT_LOADER_VERSION", VersionInfoManager.DEF_VER);
    private static final String KEY_FULL_BOOT_LOADER_VERSION = "KEY_FULL_BOOT_LOADER_VERSION";

    public static String getMcuVersion() {
      if (mMcuVer == null) {
        String ver = getRAV(mFullMcuVer);
        // Each decimal field of the extracted text becomes two hex digits; the default "R00A01V11"
        // gives fields 0, 1 and 11.
        mMcuVer = NumberUtils.toHexString(NumberUtils.parseInt(ver.substring(1, 3)), 2)
            + NumberUtils.toHexString(NumberUtils.parseInt(ver.substring(4, 6)), 2)
            + NumberUtils.toHexString(NumberUtils.parseInt(ver.substring(7, 9)), 2);
      }
      return mMcuVer;
    }

    public static String getMcuVersionDec() {
      String ver = getRAV(mFullMcuVer);
      // Decimal digits as written, so the default gives "000111".
      return ver.substring(1, 3) + ver.substring(4, 6) + ver.substring(7, 9);
    }

    public static String getRavMcuVer() {
      return getRAV(mFullMcuVer);
    }

    public static String getFullMcuVersion() {
      return mFullMcuVer;
    }

    public static String getMcuVer() {
      // Returns the same extracted text as getRavMcuVer.
      return getRAV(mFullMcuVer);
    }

    public static String getMcuVersionForQms() {
      // Drops the first two hex digits (the R field), leaving four.
      return getMcuVersion().substring(2);
    }

    public static void setMcuVer(String mcuVer) {
      // Clearing mMcuVer makes getMcuVersion re-derive from the new text; the save persists it for
      // the next start.
      mFullMcuVer = mcuVer;
      mMcuVer = null;
      DefMMKV.instance().save(KEY_FULL_MCU_FIRMWARE_VERSION, mcuVer);
    }

    public static String getPlatformVersion() {
      if (null == mPlatformVersion) {
        // Strips V and v, writes each dotted part as two hex digits and appends zeros to reach
        // six: "V1.25" gives "01" + "19" = "0119", padded to "011900". Nothing in this class
        // clears the cache, so later config changes are not picked up.
        String platformVersion = ProtocolControl.INSTANCE.CONFIG.getPlatformVersion().replace("V", "").replace("v", "");
        mPlatformVersion = "";
        for (String part : platformVersion.split("\\.")) {
          mPlatformVersion = mPlatformVersion.concat(NumberUtils.toHexString(NumberUtils.parseShort(part), 2));
        }
        mPlatformVersion = NumberUtils.strWithSuffixZero(mPlatformVersion, 6);
      }
      return mPlatformVersion;
    }

    public static String getSystemUpdateTimeForQms() {
      Long time = UpdateManager.getSystemUpdateTime();
      if (time != null) {
        return DateTimeUtil.getYyyyMMddHHmmss(time);
      }
      return null;
    }

    public static String getMcuUpdateTimeForQms() {
      Long time = MessageABT.At.getMCUUpdateTime();
      if (time != null) {
        return DateTimeUtil.getYyyyMMddHHmmss(time);
      }
      return null;
    }

    public static String getPlatformVersionDec() {
      // Decimal counterpart of getPlatformVersion: "V1.25" gives "0125", padded to "012500".
      String platformVersion = ProtocolControl.INSTANCE.CONFIG.getPlatformVersion().replace("V", "").replace("v", "");
      String deviceSoftware = "";
      for (String part : platformVersion.split("\\.")) {
        deviceSoftware = deviceSoftware.concat(NumberUtils.strWithPrefixZero(part, 2));
      }
      return NumberUtils.strWithSuffixZero(deviceSoftware, 6);
    }

    public static double getPlatformVersionNumber() {
      String platformVersion = ProtocolControl.INSTANCE.CONFIG.getPlatformVersion().replace("V", "").replace("v", "");
      String[] verArray = platformVersion.split("\\.");
      // Keeps only the first two dotted parts as a number, so "V1.25.3" gives 1.25; a version with
      // no dot is parsed whole.
      if (verArray.length >= 2) {
        return NumberUtils.parseDouble(verArray[0] + "." + verArray[1]);
      }
      return NumberUtils.parseDouble(platformVersion);
    }

    public static void setBootLoaderVersion(String bootLoaderVersion) {
      // Clearing mBootLoaderVersion makes getBootloaderVersion re-derive its hex form; the save
      // persists the text.
      mFullBootLoaderVersion = bootLoaderVersion;
      mBootLoaderVersion = null;
      DefMMKV.instance().save(KEY_FULL_BOOT_LOADER_VERSION, bootLoaderVersion);
    }

    public static String getFullBootLoaderVersion() {
      return mFullBootLoaderVersion;
    }

    public static String getBootLoaderVersion() {
      // Returns the extracted R..A..V.. text; getBootloaderVersion, spelled with a lower-case l,
      // returns the cached hex form instead.
      return VersionInfoManager.getRAV(mFullBootLoaderVersion);
    }

    public static String getBootloaderVersion() {
      if (mBootLoaderVersion == null) {
        String ver = VersionInfoManager.getRAV(mFullBootLoaderVersion);
        // Same field-to-hex conversion as getMcuVersion, applied to the bootloader text.
        mBootLoaderVersion = NumberUtils.toHexString(NumberUtils.parseInt(ver.substring(1, 3)), 2)
            + NumberUtils.toHexString(NumberUtils.parseInt(ver.substring(4, 6)), 2)
            + NumberUtils.toHexString(NumberUtils.parseInt(ver.substring(7, 9)), 2);
      }
      return mBootLoaderVersion;
    }

    public static String getBootloaderVersionDec() {
      String ver = VersionInfoManager.getRAV(mFullBootLoaderVersion);
      return ver.substring(1, 3) + ver.substring(4, 6) + ver.substring(7, 9);
    }
  }

  /**
   * Packs a timestamp, read in the default time zone, into 40 bits (year 14, month 4, day 5, hour
   * 5, minute 6, second 6) and appends it as five two-character hex strings, most significant
   * first; a null time appends five int zeros instead.
   */
  public static void addTimeForQmsHex(List<Object> datas, Long time) {
    Calendar date = null;
    if (time != null) {
      date = Calendar.getInstance();
      date.setTimeInMillis(time);
    }
    if (null == date) {
      for (int i = 0; i < 5; i++) {
        datas.add(0);
      }
    } else {
      short year = (short) date.get(Calendar.YEAR);
      // Calendar months start at 0, so adding 1 gives 1-12, which fits the 4-bit field.
      byte month = (byte) (date.get(Calendar.MONTH) + 1);
      byte day = (byte) date.get(Calendar.DAY_OF_MONTH);
      byte hour = (byte) date.get(Calendar.HOUR_OF_DAY);
      byte minute = (byte) date.get(Calendar.MINUTE);
      byte second = (byte) date.get(Calendar.SECOND);
      //因为要补位，所以先转 num 再转 binary str
      //time是40bit,所以是10个16进制位,按每2个字符一组拆成5组
      String hex = NumberUtils.toHexString(NumberUtils.parseLong(
          NumberUtils.strWithPrefixZero(Integer.toBinaryString(year), 14) +
              NumberUtils.strWithPrefixZero(Integer.toBinaryString(month), 4) +
              NumberUtils.strWithPrefixZero(Integer.toBinaryString(day), 5) +
              NumberUtils.strWithPrefixZero(Integer.toBinaryString(hour), 5) +
              NumberUtils.strWithPrefixZero(Integer.toBinaryString(minute), 6) +
              NumberUtils.strWithPrefixZero(Integer.toBinaryString(second), 6), 2), 10);
      // Splits the ten hex digits into five byte-sized pairs.
      for (int i = 0; i < 10; i = i + 2) {
        datas.add(hex.substring(i, i + 2));
      }
    }
  }
}

/*
 * Defines the string vocabulary of a comma-separated text protocol. It holds bare three- or
 * four-letter codes, message prefixes, a "$" terminator and separators. It also has null-tolerant
 * predicates that sort an incoming string by its leading prefix and its trailing "$". The nested
 * interfaces At, Ack, Resp and SAck each join one prefix to a code to form full header strings. At
 * goes further and builds configuration key names by appending a field name to a header. Every
 * member is a static constant or a stateless static method, so no state is shared and no call
 * order is needed.
 */
package com.ralravex.dashcam.device.communication.trackair;

/**
 * Every member is static, so the class is used through its name, and an instance carries no data
 * of its own.
 */
public class TrackAirConstants {
    /**
     * Bare codes with no prefix. A full header is formed by putting a PREFIX_* value in front of
     * one, so "AT+GT" plus CMD_CFG gives "AT+GTCFG". Most codes are three characters long, so
     * logic that takes a fixed three characters after a prefix fits them, but not the two longer
     * codes further down.
     */
    public static final String CMD_ACC = "ACC";
    public static final String CMD_ACK = "ACK";
    public static final String CMD_AIF = "AIF";
    public static final String CMD_ALC = "ALC";
    public static final String CMD_ALM = "ALM";
    public static final String CMD_ALS = "ALS";
    public static final String CMD_APN = "APN";
    public static final String CMD_ASC = "ASC";
    public static final String CMD_ATI = "ATI";
    public static final String CMD_AWS = "AWS";
    public static final String CMD_BAA = "BAA";
    public static final String CMD_BAS = "BAS";
    public static final String CMD_BAT = "BAT";
    public static final String CMD_BCS = "BCS";
    public static final String CMD_BDS = "BDS";
    public static final String CMD_BID = "BID";
    public static final String CMD_BIE = "BIE";
    public static final String CMD_BMK = "BMK";
    public static final String CMD_BPL = "BPL";
    public static final String CMD_BSI = "BSI";
    public static final String CMD_BSS = "BSS";
    /**
     * Four characters, unlike its neighbours, so a fixed three-character slice after a prefix
     * would read it as "BSS" and collide with CMD_BSS.
     */
    public static final String CMD_BSS2 = "BSS2";
    public static final String CMD_BTC = "BTC";
    public static final String CMD_BTI = "BTI";
    public static final String CMD_BTN = "BTN";
    public static final String CMD_BTS = "BTS";
    public static final String CMD_CAN = "CAN";
    public static final String CMD_CFG = "CFG";
    public static final String CMD_CFU = "CFU";
    public static final String CMD_CID = "CID";
    public static final String CMD_CIF = "CIF";
    public static final String CMD_CLR = "CLR";
    public static final String CMD_CLT = "CLT";
    public static final String CMD_CMD = "CMD";
    public static final String CMD_CML = "CML";
    public static final String CMD_CMS = "CMS";
    public static final String CMD_CRA = "CRA";
    public static final String CMD_CRD = "CRD";
    public static final String CMD_CSN = "CSN";
    public static final String CMD_CSQ = "CSQ";
    public static final String CMD_CVN = "CVN";
    public static final String CMD_DAR = "DAR";
    public static final String CMD_DAT = "DAT";
    public static final String CMD_DIS = "DIS";
    public static final String CMD_DMR = "DMR";
    public static final String CMD_DMS = "DMS";
    public static final String CMD_DOG = "DOG";
    public static final String CMD_DSA = "DSA";
    public static final String CMD_DSS = "DSS";
    public static final String CMD_EPS = "EPS";
    public static final String CMD_ERI = "ERI";
    public static final String CMD_EUC = "EUC";
    public static final String CMD_EUD = "EUD";
    public static final String CMD_FFC = "FFC";
    public static final String CMD_FRI = "FRI";
    public static final String CMD_FSO = "FSO";
    public static final String CMD_FTP = "FTP";
    public static final String CMD_FVR = "FVR";
    public static final String CMD_GAM = "GAM";
    public static final String CMD_GEO = "GEO";
    public static final String CMD_GES = "GES";
    public static final String CMD_GIN = "GIN";
    public static final String CMD_GIR = "GIR";
    public static final String CMD_GOT = "GOT";
    public static final String CMD_GPJ = "GPJ";
    public static final String CMD_GPS = "GPS";
    public static final String CMD_GSM = "GSM";
    public static final String CMD_GSS = "GSS";
    public static final String CMD_GSV = "GSV";
    public static final String CMD_HBD = "HBD";
    public static final String CMD_HBE = "HBE";
    public static final String CMD_HBM = "HBM";
    public static final String CMD_HMC = "HMC";
    public static final String CMD_HRM = "HRM";
    public static final String CMD_IDF = "IDF";
    public static final String CMD_IDL = "IDL";
    public static final String CMD_IDN = "IDN";
    public static final String CMD_IGF = "IGF";
    public static final String CMD_IGL = "IGL";
    public static final String CMD_IGN = "IGN";
    public static final String CMD_INF = "INF";
    public static final String CMD_IOB = "IOB";
    public static final String CMD_LBC = "LBC";
    public static final String CMD_LSP = "LSP";
    public static final String CMD_MPF = "MPF";
    public static final String CMD_MPN = "MPN";
    public static final String CMD_NET = "NET";
    public static final String CMD_NMD = "NMD";
    public static final String CMD_NTS = "NTS";
    public static final String CMD_NVS = "NVS";
    public static final String CMD_ODP = "ODP";
    public static final String CMD_OPB = "OPB";
    public static final String CMD_OSD = "OSD";
    public static final String CMD_OSI = "OSI";
    public static final String CMD_OSP = "OSP";
    public static final String CMD_OUT = "OUT";
    public static final String CMD_OWH = "OWH";
    public static final String CMD_PDP = "PDP";
    public static final String CMD_PDS = "PDS";
    public static final String CMD_PEO = "PEO";
    public static final String CMD_PFA = "PFA";
    public static final String CMD_PGR = "PGR";
    public static final String CMD_PHD = "PHD";
    public static final String CMD_PHL = "PHL";
    public static final String CMD_PIC = "PIC";
    public static final String CMD_PIN = "PIN";
    public static final String CMD_PNA = "PNA";
    public static final String CMD_PPC = "PPC";
    public static final String CMD_PRS = "PRS";
    public static final String CMD_PSG = "PSG";
    public static final String CMD_QRC = "QRC";
    public static final String CMD_QSS = "QSS";
    public static final String CMD_REC = "REC";
    public static final String CMD_RFQ = "RFQ";
    public static final String CMD_RMD = "RMD";
    public static final String CMD_RTL = "RTL";
    public static final String CMD_RTO = "RTO";
    public static final String CMD_SCS = "SCS";
    public static final String CMD_SOD = "SOD";
    public static final String CMD_SOS = "SOS";
    public static final String CMD_SPD = "SPD";
    public static final String CMD_SRI = "SRI";
    public static final String CMD_SSA = "SSA";
    public static final String CMD_SSR = "SSR";
    public static final String CMD_STC = "STC";
    public static final String CMD_STP = "STP";
    public static final String CMD_STR = "STR";
    public static final String CMD_STT = "STT";
    public static final String CMD_SVR = "SVR";
    public static final String CMD_TAP = "TAP";
    public static final String CMD_TMA = "TMA";
    public static final String CMD_TMZ = "TMZ";
    public static final String CMD_TOF = "TOF";
    public static final String CMD_TOW = "TOW";
    public static final String CMD_UDF = "UDF";
    public static final String CMD_UPC = "UPC";
    public static final String CMD_UPD = "UPD";
    public static final String CMD_URT = "URT";
    public static final String CMD_VDO = "VDO";
    public static final String CMD_VER = "VER";
    public static final String CMD_VGF = "VGF";
    public static final String CMD_VGN = "VGN";
    public static final String CMD_VMS = "VMS";
    public static final String CMD_VOL = "VOL";
    public static final String CMD_WFS = "WFS";
    /**
     * Also four characters, so it cannot be recovered by taking exactly three characters after a
     * prefix.
     */
    public static final String CMD_WIFI = "WIFI";
    public static final String CMD_WLT = "WLT";

    /**
     * Header start for outgoing commands, and the base of every header in At except the two QMS_
     * entries. For example, PREFIX_AT plus "CFG" is "AT+GTCFG", the value of At.CFG.
     */
    public static final String PREFIX_AT = "AT+GT";
    /**
     * Checked only by isProAT. A string starting with "AT+GT" never starts with "AT@", so isAT and
     * isProAT cannot both be true for the same input.
     */
    public static final String PRO_PREFIX_AT = "AT@";
    /**
     * Base of every constant in Ack. It begins with "+ACK", so any string that matches it also
     * starts with PREFIX_HEX_ACK and with PRO_PREFIX_ACK.
     */
    public static final String PREFIX_ACK_GT = "+ACK:GT";
    /**
     * This is the leading part of PREFIX_RESP, so every string that isResp accepts also starts
     * with this value. No predicate here tests this shorter form alone.
     */
    public static final String PREFIX_RESP_NO_GT = "+RESP:";
    /**
     * Base of every constant in Resp and the prefix that isResp checks; "+RESP:GT" plus "DAT"
     * gives Resp.DAT.
     */
    public static final String PREFIX_RESP = "+RESP:GT";
    /**
     * Prefix checked by isBuffer. It shares the ":GT" ending with the RESP and ACK prefixes but
     * differs in the leading word.
     */
    public static final String PREFIX_BUFF = "+BUFF:GT";
    /**
     * Shorter than PREFIX_SACK_GT and its leading part. Any string isSAckGT accepts is also
     * accepted by isSACK, so a caller that branches on both must test the longer prefix first.
     */
    public static final String PREFIX_SACK = "+SACK";
    public static final String PREFIX_SACK_GT = "+SACK:GT";
    /**
     * This group has a plus sign and four letters with no colon, unlike the ":GT" prefixes.
     * PREFIX_HEX matches none of the five-character values below it except by coincidence of later
     * characters, since each of them differs in its second letter.
     */
    public static final String PREFIX_HEX = "+HEX";
    /**
     * Equal to the first four characters of PREFIX_ACK_GT and PRO_PREFIX_ACK. A plain startsWith
     * test with this value therefore also accepts "+ACK:GT..." and "+ACK:..." text messages, so
     * callers must rule out the longer forms first.
     */
    public static final String PREFIX_HEX_ACK = "+ACK";
    /**
     * The seven PREFIX_HEX_ values from ACK to HBD reappear exactly as the text after "AT+GTHRM"
     * in the seven HRM mask keys of At.
     */
    public static final String PREFIX_HEX_RSP = "+RSP";
    public static final String PREFIX_HEX_DAT = "+DAT";
    public static final String PREFIX_HEX_INF = "+INF";
    public static final String PREFIX_HEX_EVT = "+EVT";
    public static final String PREFIX_HEX_CRD = "+CRD";
    /**
     * Differs from PRO_PREFIX_SHBD by the "S" after the plus sign. Neither is a prefix of the
     * other, so startsWith tests on the two never overlap.
     */
    public static final String PREFIX_HEX_HBD = "+HBD";
    /**
     * Checked by isSHBD. Unlike PREFIX_HEX_HBD it carries an "S", so "+HBD..." strings never
     * satisfy isSHBD.
     */
    public static final String PRO_PREFIX_SHBD = "+SHBD";
    /**
     * Ends in a colon, like PRO_PREFIX_ACK and PRO_PREFIX_QRY, and unlike the colon-free
     * PREFIX_HEX_ group.
     */
    public static final String PRO_PREFIX_NACK = "+NACK:";
    /**
     * This is the leading part of PREFIX_ACK_GT, so a startsWith test against it also matches
     * every Ack header. isACK uses the longer ":GT" form instead, so "+ACK:" followed by anything
     * other than "GT" fails isACK.
     */
    public static final String PRO_PREFIX_ACK = "+ACK:";
    public static final String PRO_PREFIX_QRY = "+QRY:";

    /**
     * Terminator that every public is* predicate requires through isWithSuffix. A string with a
     * valid prefix but no trailing "$", such as a fragment still being received, is rejected.
     */
    public static final String SUFFIX = "$";

    /**
     * None of the three separators is examined by the predicates below. Those check only the
     * prefix and the final "$", so "AT+GT$" passes isAT even though it has no code or fields.
     */
    public static final String COMMON_SEPARATOR = ",";
    /**
     * Its counterpart for queries, QUERY_FIRST_SEPARATOR, is a different character. Code that
     * tells a command from a query by the first separator after the header depends on the two
     * staying distinct.
     */
    public static final String COMMAND_FIRST_SEPARATOR = "=";
    public static final String QUERY_FIRST_SEPARATOR = "?";

    /**
     * The null check short-circuits before startsWith, so a null input returns false instead of
     * throwing. The test is case-sensitive: "AT+GTCFG,1$" gives true, "AT+GTCFG,1" gives false for
     * the missing "$", and "at+gtcfg$" gives false.
     */
    public static boolean isAT(String data) {
        return data != null && data.startsWith(PREFIX_AT) && isWithSuffix(data);
    }

    /**
     * Same shape as isAT, but with the "AT@" prefix. The two prefixes never overlap, so at most
     * one of isAT and isProAT is true for the same string.
     */
    public static boolean isProAT(String data) {
        return data != null && data.startsWith(PRO_PREFIX_AT) && isWithSuffix(data);
    }

    /**
     * Requires the ":GT" form, so "+ACK:GTCFG,1$" gives true, while "+ACK:CFG$" gives false even
     * though it starts with PRO_PREFIX_ACK.
     */
    public static boolean isACK(String data) {
        return data != null && data.startsWith(PREFIX_ACK_GT) && isWithSuffix(data);
    }

    /**
     * The broadest of the SACK checks. It is true for anything starting with "+SACK" and ending in
     * "$", including every string isSAckGT accepts, so it cannot on its own tell the ":GT" form
     * apart.
     */
    public static boolean isSACK(String data) {
        return data != null && data.startsWith(PREFIX_SACK) && isWithSuffix(data);
    }

    /**
     * The input "+SHBD$" satisfies this check, and "+HBD$" does not, because the prefix compared
     * is "+SHBD".
     */
    public static boolean isSHBD(String data) {
        return data != null && data.startsWith(PRO_PREFIX_SHBD) && isWithSuffix(data);
    }

    /**
     * This is the narrower of the two SACK checks. For "+SACK:GTHBD$", both this and isSACK return
     * true. For "+SACK$", only isSACK does.
     */
    public static boolean isSAckGT(String data) {
        return data != null && data.startsWith(PREFIX_SACK_GT) && isWithSuffix(data);
    }

    /**
     * Only the ":GT" form passes: "+RESP:GTDAT,...$" gives true, while "+RESP:DAT$" gives false
     * even though it starts with PREFIX_RESP_NO_GT.
     */
    public static boolean isResp(String data) {
        return data != null && data.startsWith(PREFIX_RESP) && isWithSuffix(data);
    }

    /**
     * Follows the same null, prefix and then "$" order as the other checks. A buffered message is
     * therefore recognised only once it is complete, ending in "$".
     */
    public static boolean isBuffer(String data) {
        return data != null && data.startsWith(PREFIX_BUFF) && isWithSuffix(data);
    }

    /**
     * Dereferences its input without a null check. This works only because each public predicate
     * tests for null first and relies on && short-circuiting, so a new caller must keep that guard
     * in front.
     */
    private static boolean isWithSuffix(String data) {
        return data.endsWith(SUFFIX);
    }

    /**
     * Interface fields are implicitly public, static and final. Because each one joins
     * compile-time constants, each is itself a compile-time constant and can serve as a case label
     * in a switch on String. Each header is "AT+GT" followed by a code, such as SPD becoming
     * "AT+GTSPD".
     */
    public interface At {
        String ASC = PREFIX_AT + "ASC";     //ASC Configuration
        String BAS = PREFIX_AT + "BAS";     //Barcode scanner commands
        String BID = PREFIX_AT + "BID";     //Bcard information
        String BMK = PREFIX_AT + "BMK";     //Bluetooth beacon analysis parameters
        String BSI = PREFIX_AT + "BSI";     //Basic parameters
        String BTS = PREFIX_AT + "BTS";     //Bluetooth Antenna
        String CAN = PREFIX_AT + "CAN";     //CAN Configuration
        String CFG = PREFIX_AT + "CFG";     //Basic parameters
        String CFU = PREFIX_AT + "CFU";     //Cfu feature
        String CLT = PREFIX_AT + "CLT";     //Real time location acquisition
        String CMD = PREFIX_AT + "CMD";     //Additional features
        String CMS = PREFIX_AT + "CMS";     //Driving behavior feature
        String CRA = PREFIX_AT + "CRA";     //Crash detection feature
        String DAT = PREFIX_AT + "DAT";     //Periodic data command
        String DIS = PREFIX_AT + "DIS";     //Disable feature
        /**
         * Has no inline note, unlike most neighbours. Its key names come further down under the
         * Data Upload Settings group, and no Ack header exists for it.
         */
        String DMS = PREFIX_AT + "DMS";
        String DOG = PREFIX_AT + "DOG";     //Dog Configuration
        String DSS = PREFIX_AT + "DSS";     //DSS Feature
        String EPS = PREFIX_AT + "EPS";     //Power save command
        String FFC = PREFIX_AT + "FFC";     //FFC Feature
        String FRI = PREFIX_AT + "FRI";     //FRI Feature
        String FSO = PREFIX_AT + "FSO";     //File Oriented Operation
        String FVR = PREFIX_AT + "FVR";     //Fuel and temperature monitor
        String GAM = PREFIX_AT + "GAM";     //GAM Feature
        String GEO = PREFIX_AT + "GEO";     //Geo Feature
        String GPJ = PREFIX_AT + "GPJ";     //GPS Jamming detection
        String HBM = PREFIX_AT + "HBM";     //Harsh Braking and Acceleration Monitoring
        String HMC = PREFIX_AT + "HMC";     //Hour Meter Counter
        String HRM = PREFIX_AT + "HRM";
        String IDL = PREFIX_AT + "IDL";     //Idling Monitoring
        String NMD = PREFIX_AT + "NMD";
        String NTS = PREFIX_AT + "NTS";     //NTS Configuration
        String NVS = PREFIX_AT + "NVS";     //NVS Feature
        String ODP = PREFIX_AT + "ODP";     //Ext Power Detect Feature
        String OPB = PREFIX_AT + "OPB";     //OPB Feature
        String OUT = PREFIX_AT + "OUT";     // Output Control
        String OSD = PREFIX_AT + "OSD";     //Info overlay settings
        String OSP = PREFIX_AT + "OSP";     //OSP Feature
        String OWH = PREFIX_AT + "OWH";     //OWH Feature
        String PDS = PREFIX_AT + "PDS";     //Power-down Storage
        String PEO = PREFIX_AT + "PEO";     //PEO Feature
        String PIN = PREFIX_AT + "PIN";     //PIN Feature
        String PPC = PREFIX_AT + "PPC";     //Parameter picture configuration
        String PRS = PREFIX_AT + "PRS";     //Picture report settings
        /**
         * This entry and QMS_UPD do not include PREFIX_AT, so they are not "AT+GT" headers and
         * isAT does not recognise them. Keys built from them start with "QMS_UPC" rather than
         * "AT+GTUPC".
         */
        String QMS_UPC = "QMS_UPC";   // UPC feature
        String QMS_UPD = "QMS_UPD";   //UPD feature
        String REC = PREFIX_AT + "REC";     //Recording feature
        String RMD = PREFIX_AT + "RMD";     //Roaming Detection
        String RTO = PREFIX_AT + "RTO";     //Terminal configuration for remote server
        String SOS = PREFIX_AT + "SOS";     //Emergency SOS-Message
        String SPD = PREFIX_AT + "SPD";     //Speed Configuration
        String SRI = PREFIX_AT + "SRI";     //Server information
        String SSA = PREFIX_AT + "SSA";     //SSA Feature
        String SSR = PREFIX_AT + "SSR";     //SSR Feature
        String SVR = PREFIX_AT + "SVR";     //Server information
        String TAP = PREFIX_AT + "TAP";     //Fwc feature
        String TMA = PREFIX_AT + "TMA";     //Time manager
        String TOW = PREFIX_AT + "TOW";     //TOW Feature
        String UDF = PREFIX_AT + "UDF";     //UDF feature
        String UPC = PREFIX_AT + "UPC";     //UPC feature
        String UPD = PREFIX_AT + "UPD";     //UPD feature
        String URT = PREFIX_AT + "URT";     //URT Feature
        String VMS = PREFIX_AT + "VMS";     //Virtual ignition monitoring setting
        String VOL = PREFIX_AT + "VOL";     //VOL Configuration
        String WFS = PREFIX_AT + "WFS";     //WFS Configuration
        String WLT = PREFIX_AT + "WLT";     //Whitelist Number Configuration

        //PPC parameter
        String KEY_INTERIOR_CAMERA_COMPRESSION_QUALITY = PPC + "INTERIOR_CAMERA_COMPRESSION_QUALITY";
        String KEY_FRONT_CAMERA_COMPRESSION_QUALITY = PPC + "FRONT_CAMERA_COMPRESSION_QUALITY";
        String KEY_INTERIOR_CAMERA_PICTURE_RESOLUTION = PPC + "INTERIOR_CAMERA_PICTURE_RESOLUTION";
        String KEY_FRONT_CAMERA_PICTURE_RESOLUTION = PPC + "FRONT_CAMERA_PICTURE_RESOLUTION";
        /**
         * The stored text repeats "KEY_" after the header, giving
         * "AT+GTPPCKEY_PICTURE_PARAMETER_CONF_MODE". Anything matching keys must use the constant
         * rather than a hand-typed string in the usual pattern.
         */
        String KEY_PICTURE_PARAMETER_CONF_MODE = PPC + "KEY_PICTURE_PARAMETER_CONF_MODE";

        //PRS parameter
        String KEY_PRS_UPLOAD_BY_FTP = PRS + "UPLOAD_BY_FTP";
        String KEY_PRS_CAMERA_SOURCE = PRS + "CAMERA_SOURCE";
        String KEY_PRS_PICTURE_INTERVAL = PRS + "PICTURE_INTERVAL";
        String KEY_PRS_INTERIOR_CAMERA_PICTURE_RESOLUTION = PRS + "INTERIOR_CAMERA_PICTURE_RESOLUTION";
        String KEY_PRS_FRONT_CAMERA_PICTURE_RESOLUTION = PRS + "FRONT_CAMERA_PICTURE_RESOLUTION";
        String KEY_PRS_INTERIOR_CAMERA_COMPRESSION_QUALITY = PRS + "INTERIOR_CAMERA_COMPRESSION_QUALITY";
        String KEY_PRS_FRONT_CAMERA_COMPRESSION_QUALITY = PRS + "FRONT_CAMERA_COMPRESSION_QUALITY";

        //REC parameter
        String KEY_REC_VIDEO_EVENT_MASK = REC + "VIDEO_EVENT_MASK";
        String KEY_REC_RECORD_MODE = REC + "RECORD_MODE";
        String KEY_REC_FORCED_EVENT_AUDIO_MASK = REC + "FORCED_EVENT_AUDIO_MASK";
        String KEY_REC_VIDEO_QUALITY_OF_FRONT_CAMERA = REC + "VIDEO_QUALITY_OF_FRONT_CAMERA";
        String KEY_REC_DRIVER_CAMERA_ON = REC + "DRIVER_CAMERA_ON";
        String KEY_REC_VIDEO_UPLOAD_MASK = REC + "VIDEO_UPLOAD_MASK";
        String KEY_REC_PICTURE_EVENT_MASK = REC + "PICTURE_EVENT_MASK";
        String KEY_REC_PICTURE_UPLOAD_MASK = REC + "PICTURE_UPLOAD_MASK";
        String KEY_REC_FRAME_RATE = REC + "FRAME_RATE";
        String KEY_REC_CAMERA_FLIP = REC + "CAMERA_FLIP";
        String KEY_REC_VIDEO_QUALITY_OF_DRIVER_CAMERA = REC + "VIDEO_QUALITY_OF_DRIVER_CAMERA";
        String KEY_REC_EVENT_RECORDING_DURATION = REC + "EVENT_RECORDING_DURATION";
        String KEY_REC_RECORD_AUDIO = REC + "RECORD_AUDIO";
        String KEY_REC_RECORDING_BEEP = REC + "RECORDING_BEEP";
        String KEY_REC_EVENT_RECORDING_TIME = REC + "EVENT_RECORDING_TIME";
        String KEY_REC_RECORDING_TIME_AFTER_IGNITION_OFF = REC + "RECORDING_TIME_AFTER_IGNITION_OFF";


        //Basic Parameters
        String KEY_CFG_NEW_PASSWORD = CFG + "NEW_PASSWORD";
        String KEY_CFG_PASSWORD = CFG + "PASSWORD";
        String KEY_CFG_OSI_REPORT_ENABLE = CFG + "INFO_REPORT_ENABLE";
        String KEY_CFG_OSI_REPORT_INTERVAL = CFG + "INFO_REPORT_INTERVAL";
        String KEY_CFG_GSM_REPORT = CFG + "GSM_REPORT";
        String KEY_CFG_DEVICE_NAME = CFG + "DEVICE_NAME";
        String KEY_CFG_RTO_SERIAL_NUMBER = CFG + "KEY_CFG_RTO_SERIAL_NUMBER";
        String KEY_CFG_EVENT_MASK = CFG + "EVENT_MASK";
        String KEY_CFG_REPORT_COMPOSITION_MASK = CFG + "REPORT_COMPOSITION_MASK";
        String KEY_CFG_GNSS_LOST_TIME = CFG + "GNSS_LOST_TIME";
        String KEY_CFG_INCOMING_CONTROL = CFG + "INCOMING_CONTROL";
        String KEY_CFG_POWER_SAVING_MODE = CFG + "POWER_SAVING_MODE";
        String KEY_CFG_ODO_ENABLE = CFG + "ODO_ENABLE";
        String KEY_CFG_ODO_INITIAL_MILEAGE = CFG + "ODO_INITIAL_MILEAGE";
        String KEY_CFG_LED_ON = CFG + "LED_ON";

        //Data Upload Settings
        String KEY_DMS_SERVER_IP_DOMAIN_NAME = DMS + "SERVER_IP_DOMAIN_NAME";
        String KEY_DMS_SERVER_PORT = DMS + "SERVER_PORT";
        String KEY_DMS_NEW_PASSWORD = DMS + "NEW_PASSWORD";
        String KEY_DMS_REPORT_MODE = DMS + "REPORT_MODE";
        String KEY_DMS_REPORT_INTERVAL = DMS + "REPORT_INTERVAL";
        String KEY_DMS_REPORT_MASK = DMS + "REPORT_MASK";
        String KEY_DMS_REPORT_FORMAT = DMS + "REPORT_FORMAT";
        String KEY_DMS_ACK_MODE = DMS + "ACK_MODE";
        String KEY_DMS_SACK_ENABLE = DMS + "SACK_ENABLE";
        String KEY_DMS_BUFFER_ENABLE = DMS + "BUFFER_ENABLE";
        String KEY_DMS_CONNECTION_LIFE = DMS + "CONNECTION_LIFE";

        /**
         * The SACK_ENABLE and REPORT_MODE field names also appear in the DMS group. The SRI header
         * keeps each pair distinct, as in "AT+GTSRISACK_ENABLE" and "AT+GTDMSSACK_ENABLE".
         */
        String KEY_SRI_SMS_GATEWAY = SRI + "SMS_GATEWAY";
        String KEY_SRI_MAIN_SERVER_IP = SRI + "MAIN_SERVER_IP";
        String KEY_SRI_MAIN_SERVER_PORT = SRI + "MAIN_SERVER_PORT";
        String KEY_SRI_BACKUP_SERVER_IP = SRI + "BACKUP_SERVER_IP";
        String KEY_SRI_BACKUP_SERVER_PORT = SRI + "BACKUP_SERVER_PORT";
        String KEY_SRI_PROTOCOL_FORMAT = SRI + "PROTOCOL_FORMAT";
        String KEY_SRI_REPORT_MODE = SRI + "REPORT_MODE";
        String KEY_SRI_SMS_ACK_ENABLE = SRI + "SMS_ACK_ENABLE";
        String KEY_SRI_HEARTBEAT_INTERVAL = SRI + "HEARTBEAT_INTERVAL";
        String KEY_SRI_SACK_ENABLE = SRI + "SACK_ENABLE";
        String KEY_SRI_BUFFER_MODE = SRI + "BUFFER_MODE";

        //GPRS Configuration
        String KEY_BSI_APN = BSI + "APN";
        String KEY_BSI_APN_USER_NAME = BSI + "APN_USER_NAME";
        String KEY_BSI_APN_PASSWORD = BSI + "APN_PASSWORD";
        String KEY_BSI_BACKUP_APN = BSI + "BACKUP_APN";
        String KEY_BSI_BACKUP_APN_USER_NAME = BSI + "BACKUP_APN_USER_NAME";
        String KEY_BSI_BACKUP_APN_PASSWORD = BSI + "BACKUP_APN_PASSWORD";
        String KEY_BSI_NETWORK_MODE_APN_AUTH = BSI + "NETWORK_MODE_APN_AUTH_METHODS";
        String KEY_BSI_MANUAL_NETREG = BSI + "MANUAL_NETREG";

        //TMA
        String KEY_TMA_UTC_TIME = TMA + "UTC_TIME";
        String KEY_TMA_NTP_ADDRESS = TMA + "NTP_ADDRESS";
        String KEY_TMA_SIGN = TMA + "SIGN";
        String KEY_TMA_HOUR_OFFSET = TMA + "HOUR_OFFSET";
        String KEY_TMA_MINUTE_OFFSET = TMA + "MINUTE_OFFSET";
        String KEY_TMA_DAYLIGHT_SAVING = TMA + "DAYLIGHT_SAVING";

        //OSD overlay parameters
        String KEY_OSD_DISPLAY_MASK = OSD + "DISPLAY_MASK";
        String KEY_OSD_SIGN = OSD + "OSD_SIGN";
        String KEY_OSD_HOUR_OFFSET = OSD + "OSD_HOUR_OFFSET";
        String KEY_OSD_MINUTE_OFFSET = OSD + "OSD_MINUTE_OFFSET";
        String KEY_OSD_DAYLIGHT_SAVING_MODE = OSD + "OSD_DAYLIGHT_SAVING_MODE";
        String KEY_OSD_DAYLIGHT_SAVING_OFFSET = OSD + "OSD_DAYLIGHT_SAVING_OFFSET";
        String KEY_OSD_DAYLIGHT_SAVING_START_TIME = OSD + "KEY_OSD_DAYLIGHT_SAVING_START_TIME";
        String KEY_OSD_DAYLIGHT_SAVING_END_TIME = OSD + "OSD_DAYLIGHT_SAVING_END_TIME";
        String KEY_OSD_GPS_SPEED_MEASUREMENT = OSD + "GPS_SPEED_MEASUREMENT";
        String KEY_OSD_DATE_FORMAT = OSD + "DATE_FORMAT";

        //OSP
        String KEY_OSP_MODE = OSP + "MODE";
        String KEY_OSP_OVER_SPEED = OSP + "OVER_SPEED";
        String KEY_OSP_VALID_TIME = OSP + "VALID_TIME";

        //DSS
        String KEY_DSS_MODE = DSS + "MODE";
        String KEY_DSS_REPORT_ENABLE = DSS + "REPORT_ENABLE";
        String KEY_DSS_DMS_DISTRACT_SCOPE = DSS + "DMS_DISTRACT_SCOPE";
        String KEY_DSS_RIGHT_HAND_DRIVE = DSS + "RIGHT_HAND_DRIVE";
        /**
         * Despite the DMS in its name, this key is built on the DSS header, so its text is
         * "AT+GTDSSTRIGGER_SPEED". The next two keys follow the same pattern and do not overlap
         * the DMS group.
         */
        String KEY_DMS_TRIGGER_SPEED = DSS + "TRIGGER_SPEED";
        String KEY_DMS_SILENT_DURATION = DSS + "SILENT_DURATION";
        String KEY_DMS_SENSITIVITY_LEVEL = DSS + "SENSITIVITY_LEVEL";

        //RMD
        String KEY_RMD_MODE = RMD + "MODE";
        String KEY_RMD_BLACK_LIST_OPERATOR = RMD + "BLACK_LIST_OPERATOR";
        String KEY_RMD_BLACKLIST_OPERATOR_START = RMD + "BLACKLIST_OPERATOR_START";
        String KEY_RMD_BLACKLIST_OPERATOR_END = RMD + "BLACKLIST_OPERATOR_END";
        String KEY_RMD_UNKNOWN_ROAMING_EVENT_MASK = RMD + "UNKNOWN_ROAMING_EVENT_MASK";
        String KEY_RMD_UNKNOWN_ROAMING_VIDEO_UPLOAD_MASK = RMD + "UNKNOWN_ROAMING_VIDEO_UPLOAD_MASK";
        String KEY_RMD_UNKNOWN_ROAMING_PICTURE_UPLOAD_MASK = RMD + "UNKNOWN_ROAMING_PICTURE_UPLOAD_MASK";
        String KEY_RMD_KNOWN_ROAMING__EVENT_MASK = RMD + "KNOWN_ROAMING__EVENT_MASK";
        String KEY_RMD_KNOWN_ROAMING_VIDEO_UPLOAD_MASK = RMD + "KNOWN_ROAMING_VIDEO_UPLOAD_MASK";
        String KEY_RMD_KNOWN_ROAMING_PICTURE_UPLOAD_MASK = RMD + "KNOWN_ROAMING_PICTURE_UPLOAD_MASK";
        String KEY_RMD_ROAMING_OPERATOR_LIST = RMD + "ROAMING_OPERATOR_LIST";
        String KEY_RMD_ROAMING_OPERATOR_START = RMD + "ROAMING_OPERATOR_START";
        String KEY_RMD_ROAMING_OPERATOR_END = RMD + "ROAMING_OPERATOR_END";
        String KEY_RMD_HOME_OPERATOR_LIST = RMD + "HOME_OPERATOR_LIST";
        String KEY_RMD_HOME_OPERATOR_START = RMD + "HOME_OPERATOR_START";
        String KEY_RMD_HOME_OPERATOR_END = RMD + "HOME_OPERATOR_END";

        //BMK
        String KEY_BMK_MAC_LIST = BMK + "MAC_LIST";
        String KEY_BMK_MODE = BMK + "MODE";
        String KEY_BMK_START_INDEX = BMK + "START_INDEX";
        String KEY_BMK_END_INDEX = BMK + "END_INDEX";

        //ASC
        String KEY_ASC_DELTA_SPEED_THRESHOLD = ASC + "DELTA_SPEED_THRESHOLD";
        String KEY_ASC_DELTA_HEADING_THRESHOLD = ASC + "DELTA_HEADING_THRESHOLD";
        String KEY_ASC_BRAKE_SPEED_THRESHOLD = ASC + "BRAKE_SPEED_THRESHOLD";

        //HBM
        String KEY_HBM_MODE = HBM + "MODE";
        String KEY_HBM_REPORT_MODE = HBM + "REPORT_MODE";
        String KEY_HBM_HIGH_SPEED = HBM + "HIGH_SPEED";
        String KEY_HBM_MEDIUM_SPEED = HBM + "MEDIUM_SPEED";
        String KEY_HBM_TURN_AND_BRAKE_THRESHOLD = HBM + "TURN_AND_BRAKE_THRESHOLD";
        String KEY_HBM_TURN_AND_BRAKE_DURATION = HBM + "TURN_AND_BRAKE_DURATION";
        String KEY_HBM_BRAKING_THRESHOLD_1 = HBM + "BRAKING_THRESHOLD_1";
        String KEY_HBM_DELTA_HIGH_SPEED_BRAKING = HBM + "DELTA_HIGH_SPEED_BRAKING";
        String KEY_HBM_BRAKING_THRESHOLD_2 = HBM + "BRAKING_THRESHOLD_2";
        String KEY_HBM_DELTA_MEDIUM_SPEED_BRAKING = HBM + "DELTA_MEDIUM_SPEED_BRAKING";
        String KEY_HBM_BRAKING_THRESHOLD_3 = HBM + "BRAKING_THRESHOLD_3";
        String KEY_HBM_DELTA_LOW_SPEED_BRAKING = HBM + "DELTA_LOW_SPEED_BRAKING";
        String KEY_HBM_BRAKING_THRESHOLD_4 = HBM + "BRAKING_THRESHOLD_4";
        String KEY_HBM_DELTA_LOW_SPEED_ACCELERATION = HBM + "DELTA_LOW_SPEED_ACCELERATION";
        String KEY_HBM_DELTA_HIGH_SPEED_ACCELERATION = HBM + "DELTA_HIGH_SPEED_ACCELERATION";
        String KEY_HBM_DELTA_MEDIUM_SPEED_ACCELERATION = HBM + "DELTA_MEDIUM_SPEED_ACCELERATION";
        String KEY_HBM_HARSH_BRAKING_DURATION = HBM + "HARSH_BRAKING_DURATION";
        String KEY_HBM_HARSH_ACCELERATION_DURATION = HBM + "HARSH_ACCELERATION_DURATION";
        String KEY_HBM_ACCELERATION_THRESHOLD_1 = HBM + "ACCELERATION_THRESHOLD_1";
        String KEY_HBM_ACCELERATION_THRESHOLD_2 = HBM + "ACCELERATION_THRESHOLD_2";
        String KEY_HBM_ACCELERATION_THRESHOLD_3 = HBM + "ACCELERATION_THRESHOLD_3";
        String KEY_HBM_ACCELERATION_THRESHOLD_4 = HBM + "ACCELERATION_THRESHOLD_4";

        //TOW
        String KEY_TOW_TOW_ENABLE = TOW + "TOW_ENABLE";
        String KEY_TOW_FAKE_TOW_DELAY = TOW + "FAKE_TOW_DELAY";
        String KEY_TOW_MOTION_THRESHOLD = TOW + "MOTION_THRESHOLD";
        String KEY_TOW_MOTION_DURATION = TOW + "MOTION_DURATION";
        String KEY_TOW_REST_DURATION = TOW + "REST_DURATION";
        String KEY_TOW_TOW_DETECTION_TIME = TOW + "TOW_DETECTION_TIME";
        String KEY_TOW_REPORT_INTERVAL = TOW + "REPORT_INTERVAL";

        //DIS
        String KEY_DIS_MODE = DIS + "MODE";
        String KEY_DIS_VALIDATITY_TIME = DIS + "VALIDATITY_TIME";

        //CRA
        String KEY_CRA_ADD_GNSS_DATA = CRA + "ADD_GNSS_DATA";
        String KEY_CRA_CRASH_THRESHOLD = CRA + "CRASH_THRESHOLD";
        String KEY_CRA_GNSS_TIME_AFTER_CRASH = CRA + "GNSS_TIME_AFTER_CRASH";
        String KEY_CRA_GNSS_TIME_BEFORE_CRASH = CRA + "GNSS_TIME_BEFORE_CRASH";
        String KEY_CRA_HIGH_SHOCK_SENSITIVITY = CRA + "HIGH_SHOCK_SENSITIVITY";
        String KEY_CRA_MODE = CRA + "MODE";
        String KEY_CRA_REPORT_ACC_MODE = CRA + "REPORT_ACC_MODE";
        String KEY_CRA_REPORT_GYRO_DATA = CRA + "REPORT_GYRO_DATA";
        String KEY_CRA_SAMPLES_AFTER_CRASH = CRA + "SAMPLES_AFTER_CRASH";
        String KEY_CRA_SAMPLES_BEFORE_CRASH = CRA + "SAMPLES_BEFORE_CRASH";
        String KEY_CRA_SAMPLING_FREQUENCY_MODE = CRA + "SAMPLING_FREQUENCY_MODE";
        String KEY_CRA_SAMPLING_START = CRA + "SAMPLING_START";

        //DOG
        String KEY_DOG_IGNITION_FREQUENCY = DOG + "IGNITION_FREQUENCY";
        String KEY_DOG_MODE = DOG + "MODE";
        String KEY_DOG_REBOOT_INTERVAL = DOG + "REBOOT_INTERVAL";
        String KEY_DOG_REBOOT_TIME = DOG + "REBOOT_TIME";
        String KEY_DOG_REPORT_BEFORE_REBOOT = DOG + "REPORT_BEFORE_REBOOT";

        //FFC
        String KEY_FFC_CORNER_REPORT = FFC + "CORNER_REPORT";
        String KEY_FFC_FRI_IGF_REPORT_INTERVAL = FFC + "FRI_IGF_REPORT_INTERVAL";
        String KEY_FFC_FRI_IGN_REPORT_INTERVAL = FFC + "FRI_IGN_REPORT_INTERVAL";
        String KEY_FFC_FRI_MODE = FFC + "FRI_MODE";
        String KEY_FFC_FRI_REPORT_DISTANCE = FFC + "FRI_REPORT_DISTANCE";
        String KEY_FFC_FRI_REPORT_MILEAGE = FFC + "FRI_REPORT_MILEAGE";
        String KEY_FFC_MODE = FFC + "MODE";
        String KEY_FFC_PRIORITY = FFC + "PRIORITY";

        //FRI
        String KEY_FRI_CHECK_INTERVAL = FRI + "CHECK_INTERVAL";
        String KEY_FRI_COMPRESSED_REPORT = FRI + "COMPRESSED_REPORT";
        String KEY_FRI_CORNER_REPORT = FRI + "CORNER_REPORT";
        String KEY_FRI_DISCARD_NO_FIX = FRI + "DISCARD_NO_FIX";
        String KEY_FRI_DISTANCE = FRI + "DISTANCE";
        String KEY_FRI_END_TIME = FRI + "END_TIME";
        String KEY_FRI_ERI_MASK = FRI + "ERI_MASK";
        String KEY_FRI_IGF_REPORT_INTERVAL = FRI + "IGF_REPORT_INTERVAL";
        String KEY_FRI_MILEAGE = FRI + "MILEAGE";
        String KEY_FRI_MODE = FRI + "MODE";
        String KEY_FRI_PERIOD_ENABLE = FRI + "PERIOD_ENABLE";
        String KEY_FRI_SEND_INTERVAL = FRI + "SEND_INTERVAL";
        String KEY_FRI_START_TIME = FRI + "START_TIME";

        //FSO
        String KEY_FSO_AWS_ACCESS_KEY_ID = FSO + "AWS_ACCESS_KEY_ID";
        String KEY_FSO_AWS_BUCKET_NAME = FSO + "AWS_BUCKET_NAME";
        String KEY_FSO_AWS_ENDPOINT_URL = FSO + "AWS_ENDPOINT_URL";
        String KEY_FSO_AWS_FILES_PATH = FSO + "AWS_FILES_PATH";
        String KEY_FSO_AWS_REGION = FSO + "AWS_REGION";
        String KEY_FSO_AWS_SECRET_ACCESS_KEY = FSO + "AWS_SECRET_ACCESS_KEY";
        String KEY_FSO_FILE_REPORT = FSO + "FILE_REPORT";
        String KEY_FSO_FTP_FILES_PATH = FSO + "FTP_FILES_PATH";
        String KEY_FSO_FTP_MODE = FSO + "FTP_MODE";
        String KEY_FSO_FTP_PASSWORD = FSO + "FTP_PASSWORD";
        String KEY_FSO_FTP_SERVER_IP_DOMAIN_NAME = FSO + "FTP_SERVER_IP_DOMAIN_NAME";
        String KEY_FSO_FTP_SERVER_PORT = FSO + "FTP_SERVER_PORT";
        String KEY_FSO_FTP_USERNAME = FSO + "FTP_USERNAME";
        String KEY_FSO_PATH_FORMAT = FSO + "PATH_FORMAT";
        String KEY_FSO_UPLOAD_MODE = FSO + "UPLOAD_MODE";

        //FTP
        String KEY_FTP_FILES_PATH = PREFIX_AT + "FTP" + "FILES_PATH";
        String KEY_FTP_FTP_MODE = PREFIX_AT + "FTP" + "FTP_MODE";
        String KEY_FTP_FTP_PASSWORD = PREFIX_AT + "FTP" + "FTP_PASSWORD";
        String KEY_FTP_FTP_SERVER_IP_DOMAIN_NAME = PREFIX_AT + "FTP" + "FTP_SERVER_IP_DOMAIN_NAME";
        String KEY_FTP_FTP_SERVER_PORT = PREFIX_AT + "FTP" + "FTP_SERVER_PORT";
        String KEY_FTP_FTP_USERNAME = PREFIX_AT + "FTP" + "FTP_USERNAME";
        String KEY_FTP_REPORT_FTP = PREFIX_AT + "FTP" + "REPORT_FTP";

        //GAM
        String KEY_GAM_GNSS_FIX_FAILURE_TIMEOUT = GAM + "GNSS_FIX_FAILURE_TIMEOUT";
        String KEY_GAM_MODE = GAM + "MODE";
        String KEY_GAM_MOTIONLESS_CUMULATIVE_TIME = GAM + "MOTIONLESS_CUMULATIVE_TIME";
        String KEY_GAM_MOTION_CUMULATIVE_TIME = GAM + "MOTION_CUMULATIVE_TIME";
        String KEY_GAM_MOTION_SPEED_THRESHOLD = GAM + "MOTION_SPEED_THRESHOLD";
        String KEY_GAM_SPEED_MODE = GAM + "SPEED_MODE";

        //GEO
        String KEY_GEO_CHECK_INTERVAL = GEO + "CHECK_INTERVAL";
        String KEY_GEO_GEO_ID = GEO + "GEO_ID";
        String KEY_GEO_LATITUDE = GEO + "LATITUDE";
        String KEY_GEO_LONGITUDE = GEO + "LONGITUDE";
        String KEY_GEO_MODE = GEO + "MODE";
        String KEY_GEO_RADIUS = GEO + "RADIUS";
        String KEY_GEO_TRIGGER_MODE = GEO + "TRIGGER_MODE";
        String KEY_GEO_TRIGGER_REPORT = GEO + "TRIGGER_REPORT";

        //GPJ
        String KEY_GPJ_MODE = GPJ + "MODE";

        //HMC
        String KEY_HMC_HOUR_METER_ENABLE = HMC + "HOUR_METER_ENABLE";
        String KEY_HMC_INITIAL_HOUR_METER_COUNT = HMC + "INITIAL_HOUR_METER_COUNT";

        //HRM
        String KEY_HRM_ACK_MASK = HRM + "+ACK_MASK";
        String KEY_HRM_CRD_MASK = HRM + "+CRD_MASK";
        String KEY_HRM_DAT_MASK = HRM + "+DAT_MASK";
        String KEY_HRM_EVT_MASK = HRM + "+EVT_MASK";
        String KEY_HRM_HBD_MASK = HRM + "+HBD_MASK";
        String KEY_HRM_INF_MASK = HRM + "+INF_MASK";
        String KEY_HRM_RSP_MASK = HRM + "+RSP_MASK";

        //IDL
        String KEY_IDL_DEBOUNCE_DISTANCE = IDL + "DEBOUNCE_DISTANCE";
        String KEY_IDL_MODE = IDL + "MODE";
        String KEY_IDL_TIME_TO_IDLING = IDL + "TIME_TO_IDLING";
        String KEY_IDL_TIME_TO_MOVEMENT = IDL + "TIME_TO_MOVEMENT";

        //NMD
        String KEY_NMD_MOVEMENT_DURATION = NMD + "MOVEMENT_DURATION";
        String KEY_NMD_MOVEMENT_THRESHOLD = NMD + "MOVEMENT_THRESHOLD";
        String KEY_NMD_NON_MOVEMENT_DURATION = NMD + "NON_MOVEMENT_DURATION";

        //NVS
        String KEY_NVS_END_TIME = NVS + "END_TIME";
        String KEY_NVS_MODE = NVS + "MODE";
        String KEY_NVS_START_TIME = NVS + "START_TIME";

        //ODP
        String KEY_ODP_DEBOUNCE_TIME = ODP + "DEBOUNCE_TIME";
        String KEY_ODP_MODE = ODP + "MODE";
        String KEY_ODP_THRESHOLD_VOLTAGE = ODP + "THRESHOLD_VOLTAGE";

        //OPB
        String KEY_OPB_DURATION = OPB + "DURATION";
        String KEY_OPB_EVENT_MASK = OPB + "EVENT_MASK";
        String KEY_OPB_LONG_OPERATION = OPB + "LONG_OPERATION";
        String KEY_OPB_MODE = OPB + "MODE";
        String KEY_OPB_OPB_ID = OPB + "OPB_ID";
        String KEY_OPB_OPB_REPORT = OPB + "OPB_REPORT";
        String KEY_OPB_OUTPUT_ID = OPB + "OUTPUT_ID";
        String KEY_OPB_OUTPUT_STATUS = OPB + "OUTPUT_STATUS";
        String KEY_OPB_TOGGLE_TIMES = OPB + "TOGGLE_TIMES";

        //OUT
        String KEY_OUT_DURATION = OUT + "DURATION";
        String KEY_OUT_LONG_OPERATION1 = OUT + "LONG_OPERATION1";
        String KEY_OUT_OUTPUT1_STATUS = OUT + "OUTPUT1_STATUS";
        String KEY_OUT_TOGGLE_TIMES = OUT + "TOGGLE_TIMES";

        //OWH
        String KEY_OWH_DAY_OF_WORK = OWH + "DAY_OF_WORK";
        String KEY_OWH_MODE = OWH + "MODE";
        String KEY_OWH_WORKING_HOURS_END1 = OWH + "WORKING_HOURS_END1";
        String KEY_OWH_WORKING_HOURS_END2 = OWH + "WORKING_HOURS_END2";
        String KEY_OWH_WORKING_HOURS_START1 = OWH + "WORKING_HOURS_START1";
        String KEY_OWH_WORKING_HOURS_START2 = OWH + "WORKING_HOURS_START2";

        //PDS
        String KEY_PDS_MASK = PDS + "MASK";
        String KEY_PDS_MODE = PDS + "MODE";

        //PEO
        String KEY_PEO_CHECK_INTERVAL = PEO + "CHECK_INTERVAL";
        String KEY_PEO_END_POINT = PEO + "END_POINT";
        String KEY_PEO_LATITUDE = PEO + "LATITUDE";
        String KEY_PEO_LONGITUDE = PEO + "LONGITUDE";
        String KEY_PEO_MODE = PEO + "MODE";
        String KEY_PEO_PEO_ID = PEO + "PEO_ID";
        String KEY_PEO_START_POINT = PEO + "START_POINT";

        //PIN
        String KEY_PIN_ENABLE_AUTO_UNLOCK_PIN = PIN + "ENABLE_AUTO-UNLOCK_PIN";
        String KEY_PIN_PIN = PIN + "PIN";

        //QMS_UPC
        String KEY_QMS_UPC_DOWNLOAD_PROTOCOL = QMS_UPC + "UPC_DOWNLOAD_PROTOCOL";
        String KEY_QMS_UPC_DOWNLOAD_TIMEOUT = QMS_UPC + "UPC_DOWNLOAD_TIMEOUT";
        String KEY_QMS_UPC_DOWNLOAD_URL = QMS_UPC + "UPC_DOWNLOAD_URL";
        String KEY_QMS_UPC_ENABLE_REPORT = QMS_UPC + "UPC_ENABLE_REPORT";
        String KEY_QMS_UPC_EXTEND_STATUS_REPORT = QMS_UPC + "UPC_EXTEND_STATUS_REPORT";
        String KEY_QMS_UPC_HEX_REPORT_MASK = QMS_UPC + "UPC_HEX_REPORT_MASK";
        String KEY_QMS_UPC_IDENTIFIER_NUMBER = QMS_UPC + "UPC_IDENTIFIER_NUMBER";
        String KEY_QMS_UPC_MAX_DOWNLOAD_RETRY = QMS_UPC + "UPC_MAX_DOWNLOAD_RETRY";
        String KEY_QMS_UPC_MODE = QMS_UPC + "UPC_MODE";
        String KEY_QMS_UPC_UPC_FIELDS_MASK = QMS_UPC + "UPC_UPC_FIELDS_MASK";
        String KEY_QMS_UPC_UPDATE_INTERVAL = QMS_UPC + "UPC_UPDATE_INTERVAL";
        String KEY_QMS_UPC_UPDATE_STATUS_MASK = QMS_UPC + "UPC_UPDATE_STATUS_MASK";

        //QMS_UPD
        String KEY_QMS_UPD_DOWNLOAD_PASSWORD = QMS_UPD + "UPD_DOWNLOAD_PASSWORD";
        String KEY_QMS_UPD_DOWNLOAD_PROTOCOL = QMS_UPD + "UPD_DOWNLOAD_PROTOCOL";
        String KEY_QMS_UPD_DOWNLOAD_TIMEOUT = QMS_UPD + "UPD_DOWNLOAD_TIMEOUT";
        String KEY_QMS_UPD_DOWNLOAD_URL = QMS_UPD + "UPD_DOWNLOAD_URL";
        String KEY_QMS_UPD_DOWNLOAD_USER_NAME = QMS_UPD + "UPD_DOWNLOAD_USER_NAME";
        String KEY_QMS_UPD_EXTEND_STATUS_REPORT = QMS_UPD + "UPD_EXTEND_STATUS_REPORT";
        String KEY_QMS_UPD_HEX_REPORT_MASK = QMS_UPD + "UPD_HEX_REPORT_MASK";
        String KEY_QMS_UPD_IDENTIFIER_NUMBER = QMS_UPD + "UPD_IDENTIFIER_NUMBER";
        String KEY_QMS_UPD_MAX_DOWNLOAD_RETRY = QMS_UPD + "UPD_MAX_DOWNLOAD_RETRY";
        String KEY_QMS_UPD_SUB_COMMAND = QMS_UPD + "UPD_SUB_COMMAND";
        String KEY_QMS_UPD_UPDATE_TYPE = QMS_UPD + "UPD_UPDATE_TYPE";
        String KEY_QMS_UPD_UPD_FIELDS_MASK = QMS_UPD + "UPD_UPD_FIELDS_MASK";

        //RTO
        String KEY_RTO_AT_CMD_CFG_MASK_ATI_MASK_SCS_ACTION_VOD_TYPE = RTO + "AT_CMD_CFG_MASK_ATI_MASK_SCS_ACTION_VOD_TYPE";
        String KEY_RTO_SUB_COMMAND = RTO + "SUB_COMMAND";

        //SOS
        String KEY_SOS_AUTO_EMERGENCY_CALL = SOS + "AUTO_EMERGENCY_CALL";
        String KEY_SOS_MODE = SOS + "MODE";
        String KEY_SOS_SMS_GATEWAY = SOS + "SMS_GATEWAY";
        String KEY_SOS_SOS_NUMBER = SOS + "SOS_NUMBER";

        //SSA
        String KEY_SSA_CONTINOUSLY_PERCENT = SSA + "CONTINOUSLY_PERCENT";
        String KEY_SSA_DATA_OVERWRITE_CYCLE = SSA + "DATA_OVERWRITE_CYCLE";
        String KEY_SSA_SAVE_GNSS_DATA = SSA + "SAVE_GNSS_DATA";
        String KEY_SSA_SAVE_GSENSOR_DATA = SSA + "SAVE_GSENSOR_DATA";

        //SSR
        String KEY_SSR_LOCATION_SWITCH = SSR + "LOCATION_SWITCH";
        String KEY_SSR_LONG_STOP = SSR + "LONG_STOP";
        String KEY_SSR_MODE = SSR + "MODE";
        String KEY_SSR_START_SPEED = SSR + "START_SPEED";
        String KEY_SSR_TIME_TO_START = SSR + "TIME_TO_START";
        String KEY_SSR_TIME_TO_STOP = SSR + "TIME_TO_STOP";
        String KEY_SSR_TIME_UNIT = SSR + "TIME_UNIT";

        //UPC
        String KEY_UPC_DOWNLOAD_PROTOCOL = UPC + "DOWNLOAD_PROTOCOL";
        String KEY_UPC_DOWNLOAD_TIMEOUT = UPC + "DOWNLOAD_TIMEOUT";
        String KEY_UPC_DOWNLOAD_URL = UPC + "DOWNLOAD_URL";
        String KEY_UPC_EXTENDED_STATUS_REPORT = UPC + "EXTENDED_STATUS_REPORT";
        String KEY_UPC_IDENTIFIER_NUMBER = UPC + "IDENTIFIER_NUMBER";
        String KEY_UPC_MAX_DOWNLOAD_RETRIES = UPC + "MAX_DOWNLOAD_RETRIES";
        String KEY_UPC_MODE = UPC + "MODE";
        String KEY_UPC_REPORT_ENABLE = UPC + "REPORT_ENABLE";
        String KEY_UPC_UPDATE_INTERVAL = UPC + "UPDATE_INTERVAL";
        String KEY_UPC_UPDATE_STATUS_MASK = UPC + "UPDATE_STATUS_MASK";

        //VMS
        String KEY_VMS_DETECT_VIRTUAL_IGNITION_OFF_DURATION = VMS + "DETECT_VIRTUAL_IGNITION_OFF_DURATION";
        String KEY_VMS_DETECT_VIRTUAL_IGNITION_ON_DURATION = VMS + "DETECT_VIRTUAL_IGNITION_ON_DURATION";
        String KEY_VMS_VIRTUAL_IGNITION_MODE = VMS + "VIRTUAL_IGNITION_MODE";

        //VOL
        String KEY_VOL_CALL_VOLUME_LEVELS = VOL + "CALL_VOLUME_LEVELS";
        String KEY_VOL_MULTIMEDIA_VOLUME_LEVELS = VOL + "MULTIMEDIA_VOLUME_LEVELS";
        String KEY_VOL_RING_VOLUME_LEVELS = VOL + "RING_VOLUME_LEVELS";
        String KEY_VOL_TTS_ALERTS_MASK = VOL + "TTS_ALERTS_MASK";
        String KEY_VOL_VOICE_OPTION = VOL + "VOICE_OPTION";

        //WFS
        String KEY_WFS_AP_BAND_MODE = WFS + "AP_BAND_MODE";
        String KEY_WFS_MODE = WFS + "MODE";
        String KEY_WFS_PWD = WFS + "PWD";
        String KEY_WFS_SSID = WFS + "SSID";
        String KEY_WFS_STA_PWD = WFS + "STA_PWD";
        String KEY_WFS_STA_SSID = WFS + "STA_SSID";

        //WLT
        String KEY_WLT_CALL_FILTER = WLT + "CALL_FILTER";
        String KEY_WLT_PHONE_NUMBER_END = WLT + "PHONE_NUMBER_END";
        String KEY_WLT_PHONE_NUMBER_START = WLT + "PHONE_NUMBER_START";
        String KEY_WLT_WHITE_NUMBER_LIST = WLT + "WHITE_NUMBER_LIST";
    }

    /**
     * Each header is "+ACK:GT" followed by a code, such as "+ACK:GTCFG". Every code in Ack also
     * appears in At, and swapping PREFIX_ACK_GT for PREFIX_AT turns Ack.CFG into At.CFG. Not every
     * At header has an Ack counterpart; DMS, for one, has none.
     */
    public interface Ack {
        String ASC = PREFIX_ACK_GT + "ASC";     //ASC sub command
        String BAS = PREFIX_ACK_GT + "BAS";     //BAS sub command
        String BID = PREFIX_ACK_GT + "BID";     //BID sub command
        String BSI = PREFIX_ACK_GT + "BSI";     //BSI sub command
        String CFG = PREFIX_ACK_GT + "CFG";     //CFG sub command
        String CMD = PREFIX_ACK_GT + "CMD";     //Generate general alarm
        String CRA = PREFIX_ACK_GT + "CRA";     //CRA sub command
        String DOG = PREFIX_ACK_GT + "DOG";     //DOG sub command
        String DSS = PREFIX_ACK_GT + "DSS";     //DSS sub command
        String EPS = PREFIX_ACK_GT + "EPS";     //EPS sub command
        String FFC = PREFIX_ACK_GT + "FFC";     //FFC sub command
        String FRI = PREFIX_ACK_GT + "FRI";     //FRI sub command
        String FSO = PREFIX_ACK_GT + "FSO";     //FSO sub command
        String FVR = PREFIX_ACK_GT + "FVR";     //FVR sub command
        String GAM = PREFIX_ACK_GT + "GAM";     //GAM sub command
        String GEO = PREFIX_ACK_GT + "GEO";     //GEO sub command
        String GPJ = PREFIX_ACK_GT + "GPJ";     //GPJ sub command
        String HBM = PREFIX_ACK_GT + "HBM";     //HBM sub command
        String HMC = PREFIX_ACK_GT + "HMC";     //HMC sub command
        String HRM = PREFIX_ACK_GT + "HRM";     //HRM sub command
        String IDL = PREFIX_ACK_GT + "IDL";     //IDL sub command
        String OPB = PREFIX_ACK_GT + "OPB";     //OPB sub command
        String OWH = PREFIX_ACK_GT + "OWH";     //OWH sub command
        String PDS = PREFIX_ACK_GT + "PDS";     //PDS sub command
        String PEO = PREFIX_ACK_GT + "PEO";     //PEO sub command
        String PIN = PREFIX_ACK_GT + "PIN";     //PIN sub command
        String REC = PREFIX_ACK_GT + "REC";     //REC sub command
        String RMD = PREFIX_ACK_GT + "RMD";     //RMD sub command
        String RTO = PREFIX_ACK_GT + "RTO";     //RTO sub command
        String SOS = PREFIX_ACK_GT + "SOS";     //SOS sub command
        String SPD = PREFIX_ACK_GT + "SPD";     //SPD sub command
        String SRI = PREFIX_ACK_GT + "SRI";     //SRI sub command
        String SSR = PREFIX_ACK_GT + "SSR";     //SSR sub command
        String TMA = PREFIX_ACK_GT + "TMA";     //TMA sub command
        String TOW = PREFIX_ACK_GT + "TOW";     //TOW sub command
        String UDF = PREFIX_ACK_GT + "UDF";     //UDF sub command
        String UPC = PREFIX_ACK_GT + "UPC";     //UPC sub command
        String WLT = PREFIX_ACK_GT + "WLT";     //WLT sub command
    }

    /**
     * Each header is "+RESP:GT" followed by a code, such as Resp.DAT "+RESP:GTDAT". Every code
     * here is three characters, so no Resp constant is a prefix of another, and a startsWith test
     * against each can match at most one.
     */
    public interface Resp {
        String DAT = PREFIX_RESP + "DAT";     //Periodic data report
        String GSM = PREFIX_RESP + "GSM";     //Report GSM status data.
        String GIN = PREFIX_RESP + "GIN";     //Geofence In
        String GOT = PREFIX_RESP + "GOT";     //Geofence Out
        String DAR = PREFIX_RESP + "DAR";     //Driver Authorized report
        String ALM = PREFIX_RESP + "ALM";     //Alarm command
        String BDS = PREFIX_RESP + "BDS";     //Report Beacon Key Status.
        String BTI = PREFIX_RESP + "BTI";     //Report battery information.
        String ATI = PREFIX_RESP + "ATI";     //ATI report
        String ALC = PREFIX_RESP + "ALC";     //Gsensor Calibration
        String LSP = PREFIX_RESP + "LSP";     //Last GSP point information
        String FTP = PREFIX_RESP + "FTP";     //FTP Upload report.
        String ALS = PREFIX_RESP + "ALS";
        String STR = PREFIX_RESP + "STR";     //Driving manually trigger speed limit settings
        String TOW = PREFIX_RESP + "TOW";     //TOW report
        String STC = PREFIX_RESP + "STC";     //Configure Start/Stop Condition report.
        String CAN = PREFIX_RESP + "CAN";
        String VDO = PREFIX_RESP + "VDO";
        String STT = PREFIX_RESP + "STT";     //TTS broadcast command
        String HBM = PREFIX_RESP + "HBM";
        String DSA = PREFIX_RESP + "DSA";     //Driving Status Analysis
        String IDF = PREFIX_RESP + "IDF";     //Report the Device Function.
        String BIE = PREFIX_RESP + "BIE";
        String HBE = PREFIX_RESP + "HBE";     //HBE report
        String BTN = PREFIX_RESP + "BTN";
        String IGF = PREFIX_RESP + "IGF";     //Ignition Off Report
        String IGN = PREFIX_RESP + "IGN";     //Ignition On Report
        String CML = PREFIX_RESP + "CML";     //CML Feature
        String CRD = PREFIX_RESP + "CRD";     //CRD Feature
        String GES = PREFIX_RESP + "GES";     //GES Feature
        String EUC = PREFIX_RESP + "EUC";
        String PIC = PREFIX_RESP + "PIC";     //Picture report
        String OSI = PREFIX_RESP + "OSI";     //Real time GPS position report
        String IGL = PREFIX_RESP + "IGL";
        String VGN = PREFIX_RESP + "VGN";
        String VGF = PREFIX_RESP + "VGF";
        String MPN = PREFIX_RESP + "MPN";
        String TMZ = PREFIX_RESP + "TMZ";     //TMZ report
        String BPL = PREFIX_RESP + "BPL";     //Low Battery Alarm
        String PHD = PREFIX_RESP + "PHD";     //PHD feature
        String PGR = PREFIX_RESP + "PGR";     //PGR feature
        String ODP = PREFIX_RESP + "ODP";
        String EUD = PREFIX_RESP + "EUD";
        String BAA = PREFIX_RESP + "BAA";
        String CRA = PREFIX_RESP + "CRA";
        String DIS = PREFIX_RESP + "DIS";     //DIS feature
        String RMD = PREFIX_RESP + "RMD";     //RMD Feature
        String SVR = PREFIX_RESP + "SVR";     //Request Server Information command.
        String ACC = PREFIX_RESP + "ACC";
        String WFS = PREFIX_RESP + "WFS";
        String VER = PREFIX_RESP + "VER";     //Get Version command.
        String PHL = PREFIX_RESP + "PHL";     //Handle the phone related commands.
        String CSN = PREFIX_RESP + "CSN";     //Get Chip Serial Number command.
        String CVN = PREFIX_RESP + "CVN";     //Get Current Version Number command.
        String AIF = PREFIX_RESP + "AIF";     //Report the GPS Data.
        String DMR = PREFIX_RESP + "DMR";     //Transparent Request command.
        String FRI = PREFIX_RESP + "FRI";     //FRI Feature
        String ERI = PREFIX_RESP + "ERI";     //ERI feature
        String DOG = PREFIX_RESP + "DOG";     //DOG feature
        String CIF = PREFIX_RESP + "CIF";     //Request IMEI feedback command.
        String CLT = PREFIX_RESP + "CLT";     //Real time location acquisition
        String GSS = PREFIX_RESP + "GSS";     //GSS feature
        String GPS = PREFIX_RESP + "GPS";     //Request GPS status command
        String AWS = PREFIX_RESP + "AWS";
        String GSV = PREFIX_RESP + "GSV";
        String GIR = PREFIX_RESP + "GIR";
        String ASC = PREFIX_RESP + "ASC";
        String BAT = PREFIX_RESP + "BAT";
        String BCS = PREFIX_RESP + "BCS";
        String BID = PREFIX_RESP + "BID";
        String BTC = PREFIX_RESP + "BTC";
        String CFU = PREFIX_RESP + "CFU";
        String CID = PREFIX_RESP + "CID";
        String CSQ = PREFIX_RESP + "CSQ";
        String DSS = PREFIX_RESP + "DSS";
        String EPS = PREFIX_RESP + "EPS";
        String GPJ = PREFIX_RESP + "GPJ";
        String IDN = PREFIX_RESP + "IDN";
        String INF = PREFIX_RESP + "INF";
        String LBC = PREFIX_RESP + "LBC";
        String MPF = PREFIX_RESP + "MPF";
        String OPB = PREFIX_RESP + "OPB";
        String OSP = PREFIX_RESP + "OSP";
        String PDP = PREFIX_RESP + "PDP";
        String PFA = PREFIX_RESP + "PFA";
        String PNA = PREFIX_RESP + "PNA";
        String PSG = PREFIX_RESP + "PSG";
        String RFQ = PREFIX_RESP + "RFQ";
        String RTL = PREFIX_RESP + "RTL";
        String SCS = PREFIX_RESP + "SCS";
        String SOD = PREFIX_RESP + "SOD";
        String SOS = PREFIX_RESP + "SOS";
        String SPD = PREFIX_RESP + "SPD";
        String STP = PREFIX_RESP + "STP";
        String UPC = PREFIX_RESP + "UPC";
        String UPD = PREFIX_RESP + "UPD";
    }

    /**
     * Built on PREFIX_SACK_GT, so a complete message starting with this header satisfies both
     * isSACK and isSAckGT.
     */
    public interface SAck {
        /**
         * Its value is "+SACK:GTHBD". This is distinct from PREFIX_HEX_HBD "+HBD" and
         * PRO_PREFIX_SHBD "+SHBD", since neither begins with "+SACK".
         */
        String HBD = PREFIX_SACK_GT + "HBD";
    }
}

/*
 * Holds the string vocabulary of a line-based AT-style command protocol. The top-level constants
 * give bare command mnemonics, reply lines, separator symbols and prefixes. The At interface joins
 * a prefix to each mnemonic to give the full command string, and AtPro does the same for the "AT@"
 * form. Everything is a compile-time String constant, so the concatenations are folded into
 * literals when the code is compiled.
 */
package com.ralravex.dashcam.device.communication.serialport;

public class ManageToolProtocolConstants {

    //命令模式操作关键字
    public static final String CMD_OK = "OK\r\n";
    /**
     * Both reply constants already end in CR LF, so they match or form a whole reply line without
     * appending CR_LR_MASK.
     */
    public static final String CMD_ERROR = "ERROR\r\n";
    public static final String CMD_STATUS = "STATUS";
    public static final String CMD_PROTOCOL = "PROTOCOL";
    public static final String CMD_QFCT = "QFCT";
    public static final String CMD_SIMCODE = "SIMCODE";
    public static final String CMD_NMEALOG = "NMEALOG";
    public static final String CMD_QLCANINFO = "QLCANINFO";
    public static final String CMD_QLCANRSP = "QLCANRSP";
    public static final String CMD_LICENSE = "LICENSE";
    public static final String CMD_LICENSE_URL = "LICENSEURL";
    public static final String CMD_QLPWD = "QLPWD";
    public static final String CMD_UARTLOG = "UARTLOG";
    public static final String CMD_MCUCMD = "MCUCMD";
    /**
     * Unlike the other mnemonics this one is lower case, and At.LOG repeats it with no prefix at
     * all.
     */
    public static final String CMD_LOG = "log";
    public static final String CMD_DSS = "DSS";
    public static final String CMD_DSSREPORT = "DSSREPORT";
    public static final String CMD_ESLP = "ESLP";

    // cmd
    public static final String CMD_ASC = "ASC";
    /**
     * Bare mnemonics with no prefix; the matching full command strings are built in the At
     * interface below.
     */
    public static final String CMD_ADB = "ADB";
    public static final String CMD_BMK = "BMK";
    public static final String CMD_BSI = "BSI";
    public static final String CMD_CMD = "CMD";
    public static final String CMD_CFG = "CFG";
    public static final String CMD_CGSN = "CGSN";
    public static final String CMD_CIMI = "CIMI";
    public static final String CMD_CSQ = "CSQ";
    public static final String CMD_CSUB = "CSUB";
    public static final String CMD_CRA = "CRA";
    public static final String CMD_CCID = "CCID";
    public static final String CMD_CPIN = "CPIN";
    public static final String CMD_CPWD = "CPWD";
    public static final String CMD_CLCK = "CLCK";
    public static final String CMD_BUF = "BUF";
    public static final String CMD_DMS = "DMS";
    public static final String CMD_DOG = "DOG";
    public static final String CMD_SOS = "SOS";
    public static final String CMD_OWH = "OWH";
    public static final String CMD_EPS = "EPS";
    public static final String CMD_DAT = "DAT";
    public static final String CMD_FFC = "FFC";
    public static final String CMD_FRI = "FRI";
    public static final String CMD_FVR = "FVR";
    public static final String CMD_GAM = "GAM";
    public static final String CMD_GEO = "GEO";
    public static final String CMD_GIN = "GIN";
    public static final String CMD_GOT = "GOT";
    public static final String CMD_GPJ = "GPJ";
    public static final String CMD_HBD = "HBD";
    public static final String CMD_HRM = "HRM";
    public static final String CMD_HBM = "HBM";
    public static final String CMD_HMC = "HMC";
    public static final String CMD_IDL = "IDL";
    public static final String CMD_IDVER = "IDVER";
    public static final String CMD_NFC = "NFC";
    public static final String CMD_PEO = "PEO";
    public static final String CMD_PDS = "PDS";
    public static final String CMD_PIN = "PIN";
    /**
     * Used only by AtPro, where it takes the "AT@" prefix instead of "AT+".
     */
    public static final String PRO_CMD_PROBE = "PROBE";
    public static final String CMD_QPI = "QPI";
    /**
     * The query mark is part of the mnemonic itself, so At.QPROTVER comes out as "AT+QPROTVER?"
     * with no QUESTION_MASK added.
     */
    public static final String CMD_QPROTVER = "QPROTVER?";
    public static final String CMD_QSS = "QSS";
    public static final String CMD_REC = "REC";
    public static final String CMD_RFS = "RFS";
    public static final String CMD_RTO = "RTO";
    public static final String CMD_RMD = "RMD";
    public static final String CMD_SPD = "SPD";
    public static final String CMD_SRI = "SRI";
    public static final String CMD_SSR = "SSR";
    public static final String CMD_TMA = "TMA";
    public static final String CMD_TOW = "TOW";
    public static final String CMD_UDF = "UDF";
    public static final String CMD_UPC = "UPC";
    public static final String CMD_UPD = "UPD";
    public static final String CMD_FTP = "FTP";
    public static final String CMD_WLT = "WLT";
    public static final String CMD_WFS = "WFS";

    /** 符号 */
    public static final String QUESTION_MASK = "?"; //问号
    /**
     * Separates a command from its parameters, as in "AT+GTFRI=" followed by fields joined with
     * PARAMS_SEPARATOR.
     */
    public static final String EQUAL_MASK = "="; //等号
    public static final String COLON_MASK = ":"; //冒号
    public static final String DOLLAR_MASK = "$"; //美元符号

    /**
     * Joins the parameter fields that follow EQUAL_MASK.
     */
    public static final String PARAMS_SEPARATOR = ","; //参数分隔符

    /**
     * Line terminator; SerialPortMessageService writes it after each reply that an
     * OriginalDataListener returns.
     */
    public static final String CR_LR_MASK = "\r\n"; //回车换行

    /** 前缀 */
    public static final String PREFIX_NORMAL = ""; //普通前缀
    /**
     * Base prefix that every At entry except LOG starts with.
     */
    public static final String PREFIX_AT = "AT+"; //AT+前缀
    public static final String PREFIX_GT = "+GT"; //+GT前缀
    /**
     * Gives the same text as PREFIX_AT followed by "GT", so PREFIX_AT_GT + CMD_FRI and At.FRI both
     * equal "AT+GTFRI", even though At spells the "GT" out in each literal.
     */
    public static final String PREFIX_AT_GT = "AT+GT"; //AT+GT前缀
    /**
     * Prefix used by AtPro, so AtPro.PROBE is "AT@PROBE".
     */
    public static final String PREFIX_AT_PRO = "AT@"; //AT@


    /**
     * Interface fields are implicitly public static final, so these are constants. Most entries
     * put "GT" between "AT+" and the mnemonic, and the rest use "AT+" directly; check each line
     * rather than assuming one pattern.
     */
    public interface At {
        /**
         * Has no matching bare CMD_ constant above.
         */
        String APN = PREFIX_AT + "APN";
        String CGSN = PREFIX_AT + "CGSN";
        /**
         * Example of the "GT" pattern: "AT+" + "GTCMD" gives "AT+GTCMD", while CMD_CMD is just
         * "CMD".
         */
        String CMD = PREFIX_AT + "GTCMD";
        String CFG = PREFIX_AT + "GTCFG";
        String CIMI = PREFIX_AT + "CIMI";
        String CSQ = PREFIX_AT + "CSQ";
        String CRA = PREFIX_AT + "GTCRA";
        String CCID = PREFIX_AT + "CCID";
        String CPIN = PREFIX_AT + "CPIN";
        String CPWD = PREFIX_AT + "CPWD";
        String CLCK = PREFIX_AT + "CLCK";
        /**
         * No "GT" here, so this is "AT+BUF".
         */
        String BUF = PREFIX_AT + "BUF";
        String DMS = PREFIX_AT + "GTDMS";
        String DOG = PREFIX_AT + "GTDOG";
        String SOS = PREFIX_AT + "GTSOS";
        String OWH = PREFIX_AT + "GTOWH";
        String EPS = PREFIX_AT + "GTEPS";
        String DAT = PREFIX_AT + "GTDAT";
        String FFC = PREFIX_AT + "GTFFC";
        String FRI = PREFIX_AT + "GTFRI";
        String FVR = PREFIX_AT + "GTFVR";
        String GAM = PREFIX_AT + "GTGAM";
        String GEO = PREFIX_AT + "GTGEO";
        String GPJ = PREFIX_AT + "GTGPJ";
        String HRM = PREFIX_AT + "GTHRM";
        String HMC = PREFIX_AT + "GTHMC";
        String HBM = PREFIX_AT + "GTHBM";
        String IDL = PREFIX_AT + "GTIDL";
        /**
         * Direct "AT+" form: "AT+IDVER".
         */
        String IDVER = PREFIX_AT + "IDVER";
        String NFC = PREFIX_AT + "NFC";
        String PEO = PREFIX_AT + "GTPEO";
        String PDS = PREFIX_AT + "GTPDS";
        String PIN = PREFIX_AT + "GTPIN";
        String QSS = PREFIX_AT + "GTQSS";
        String REC = PREFIX_AT + "GTREC";
        String RFS = PREFIX_AT + "GTRFS";
        String RTO = PREFIX_AT + "GTRTO";
        String RMD = PREFIX_AT + "GTRMD";
        String SPD = PREFIX_AT + "GTSPD";
        String SRI = PREFIX_AT + "GTSRI";
        String SSR = PREFIX_AT + "GTSSR";
        String TMA = PREFIX_AT + "GTTMA";
        String TOW = PREFIX_AT + "GTTOW";
        String UDF = PREFIX_AT + "GTUDF";
        String UPC = PREFIX_AT + "GTUPC";
        String UPD = PREFIX_AT + "GTUPD";
        /**
         * Direct "AT+" form: "AT+FTP", unlike most neighbours, which carry "GT".
         */
        String FTP = PREFIX_AT + "FTP";
        String WLT = PREFIX_AT + "GTWLT";
        String WFS = PREFIX_AT + "GTWFS";
        String BMK = PREFIX_AT + "GTBMK";
        String BSI = PREFIX_AT + "GTBSI";
        String DSS = PREFIX_AT + "DSS";
        String DSSREPORT = PREFIX_AT + "DSSREPORT";
        String QPI = PREFIX_AT + "QPI";
        String QFCT = PREFIX_AT + "QFCT";
        String SIMCODE = PREFIX_AT + "SIMCODE";
        String NMEALOG = PREFIX_AT + "NMEALOG";
        String QLCANINFO = PREFIX_AT + "QLCANINFO";
        String QLCANRSP = PREFIX_AT + "QLCANRSP";
        String PROTOCOL = PREFIX_AT + "PROTOCOL";
        String STATUS = PREFIX_AT + "STATUS";
        String CSUB = PREFIX_AT + "CSUB";
        String UARTLOG = PREFIX_AT + "UARTLOG";
        /**
         * Carries no prefix and equals CMD_LOG.
         */
        String LOG = "log";
        String LICENSE = PREFIX_AT + "LICENSE";
        String LICENSE_URL = PREFIX_AT + "LICENSEURL";
        String ADB = PREFIX_AT + "ADB";
        String ESLP = PREFIX_AT + "ESLP";
        String ASC = PREFIX_AT + "GTASC";
        String QLPWD = PREFIX_AT + "QLPWD";
        String MCUCMD = PREFIX_AT + "MCUCMD";
        /**
         * Already contains the query mark, so the full string is "AT+QPROTVER?".
         */
        String QPROTVER = PREFIX_AT + "QPROTVER?";
    }

    /**
     * Commands in the "AT@" form; only PROBE is defined.
     */
    public interface AtPro {
        String PROBE = PREFIX_AT_PRO + "PROBE";
    }

}

/*
 * Holds the string constants of the AT-style test protocol: reply frames, delimiters, the two
 * recognized command prefixes and the full command strings used as lookup keys. Most CMD_ values
 * are AT+QF followed by a three-letter code. The exceptions are CMD_QFCT, which is AT+QF followed
 * by CT, and CMD_LOG, which is built on AT+UART.
 */
package com.ralravex.dashcam.device.executetask.fct;

public class FctProtocolConstants {
    /**
     * Replies end with the same CR LF terminator that incoming commands are expected to carry and
     * that the dispatcher cuts off.
     */
    public static final String CMD_OK = "OK\r\n";
    public static final String CMD_ERROR = "ERROR\r\n";
    public static final String QUESTION_MASK = "?";
    /**
     * Separates command from parameters. Both parsers split at its first occurrence, so a
     * parameter may itself contain an equals sign.
     */
    public static final String EQUAL_MASK = "=";
    public static final String COLON_MASK = ":";
    public static final String CR_LR_MASK = "\r\n";
    public static final String DOLLAR_MASK = "$";
    /**
     * The dispatcher cuts off exactly this many characters to get the command code, so changing it
     * changes every parsed code.
     */
    public static final String PREFIX_AT_QF = "AT+QF";
    public static final String PREFIX_AT_UART = "AT+UART";
    /**
     * Parameters are split on this with String.split, which reads it as a regular expression. A
     * comma has no special meaning there.
     */
    public static final String PARAMS_SEPARATOR = ",";

    public static final String CMD_MEI = "AT+QFMEI";
    public static final String CMD_RTC = "AT+QFRTC";
    public static final String CMD_RRT = "AT+QFRRT";
    public static final String CMD_RSF = "AT+QFRSF";
    public static final String CMD_VER = "AT+QFVER";


    /**
     * Bare codes with no prefix; FctMessageFactory joins them with PREFIX_AT_QF to rebuild CMD_BRM
     * and CMD_FIM.
     */
    public static final String BRM = "BRM";
    public static final String FIM = "FIM";

    /**
     * STR and STO are served by one handler class and one shared instance.
     */
    public static final String CMD_STR = "AT+QFSTR";
    public static final String CMD_STO = "AT+QFSTO";


    public static final String CMD_WOP = "AT+QFWOP";
    public static final String CMD_WST = "AT+QFWST";
    public static final String CMD_TSE = "AT+QFTSE";
    public static final String CMD_CCO = "AT+QFCCO";
    public static final String CMD_RSS = "AT+QFRSS";
    public static final String CMD_FIM = "AT+QFFIM";
    public static final String CMD_TCP = "AT+QFTCP";
    
    public static final String CMD_WAP = "AT+QFWAP";
    
    public static final String CMD_BOP = "AT+QFBOP";
    public static final String CMD_BIS = "AT+QFBIS";
    public static final String CMD_BST = "AT+QFBST";
    public static final String CMD_BRS = "AT+QFBRS";
    public static final String CMD_BRM = "AT+QFBRM";
    
    public static final String CMD_GTN = "AT+QFGTN";
    public static final String CMD_SOF = "AT+QFSOF";
    
    public static final String CMD_GOP = "AT+QFGOP";
    public static final String CMD_GST = "AT+QFGST";
    public static final String CMD_GTR = "AT+QFGTR";
    public static final String CMD_GOF = "AT+QFGOF";
    public static final String CMD_GCS = "AT+QFGCS";
    public static final String CMD_GWS = "AT+QFGWS";
    public static final String CMD_GHS = "AT+QFGHS";

    public static final String CMD_TFT = "AT+QFTFT";
    public static final String CMD_SFE = "AT+QFSFE";
    public static final String CMD_SFB = "AT+QFSFB";

    public static final String CMD_GTO = "AT+QFGTO";
    public static final String CMD_GTF = "AT+QFGTF";
    public static final String CMD_SIG = "AT+QFSIG";
    public static final String CMD_CAL = "AT+QFCAL";
    public static final String CMD_ECL = "AT+QFECL";
    public static final String CMD_ACL = "AT+QFACL";
    public static final String CMD_COP = "AT+QFCOP";
    public static final String CMD_REG = "AT+QFREG";
    public static final String CMD_ICC = "AT+QFICC";
    public static final String CMD_CFU = "AT+QFCFU";
    public static final String CMD_GSM = "AT+QFGSM";
    public static final String CMD_PIN = "AT+QFPIN";
    public static final String CMD_HBD = "AT+QFHBD";
    
    public static final String CMD_VDO = "AT+QFVDO";
    public static final String CMD_CST = "AT+QFCST";
    public static final String CMD_MOT = "AT+QFMOT";
    public static final String CMD_CLO = "AT+QFCLO";


    public static final String CMD_LON = "AT+QFLON";
    public static final String CMD_SPP = "AT+QFSPP";
    public static final String CMD_SPF = "AT+QFSPF";
    public static final String CMD_SPN = "AT+QFSPN";
    public static final String CMD_MIC = "AT+QFMIC";

    public static final String CMD_GIO = "AT+QFGIO";
    public static final String CMD_SIO = "AT+QFSIO";
    public static final String CMD_TEM = "AT+QFTEM";
    public static final String CMD_SER = "AT+QFSER";

    public static final String CMD_LOG = "AT+UARTLOG";
    /**
     * Also begins with PREFIX_AT_QF, so the dispatcher parses it as prefix AT+QF with code CT.
     */
    public static final String CMD_QFCT = "AT+QFCT";



    /**
     * Plain attention command with no prefix. The dispatcher matches it only when it is the whole
     * line, ignoring case.
     */
    public static final String AT = "AT";
}

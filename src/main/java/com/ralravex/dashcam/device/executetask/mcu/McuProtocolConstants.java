/*
 * Holds the text and byte constants of the line protocol exchanged with the MCU. These cover
 * command names, the AT+ and +ACK: prefixes, the separators that split a line, reply templates and
 * the framing bytes.
 */
package com.ralravex.dashcam.device.executetask.mcu;

public class McuProtocolConstants {

    public static final String FROM = "MCU";

    /**
     * CMD_ERROR_CODE代表CMD异常
     */
    public static final String CMD_ERROR_CODE = "ERROR,%s";
    public static final String CMD_ERROR = "ERROR\r\n";
    public static final String CMD_OK = "OK\r\n";

    /**
     * \r\n
     */
    public static final String CR_LR_MASK = "\r\n";
    /**
     * Ends the command name in AT+ lines, so AT+IGN=1 yields IGN. Without it the whole remainder
     * becomes the command.
     */
    public static final String EQUAL_MASK = "=";
    public static final String COLON_MASK = ":";
    public static final String PLUS_MASK = "+";
    public static final String DOLLAR_MASK = "$";
    public static final String QUESTION_MASK = "?";
    /**
     * Checked before PREFIX_ACK. A line without either prefix is accepted only when it equals
     * CMD_AT exactly, ignoring case.
     */
    public static final String PREFIX_AT = "AT+";
    public static final String PREFIX_ACK = "+ACK:";
    public static final int MIN_POWER_VOLTAGE = 0;
    public static final int MAX_POWER_VOLTAGE = 36000;

    /**
     * Ends the command name in +ACK: lines, so +ACK:STP,0 yields STP.
     */
    public static final String PARAMS_SEPARATOR = ",";


    /**
     * Frame start and end bytes, which the dispatcher expects to be removed before decode sees the
     * text.
     */
    public static final byte[] ENQ_STX = {0x05, 0x02};
    public static final byte[] ETX_ETB = {0x03, 0x17};

    public static final String OK = "OK";


    public static final String CMD_AT = "AT";
    public static final String CMD_PWR = "PWR";


    public static final String CMD_IOC = "IOC";


    public static final String CMD_FDA = "FDA";
    public static final String CMD_CFG = "CFG";

    public static final String CMD_RDY = "RDY";

    public static final String CMD_HBD = "HBD";
    public static final String CMD_IGN = "IGN";

    public static final String CMD_ABT = "ABT";

    public static final String CMD_RST = "RST";

    public static final String CMD_SLP = "SLP";

    public static final String CMD_STP = "STP";

    public static final String CMD_POF = "POF";

    public static final String CMD_OFF = "OFF";

    public static final String CMD_INF = "INF";

    public static final String CMD_UPS = "UPS";

    public static final String CMD_UPR = "UPR";

    public static final String CMD_UPF = "UPF";

    public static final String CMD_LED = "LED";

    public static final String CMD_OUT = "OUT";

    public static final String CMD_VGN = "VGN";

    public static final String CMD_CLS = "CLS";

    public static final String CMD_IGC = "IGC";

    /**
     * Each value is PREFIX_ACK followed by the matching command name, written out as a literal.
     * Changing PREFIX_ACK or a command constant means updating these too. getAckMessage strips
     * PREFIX_ACK back off before the lookup.
     */
    public static class Ack {

        public static final String SLP = "+ACK:SLP"; // ACK for AT+SLP
        public static final String IOC = "+ACK:IOC"; // ACK for AT+IOC
        public static final String CFG = "+ACK:CFG"; // ACK for AT+CFG
        public static final String STP = "+ACK:STP"; // ACK for AT+STP
        public static final String INF = "+ACK:INF"; // ACK for AT+INF
        public static final String OFF = "+ACK:OFF"; // ACK for AT+OFF
        public static final String UPS = "+ACK:UPS"; // ACK for AT+UPS
        public static final String UPR = "+ACK:UPR"; // ACK for AT+UPR
        public static final String UPF = "+ACK:UPF"; // ACK for AT+UPF
        public static final String FDA = "+ACK:FDA"; // ACK for AT+FDA
        public static final String RDY = "+ACK:RDY"; // ACK for AT+RDY
        public static final String RST = "+ACK:RST"; // ACK for AT+RST
        public static final String OUT = "+ACK:OUT"; // ACK for AT+OUT
        public static final String VGN = "+ACK:VGN"; // ACK for AT+VGN
        public static final String CLS = "+ACK:CLS"; // ACK for AT+CLS
        public static final String IGC = "+ACK:IGC"; // ACK for AT+IGC
    }

}

/*
 * Holds the intent action, extra keys and integer codes of a network query exchange, including the
 * output codes that NetTofReceiver reads and turns into listener callbacks.
 */
package com.ralravex.dashcam.device.systemapi;

public interface NetTofConstants {

    String ACTION_INPUT = "android.ralravex.intent.action.ACTION_INPUT";

    int INPUT_START = 0;
    int INPUT_AUTO = 10;
    int INPUT_MANUAL = 11;
    int INPUT_SEARCH = 12;
    int INPUT_FINISH = 13;

    /* The extra receiver part */
    String EXTRA_RECEIVER_ACTION = "android.ralravex.intent.extra.NETWORK_QUERY_RECEIVER_ACTION";
    String EXTRA_RECEIVER_PACKAGE_NAME = "android.ralravex.intent.extra.NETWORK_QUERY_PACKAGE_NAME";
    String EXTRA_RECEIVER_CLASS = "android.ralravex.intent.extra.NETWORK_QUERY_RECEIVER_CLASS";

    /**
     * NetTofReceiver reads EXTRA_OUTPUT with -1 as the absent value, so -1 must not serve as an
     * output code.
     */
    String EXTRA_INPUT = "android.ralravex.intent.extra.NETWORK_QUERY_INPUT";
    String EXTRA_OUTPUT = "android.ralravex.intent.extra.NETWORK_QUERY_OUTPUT";

    /**
     * EXTRA_RESULT holds the OperatorInfo list sent with OUTPUT_SEARCH_RESULT. EXTRA_OPERATOR_INFO
     * holds the single OperatorInfo that NetTofNotify writes into an intent.
     */
    String EXTRA_RESULT = "android.ralravex.intent.extra.NETWORK_QUERY_RESULT";
    String EXTRA_OPERATOR_INFO = "android.ralravex.intent.extra.NETWORK_OPERATOR_INFO";

    /* general outputs */
    int OUTPUT_START_COMPLETED = 59;
    int OUTPUT_START_SEARCH = 100;
    int OUTPUT_STOP_SEARCH = 101;
    int OUTPUT_SEARCH_RESULT = 102;
    int OUTPUT_SEARCH_ERROR = 103;
    /**
     * NetTofReceiver turns OUTPUT_START_COMPLETED into onStarted and OUTPUT_FINISH into
     * onCompleted. Every code, these included, also reaches onOutput.
     */
    int OUTPUT_FINISH = 99;

    /* auto registration outputs */
    int OUTPUT_AUTO_REGISTRATION_DONE = 105;
    int OUTPUT_AUTO_ALREADY = 106;
    int OUTPUT_AUTO_NOT_ALLOWED = 107;
    int OUTPUT_AUTO_CONNECT_LATER = 108;

    /* manual registration outputs */
    int OUTPUT_MANUAL_REGISTRATION_DONE = 150;
    int OUTPUT_MANUAL_ALREADY = 151;
    int OUTPUT_MANUAL_NOT_ALLOWED = 152;
    int OUTPUT_MANUAL_CONNECT_LATER = 153;
}

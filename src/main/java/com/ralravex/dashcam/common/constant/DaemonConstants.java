/*
 * Intent extra keys and one operator code. The private prefix is joined when the class
 * initializes, and only the operator-type key carries it.
 */
package com.ralravex.dashcam.common.constant;

public class DaemonConstants {

    private static final String EXTRA_RALRAVEX = "ralravex.intent.extra.";

    /**
     * Resolves to "ralravex.intent.extra.operator_type".
     */
    public static final String EXTRA_OPERATOR_TYPE$INT = EXTRA_RALRAVEX + "operator_type";
    /**
     * Plain key without the ralravex prefix.
     */
    public static final String EXTRA_PROCESS_NAMES$STRING_ARRAY_LIST = "processNames";

    public static final int OPERATOR_TYPE_PRINT_CPU_AND_ALL_MEM = 1000;
}

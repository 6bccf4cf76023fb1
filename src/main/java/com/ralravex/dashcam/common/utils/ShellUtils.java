package com.ralravex.dashcam.common.utils;

/**
 * Shell commands; hands on to utilcodex.
 */
public final class ShellUtils {

    private ShellUtils() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    public static CommandResult execCmd(final String command, final boolean isRooted) {
        return new CommandResult(com.blankj.utilcode.util.ShellUtils.execCmd(command, isRooted));
    }

    /**
     * result is the exit value; successMsg and errorMsg are the command's stdout and stderr.
     */
    public static class CommandResult extends com.blankj.utilcode.util.ShellUtils.CommandResult {
        CommandResult(com.blankj.utilcode.util.ShellUtils.CommandResult result) {
            super(result.result, result.successMsg, result.errorMsg);
        }
    }
}

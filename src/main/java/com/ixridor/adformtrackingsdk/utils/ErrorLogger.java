/*
 * Formats log text as "Error using <method>:<text>" and forwards it to Utils at error, warning or
 * debug level, taking the method name from the current stack trace. Each call also stores that
 * name and text in fields that the getters expose, so they reflect only the most recent call on
 * this instance.
 */
package com.ixridor.adformtrackingsdk.utils;

public class ErrorLogger {
    private String lastCommand;
    private String lastMessage;

    private String buildMessage(final String message) {

        // First stack frame outside the VM, Thread and this logger is the calling command
        for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
            if (!(frame.getClassName().contains("VMStack")
                    || frame.getClassName().contains("Thread")
                    || frame.getClassName().contains("ErrorLogger"))) {
                // If no frame qualifies, lastCommand keeps its previous value, which is null
                // before any call.
                lastCommand = frame.getMethodName();
                break;
            }
        }

        lastMessage = message;

        return "Error using " + lastCommand + ":" + lastMessage;
    }

    public void e(String errorText) {
        Utils.e(buildMessage(errorText));
    }

    public void w(String warningText) {
        Utils.w(buildMessage(warningText));
    }

    public void d(String debugText) {
        Utils.d(buildMessage(debugText));
    }

    public String getLastCommand() {
        return lastCommand;
    }

    public String getLastMessage() {
        return lastMessage;
    }
}

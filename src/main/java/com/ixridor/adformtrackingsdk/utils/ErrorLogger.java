package com.ixridor.adformtrackingsdk.utils;

public class ErrorLogger {
    private String lastCommand;
    private String lastMessage;

    private String printMessage(final String message) {

        // First stack frame outside the VM, Thread and this logger is the calling command
        for (StackTraceElement s : Thread.currentThread().getStackTrace()) {
            // Frames are matched by substring, so any caller class whose name contains "Thread" or
            // "ErrorLogger" is skipped too.
            if (!(s.getClassName().contains("VMStack")
                    || s.getClassName().contains("Thread")
                    || s.getClassName().contains("ErrorLogger"))) {
                // If every frame is skipped, the command from the previous call is kept and
                // reported again.
                lastCommand = s.getMethodName();
                break;
            }
        }

        lastMessage = message;

        // Example: "bad id" logged from track() gives "Error using track:bad id".
        return "Error using " + lastCommand + ":" + lastMessage;
    }

    public void e(String errorText) {
        Utils.e(printMessage(errorText));
    }

    public void w(String warningText) {
        Utils.w(printMessage(warningText));
    }

    public void d(String debugText) {
        Utils.d(printMessage(debugText));
    }

    public String getLastCommand() {
        return lastCommand;
    }

    public String getLastMessage() {
        return lastMessage;
    }
}

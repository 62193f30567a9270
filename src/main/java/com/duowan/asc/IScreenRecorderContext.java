/*
 * Recording actions a controller delegates to; tests substitute their own to capture exit codes.
 */
package com.duowan.asc;

public interface IScreenRecorderContext {
    int start(int format, String filename);

    int stop();

    void exit(int code);
}

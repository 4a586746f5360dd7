/*
 * Declares three callbacks: one for completion, one for failure, and one that receives a start and
 * end position.
 */
package com.getcapacitor.community.tts;

public interface SpeakResultCallback {
    void onDone();
    void onError();
    void onRangeStart(int start, int end);
}

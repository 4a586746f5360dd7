package com.getcapacitor.community.tts;

public interface a_2 {
    void a();
    void b();
    /**
     * The interface puts no ordering or range rule on start and end.
     */
    void c(int start, int end);
}

/*
 * Tracks one question at a time through listening, asking, answered and error phases. A typed
 * question in flight blocks new starts and submissions, but a voice question may be replaced.
 * Callers go startListening, endListening, askByVoice, or call ask directly, and markAnswered or
 * markError close an ask.
 */
package com.jalsafen.mobile;

/** Coordinates typed and voice-initiated questions without cancelling an answer. */
final class ConversationState {
    enum ConversationPhase {
        IDLE,
        LISTENING,
        ASKING,
        ANSWERED,
        ERROR
    }

    private ConversationPhase phase = ConversationPhase.IDLE;
    /**
     * Whether the latest submitted question came by voice; it stays set after the ask ends and is
     * only read while ASKING.
     */
    private boolean fromVoice;

    boolean canStart() {
        // Example: a typed ask in progress returns false here and a voice ask returns true, while
        // LISTENING blocks a second listen.
        if (phase == ConversationPhase.ASKING) return fromVoice;
        return phase != ConversationPhase.LISTENING;
    }

    boolean startListening() {
        if (!canStart()) return false;
        phase = ConversationPhase.LISTENING;
        return true;
    }

    void endListening(boolean recognized) {
        // A recognized result leaves LISTENING in place, so the following askByVoice moves
        // straight to ASKING.
        if (phase == ConversationPhase.LISTENING && !recognized) phase = ConversationPhase.IDLE;
    }

    boolean ask(String question) {
        return submit(question, false);
    }

    boolean askByVoice(String question) {
        return submit(question, true);
    }

    private boolean submit(String question, boolean voice) {
        if (question == null || question.trim().isEmpty()) return false;
        if (phase == ConversationPhase.ASKING && !fromVoice) return false;
        phase = ConversationPhase.ASKING;
        fromVoice = voice;
        return true;
    }

    void markError() {
        if (phase == ConversationPhase.ASKING) phase = ConversationPhase.ERROR;
    }

    void markAnswered() {
        if (phase == ConversationPhase.ASKING) phase = ConversationPhase.ANSWERED;
    }

    String getStatusText() {
        switch (phase) {
            case LISTENING:
                return "Listening\u2026";
            case ASKING:
                return "Preparing an answer\u2026";
            case ERROR:
                return "The memorial could not answer. Please retry, or use the memorial page.";
            case IDLE:
            case ANSWERED:
            default:
                return "Ask about their life";
        }
    }

    ConversationPhase getPhase() {
        return phase;
    }
}

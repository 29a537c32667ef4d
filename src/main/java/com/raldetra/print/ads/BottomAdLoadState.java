/*
 * Guards a bottom-banner load across attempts 0 and 1: the first failure of attempt 0 asks for a
 * retry as attempt 1, and a finished state or stale attempt number turns later calls into no-ops.
 */
package com.raldetra.print.ads;

/** Tracks one bottom-banner load request, allowing a single retry. */
final class BottomAdLoadState {
    enum FailureAction { RETRY, FINISH, IGNORE }

    private int currentAttempt;
    private boolean finished;

    synchronized boolean isActive(int attempt) {
        return !finished && attempt == currentAttempt;
    }

    synchronized boolean finish(int attempt) {
        if (!isActive(attempt)) return false;
        finished = true;
        return true;
    }

    synchronized FailureAction fail(int attempt) {
        if (!isActive(attempt)) return FailureAction.IGNORE;
        if (currentAttempt == 0) {
            currentAttempt = 1;
            return FailureAction.RETRY;
        }
        finished = true;
        return FailureAction.FINISH;
    }
}

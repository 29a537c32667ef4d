/*
 * Tracks one splash ad attempt as a state machine running from WAITING through RETURNED, SHOWING
 * and PRESENTED, with each successful terminal claim moving it to FINISHED. A claim method returns
 * true only when its event is valid in the current state, so the timeout, load failure, present
 * failure and close can race without more than one of them ending the attempt. Every method
 * synchronizes on the instance because the SDK callbacks and the main-thread timeout may run on
 * different threads.
 */
package com.raldetra.print.ads;

final class SplashLoadState {
    private enum State {
        WAITING,
        RETURNED,
        SHOWING,
        PRESENTED,
        FINISHED
    }

    private State state = State.WAITING;

    synchronized void markReturned() {
        // Does nothing outside WAITING, so it never moves a shown or finished attempt backwards.
        if (state == State.WAITING) {
            state = State.RETURNED;
        }
    }

    synchronized boolean claimShow() {
        if (state != State.RETURNED) {
            return false;
        }
        state = State.SHOWING;
        return true;
    }

    synchronized void markPresented() {
        if (state == State.WAITING || state == State.RETURNED || state == State.SHOWING) {
            state = State.PRESENTED;
        }
    }

    /**
     * The timeout follows the load-failure rule: it wins only while nothing has come back.
     */
    synchronized boolean claimTimeout() {
        return claimLoadFailure();
    }

    synchronized boolean claimLoadFailure() {
        if (state != State.WAITING) {
            return false;
        }
        state = State.FINISHED;
        return true;
    }

    synchronized boolean claimPresentFailure() {
        // Allowed until the ad is presented; after PRESENTED only a close can end the attempt.
        if (state != State.WAITING && state != State.RETURNED && state != State.SHOWING) {
            return false;
        }
        state = State.FINISHED;
        return true;
    }

    synchronized boolean claimClosed() {
        if (state != State.SHOWING && state != State.PRESENTED) {
            return false;
        }
        state = State.FINISHED;
        return true;
    }
}

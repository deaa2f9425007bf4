package br.com.talrezo.gpos720.emv;

/**
 * The app's step and the kernel's step of the running transaction: the app thread (LEMV, HCLESS)
 * and the kernel's callback thread (EMVTransaction) each set their own step and wait for the
 * other's.
 */
final class EmvStateMachine {

    private static final EmvStateMachine instance = new EmvStateMachine();

    /** The kernel step that entering EMV_STATE_KNL_OBTAIN_DATA interrupted. */
    EmvState resumeState;

    // null: no step reached yet
    private EmvState appState;
    private EmvState kernelState;
    // Changed by reset, so that every waiter gives up
    private int generation;

    private EmvStateMachine() {
    }

    static EmvStateMachine getInstance() {
        return instance;
    }

    /**
     * Abort: back to the start, waking every waiter.
     */
    static void reset() {
        synchronized (instance) {
            instance.appState = null;
            instance.kernelState = null;
            instance.resumeState = null;
            instance.generation++;
            instance.notifyAll();
        }
    }

    private static boolean isAppStep(EmvState state) {
        return state.compareTo(EmvState.EMV_STATE_APP_COMPLETE) <= 0;
    }

    private EmvState current(EmvState state) {
        return isAppStep(state) ? appState : kernelState;
    }

    /**
     * Sets the app's or the kernel's step. The app's first step starts a new transaction, so the
     * kernel's step goes back to none.
     */
    synchronized void setState(EmvState state) {
        if (isAppStep(state)) {
            appState = state;
            if (state == EmvState.EMV_STATE_APP_INITIAL) {
                kernelState = null;
            }
        } else {
            if (state == EmvState.EMV_STATE_KNL_OBTAIN_DATA) {
                resumeState = kernelState;
            }
            kernelState = state;
        }
        notifyAll();
    }

    /** The step was reached: it, or a later step of its side, is the current one. */
    synchronized boolean isFinished(EmvState state) {
        EmvState current = current(state);
        return current != null && current.compareTo(state) >= 0;
    }

    /** The step is still ahead (for a kernel step: the kernel is still running before it). */
    synchronized boolean isSet(EmvState state) {
        return !isFinished(state);
    }

    /** The step is the current one. */
    synchronized boolean isPending(EmvState state) {
        return current(state) == state;
    }

    /**
     * Waits up to timeoutMs until the step is reached.
     *
     * @return true if it was; false on timeout or reset
     */
    synchronized boolean awaitState(EmvState state, long timeoutMs) {
        final int start = generation;
        final long end = System.currentTimeMillis() + timeoutMs;
        while (!isFinished(state)) {
            long left = end - System.currentTimeMillis();
            if (generation != start || left <= 0) {
                return false;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }
}

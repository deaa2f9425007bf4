package br.com.talrezo.gpos720.emv;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The app's step and the kernel's step of the running transaction: the app thread (LEMV, HCLESS)
 * and the kernel's callback thread (EMVTransaction) each set their own step and wait for the
 * other's.
 */
final class EmvStateMachine {

    private static final EmvStateMachine instance = new EmvStateMachine();

    /** The kernel step that entering EMV_STATE_KNL_OBTAIN_DATA interrupted. */
    EmvState resumeState;

    private final ReentrantLock lock = new ReentrantLock();
    private final Condition changed = lock.newCondition();
    // null: no step reached yet
    private EmvState appState;
    /**
     * Changed only under the lock, and every change signals the condition.
     */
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
        instance.lock.lock();
        try {
            instance.appState = null;
            instance.kernelState = null;
            instance.resumeState = null;
            // A waiter that wakes and still finds its step unreached sees the new generation and
            // returns false instead of waiting out its timeout.
            instance.generation++;
            instance.changed.signalAll();
        } finally {
            instance.lock.unlock();
        }
    }

    private static boolean isAppStep(EmvState state) {
        // Depends on enum order: app steps are declared up to EMV_STATE_APP_COMPLETE and kernel
        // steps after it, so reordering EmvState breaks the split.
        return state.compareTo(EmvState.EMV_STATE_APP_COMPLETE) <= 0;
    }

    /**
     * Sets the app's or the kernel's step. The app's first step starts a new transaction, so the
     * kernel's step goes back to none.
     */
    void setState(EmvState state) {
        lock.lock();
        try {
            if (isAppStep(state)) {
                appState = state;
                // Without this, the last transaction's kernel step would count as reached for the
                // new one.
                if (state == EmvState.EMV_STATE_APP_INITIAL) {
                    kernelState = null;
                }
            } else {
                if (state == EmvState.EMV_STATE_KNL_OBTAIN_DATA) {
                    // Saves the step being interrupted so it can be resumed after the data is
                    // obtained.
                    resumeState = kernelState;
                }
                kernelState = state;
            }
            // Wakes every waiter on any change; each one rechecks its own step.
            changed.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /** The step was reached: it, or a later step of its side, is the current one. */
    boolean hasReached(EmvState state) {
        EmvState current = current(state);
        // Uses order, not equality, so once a later step of the same side is set the step stays
        // reached; no step yet (null) means not reached.
        return current != null && current.compareTo(state) >= 0;
    }

    /** The step is still ahead (for a kernel step: the kernel is still running before it). */
    boolean isAhead(EmvState state) {
        return !hasReached(state);
    }

    /** The step is the current one. */
    boolean isPending(EmvState state) {
        // Equality only: false again as soon as a later step is set.
        return current(state) == state;
    }

    /**
     * Waits up to timeoutMs until the step is reached.
     *
     * @return true if it was; false on timeout or reset
     */
    boolean awaitState(EmvState state, long timeoutMs) {
        lock.lock();
        try {
            // Records the generation, so a reset during the wait ends it with false.
            final int start = generation;
            long left = TimeUnit.MILLISECONDS.toNanos(timeoutMs);
            while (!hasReached(state)) {
                // A zero or negative timeout still returns true when the step is already reached.
                if (generation != start || left <= 0) {
                    return false;
                }
                // awaitNanos returns the time left, so spurious wakeups do not lengthen the total
                // wait.
                left = changed.awaitNanos(left);
            }
            return true;
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller and reports the step as not reached.
            Thread.currentThread().interrupt();
            return false;
        } finally {
            lock.unlock();
        }
    }

    private EmvState current(EmvState state) {
        // Reentrant, so awaitState can call this while it already holds the lock.
        lock.lock();
        try {
            return isAppStep(state) ? appState : kernelState;
        } finally {
            lock.unlock();
        }
    }
}

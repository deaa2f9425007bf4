/*
 * Tests EmvStateMachine's ordered steps and EmvResult's outcome and error recording; both are
 * shared singletons reset before and after each test. On the kernel side, reaching a step counts
 * as passing every earlier step. awaitState returns at once for those steps and otherwise blocks
 * up to its timeout, and app-side steps are tracked apart from kernel ones.
 * EMVTransaction.onEndProcess is called directly to show which status sets which outcome, and when
 * the machine enters end-process.
 */
package br.com.talrezo.gpos720.emv;

import static br.com.talrezo.gpos720.emv.EmvState.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class EmvStateMachineTest {

    private final EmvStateMachine machine = EmvStateMachine.getInstance();
    private final EmvResult result = EmvResult.getInstance();

    @Before
    @After
    public void clear() {
        EmvStateMachine.reset();
        result.reset();
    }

    @Test
    public void awaitStateReturnsAtOnceForReachedStepAndTimesOutForStepAhead() {
        machine.setState(EMV_STATE_KNL_READ_RECORD);
        long start = System.currentTimeMillis();
        // The current step and an earlier one both return true at once, and the elapsed-time check
        // shows neither waited.
        assertTrue(machine.awaitState(EMV_STATE_KNL_READ_RECORD, 5000));
        assertTrue(machine.awaitState(EMV_STATE_KNL_FINAL_SELECT, 5000));
        assertTrue(System.currentTimeMillis() - start < 1000);
        // A later step waits the full 100 ms and then returns false.
        assertFalse(machine.awaitState(EMV_STATE_KNL_TERMINAL_RISK, 100));
        assertTrue(System.currentTimeMillis() - start >= 100);
        // the app's side is apart from the kernel's
        assertFalse(machine.awaitState(EMV_STATE_APP_INITIAL, 0));
    }

    @Test
    public void stepQueries() {
        machine.setState(EMV_STATE_KNL_READ_RECORD);
        // Only the current step is pending; an earlier step is neither pending nor ahead, while
        // later kernel steps and any app step are ahead.
        assertTrue(machine.isPending(EMV_STATE_KNL_READ_RECORD));
        assertFalse(machine.isPending(EMV_STATE_KNL_FINAL_SELECT));
        assertFalse(machine.isAhead(EMV_STATE_KNL_FINAL_SELECT));
        assertTrue(machine.isAhead(EMV_STATE_KNL_TERMINAL_RISK));
        assertTrue(machine.isAhead(EMV_STATE_APP_INITIAL));
    }

    @Test
    public void blockedWaiterIsWokenBySetStateAndByReset() throws Exception {
        FutureTask<Boolean> waiter = waiter(EMV_STATE_KNL_END_PROCESS);
        machine.setState(EMV_STATE_KNL_END_PROCESS);
        // setState wakes a waiter blocked on that step, and a reset wakes the next one with false.
        assertTrue(waiter.get(2, TimeUnit.SECONDS));

        waiter = waiter(EMV_STATE_APP_COMPLETE);
        EmvStateMachine.reset();
        assertFalse(waiter.get(2, TimeUnit.SECONDS));
    }

    @Test
    public void appInitialClearsKernelSideAndObtainDataKeepsResumeStep() {
        machine.setState(EMV_STATE_KNL_TERMINAL_RISK);
        machine.setState(EMV_STATE_APP_END_SELECT);
        // An app step leaves the reached kernel step in place.
        assertTrue(machine.hasReached(EMV_STATE_KNL_TERMINAL_RISK));
        machine.setState(EMV_STATE_KNL_OBTAIN_DATA);
        // Entering OBTAIN_DATA records the step reached before it as resumeState.
        assertEquals(EMV_STATE_KNL_TERMINAL_RISK, machine.resumeState);
        machine.setState(EMV_STATE_APP_INITIAL);
        // APP_INITIAL clears the kernel side, so even GET_CANDIDATES is ahead again.
        assertTrue(machine.isAhead(EMV_STATE_KNL_GET_CANDIDATES));
    }

    @Test
    public void endProcessSetsOutcomeByStatus() {
        EMVTransaction transaction = transaction();
        // Pairs of status and outcome; outcome is preset to 9, so statuses 0 and 38 show they
        // leave it unchanged.
        int[][] cases = {{50, 2}, {53, 2}, {62, 2}, {63, 2}, {66, 1}, {69, 1}, {67, 0}, {70, 0}, {71, 0}, {73, 0},
                {0, 9}, {38, 9}};
        for (int[] c : cases) {
            result.outcome = 9;
            transaction.onEndProcess(c[0], "");
            assertEquals("status " + c[0], c[1], result.outcome);
        }
        // No status here records an error.
        assertEquals(0, result.errorCode);
    }

    @Test
    public void endProcessEntersEndUnlessDataObtainedOrCodeOneAfterAppStart() {
        EMVTransaction transaction = transaction();
        // Before the app side starts, code 1 enters END_PROCESS; after APP_INITIAL only code 0
        // does, and during OBTAIN_DATA even code 0 leaves that step pending.
        transaction.onEndProcess(1, "");
        assertTrue(machine.isPending(EMV_STATE_KNL_END_PROCESS));

        EmvStateMachine.reset();
        machine.setState(EMV_STATE_APP_INITIAL);
        transaction.onEndProcess(1, "");
        assertTrue(machine.isAhead(EMV_STATE_KNL_END_PROCESS));
        transaction.onEndProcess(0, "");
        assertTrue(machine.isPending(EMV_STATE_KNL_END_PROCESS));

        EmvStateMachine.reset();
        machine.setState(EMV_STATE_KNL_OBTAIN_DATA);
        transaction.onEndProcess(0, "");
        assertTrue(machine.isPending(EMV_STATE_KNL_OBTAIN_DATA));
    }

    @Test
    public void resultKeepsFirstErrorAndSetResultReplacesIt() {
        result.record(66, 0);
        // A zero error is not recorded, and after that the first nonzero error, -5, is kept over
        // -23.
        assertEquals(0, result.errorCode);
        result.record(1, -5);
        result.record(1, -23);
        assertEquals(-5, result.errorCode);
        // setResult replaces the kept error with -84, and with 100 as its first value it takes the
        // second, -21.
        result.setResult(-84, -21);
        assertEquals(-84, result.errorCode);
        result.setResult(100, -21);
        assertEquals(-21, result.errorCode);
    }

    private EMVTransaction transaction() {
        return new EMVTransaction(new TlvStore(), machine, result, false);
    }

    /** A thread waiting up to 60 s for the step, returned once it is blocked in the wait. */
    private FutureTask<Boolean> waiter(EmvState state) throws InterruptedException {
        // The 60-second wait is far longer than the 2-second get, so only a wake-up can end it in
        // time.
        FutureTask<Boolean> task = new FutureTask<>(() -> machine.awaitState(state, 60000));
        Thread thread = new Thread(task);
        thread.start();
        // Waiting for TIMED_WAITING ensures the thread is inside awaitState before the test
        // changes state, so the wake-up path is what gets tested.
        while (thread.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(5);
        }
        return task;
    }
}

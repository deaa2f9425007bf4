package br.com.talrezo.gpos720.emv;

import br.com.talrezo.gpos720.IndentLogger;

/**
 * What the running transaction produced: the error that returns prefer, the PIN type, the CVM
 * result and the decision (0 approved, 1 declined, 2 online).
 */
final class EmvResult {

    private static final IndentLogger log = new IndentLogger(EmvResult.class.getSimpleName());
    /**
     * One shared result for the running transaction; reset clears it for the next one.
     */
    private static final EmvResult instance = new EmvResult();

    /** Recorded error, 0 when none; the returns prefer it to their own code. */
    int errorCode;
    int pinType;
    int cvmResult;
    int outcome;

    private EmvResult() {
    }

    static EmvResult getInstance() {
        return instance;
    }

    void reset() {
        // After reset, the next nonzero error is again the one that record keeps.
        errorCode = 0;
        pinType = 0;
        cvmResult = 0;
        outcome = 0;
    }

    /**
     * Records how a kernel step ended: its status and the error it stands for (0 for none); the
     * first error recorded is the one kept.
     */
    void record(int status, int error) {
        log.debug("record :: status = %d error = %d", status, error);
        // Only the first nonzero error sticks: record(s, 5) then record(s, 7) keeps 5, while an
        // earlier record(s, 0) keeps nothing.
        if (errorCode == 0) {
            errorCode = error;
        }
    }

    /**
     * Replaces the recorded error: the library's own (negative) code as is, a device code as the
     * given library code.
     */
    void setResult(int code, int libraryCode) {
        // Example: setResult(-3, 20) stores -3, and setResult(5, 20) stores 20.
        errorCode = (code < 0) ? code : libraryCode;
    }
}

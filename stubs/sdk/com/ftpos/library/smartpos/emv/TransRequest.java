// Stand-in for the terminal's device SDK (com.ftpos.library.smartpos), not the real library.
package com.ftpos.library.smartpos.emv;

/** What a kernel run is asked to do: the card's interface and which steps call back. */
public class TransRequest {
    final int transType;
    int cardType;
    boolean appSelectCallback, finalSelectCallback, gpoCallback, readRecordCallback, odaCallback,
            processLimitCallback, cvmCallback, terminalRiskCallback, actionAnalysisCallback,
            issuerAuthCallback, seePhoneContinue;
    int maxWaitSeconds = 60;

    public TransRequest(int transType) { this.transType = transType; }

    /** 1 contact, 2 contactless. */
    public void setCardType(int type) { cardType = type; }
    public void setEnableAppSelectCallback(boolean on) { appSelectCallback = on; }
    public void setFinalSelectCallback(boolean on) { finalSelectCallback = on; }
    public void setGetProcessOptionCallback(boolean on) { gpoCallback = on; }
    public void setReadRecordCallback(boolean on) { readRecordCallback = on; }
    public void setOfflineDataAuthenticationCallback(boolean on) { odaCallback = on; }
    public void setProcessLimitCallback(boolean on) { processLimitCallback = on; }
    public void setCardHolderVerfyCallback(boolean on) { cvmCallback = on; }
    public void setTerminalRiskCallback(boolean on) { terminalRiskCallback = on; }
    public void setTerminalActionAnalysisCallback(boolean on) { actionAnalysisCallback = on; }
    public void setIssuerAuthenticationCallback(boolean on) { issuerAuthCallback = on; }
    public void setSeePhoneContinueTrans(boolean on) { seePhoneContinue = on; }
    /** Seconds each step waits for respondEvent before the run ends (onEndProcess 23). */
    public void setMaxTimeoutEMVThreadWait(int seconds) { maxWaitSeconds = seconds; }
}

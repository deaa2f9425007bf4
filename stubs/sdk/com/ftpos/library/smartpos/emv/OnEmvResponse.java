// Stand-in for the terminal's device SDK (com.ftpos.library.smartpos), not the real library.
package com.ftpos.library.smartpos.emv;

import java.util.List;

/** The kernel's callbacks, called on the kernel thread; most are answered with Emv.respondEvent. */
public interface OnEmvResponse {
    void onAppSelect(boolean isMulti, List<CandidateAIDInfo> candidates);

    /** 2 online PIN, 1 offline PIN; answered "1F630102" when the PIN was captured. */
    void onPinEntry(int cvm);

    /** The data for the host (TLV hex); answered after setIssuerOnlineResponseData. */
    void onOnlineProcess(String tlv);

    /** 67 approved, 66 declined, 23 ended (no card, no application, stopped or timed out). */
    void onEndProcess(int errcode, String tags);

    void onDisplayPanInfo(String panInfo);

    void onSearchCard();

    void onSearchCardAgain();

    /** Steps 1..9: final select, GPO, read record, ODA, limits, CVM, risk, action analysis, issuer auth. */
    void onProcessInteractionPoint(int step);

    void onObtainData(int type, byte[] tag, byte[] tlv);

    Amount onUpdateTransAmount();
}

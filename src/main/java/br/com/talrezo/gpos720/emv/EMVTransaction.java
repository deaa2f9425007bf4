/*
 * Handles the EMV kernel's callbacks for one transaction. Most events move the shared
 * EmvStateMachine to a matching kernel state, some wait for the app to reach a given state, and
 * most end by answering the kernel through respondEvent. Results go into EmvResult through
 * outcome, pinType and record. PIN capture goes to native methods whose return code picks the
 * response string. PIN results arriving through applyPinResult are kept in static fields shared by
 * all instances, so the next onPinEntry and readOfflinePinTry see them. Contactless transactions
 * skip PIN capture and several waits.
 */
package br.com.talrezo.gpos720.emv;

import br.com.talrezo.gpos720.DeviceManager;
import br.com.talrezo.gpos720.HexUtil;
import br.com.talrezo.gpos720.IndentLogger;

import com.ftpos.library.smartpos.emv.Amount;
import com.ftpos.library.smartpos.emv.CandidateAIDInfo;
import com.ftpos.library.smartpos.emv.Emv;
import com.ftpos.library.smartpos.emv.OnEmvResponse;
import com.ftpos.library.smartpos.emv.OnSearchCardCallback;
import com.ftpos.library.smartpos.emv.TrackData;

import java.nio.ByteBuffer;
import java.util.List;

public class EMVTransaction implements OnEmvResponse {
	private static final IndentLogger log = new IndentLogger(EMVTransaction.class.getSimpleName());

	static native byte[] getTermData(int tag);

	private final EmvStateMachine state;
	private final TlvStore transactionData;
	private final Emv emv = DeviceManager.getInstance().getEmv();
	private final EmvResult result;
	private final boolean contactless;

	/**
	 * Set by applyPinResult and consumed, then cleared, by onPinEntry for return codes 1 and 3.
	 */
	private static String pendingPinResponse = null;
	/**
	 * Set when 0x6983 is applied or the try count reads zero; cleared at each final selection in
	 * step 1.
	 */
	private static boolean pinBlocked = false;

	EMVTransaction(final TlvStore data, final EmvStateMachine state, final EmvResult result, final boolean contactless) {
		this.transactionData = data;
		this.state = state;
		this.result = result;
		this.contactless = contactless;
	}

	@Override
	public void onAppSelect(final boolean isMulti, final List<CandidateAIDInfo> apps) {
		LEMV.collectCandidates(isMulti, apps);
	}

	@Override
	public void onPinEntry(final int cvm) {
		log.debug("onPinEntry :: cvm = %d", cvm);
		log.adjustIndent('+');

		// Entered first so that step 6 of onProcessInteractionPoint, which waits briefly for this
		// state, goes on to wait for the end of PIN entry.
		state.setState(EmvState.EMV_STATE_KNL_INIT_PIN_ENTRY);

		int rc = -1;
		switch (cvm) {
		/* Offline PIN. */
		case 1:
		case 4:
			// readOfflinePinTry(true) ignores pinBlocked; a count of 0 or more becomes rc and is
			// passed to getOfflinePIN. A failed read leaves rc negative, which matches no case
			// below, so the response is null.
			if (!contactless && ((rc = this.readOfflinePinTry(true)) >= 0)) {
				result.pinType = 1;
				rc = getOfflinePIN(rc);
				log.debug("onPinEntry :: getPINOffline ret = %d", rc);
			}
			break;

		/* Online PIN. */
		case 2:
			{
				// Called for its side effect of marking a zero try count as blocked; the count
				// itself is not used for online PIN.
				readOfflinePinTry(false);
				result.pinType = 2;
				if (!contactless) {
					rc = getOnlinePIN();
					log.debug("onPinEntry :: getPINOnline ret = %d", rc);
				}
			}
			break;
		}

		String pinResponse = null;
		if (!contactless) {
			// Each code builds a short tag string, e.g. rc 0 gives format("%s01%02x", "1F63", 2) =
			// "1F630102"; any code without a case, and every contactless call, sends null.
			switch (rc) {
			case 0:
				pinResponse = String.format("%s01%02x", "1F63", 2);
				break;

			case 1:
				// With no pending result this sends "1F630100", clears pinType and records -5;
				// otherwise it sends the pending response and clears it.
				if (pendingPinResponse == null) {
					pinResponse = String.format("%s01%02x", "1F63", 0);
					result.pinType = -1;
					result.record(0, -5);
				} else {
					pinResponse = pendingPinResponse;
					pendingPinResponse = null;
				}
				break;

			case 2:
				pinResponse = String.format("%s01%02x", "1F63", 1);
				result.pinType = -1;
				break;

			case 3:
				// With no pending result the kernel is stopped and the method returns before
				// END_PIN_ENTRY and before any respondEvent.
				if (pendingPinResponse == null) {
					emv.stopEMV();
					log.debug("onPinEntry :: stopEMV");
					log.adjustIndent('-');
					return;
				} else {
					pinResponse = pendingPinResponse;
					pendingPinResponse = null;
				}
				break;

			case 4:
				pinResponse = String.format("%s01%02x", "1F63", 3);
				result.pinType = -1;
				break;
			}
		}

		state.setState(EmvState.EMV_STATE_KNL_END_PIN_ENTRY);

		rc = emv.respondEvent(pinResponse);
		log.debug("onPinEntry :: respondEvent ret = %d", rc);
		log.adjustIndent('-');
	}

	@Override
	public void onOnlineProcess(String tlv) {
		// only the length: the data holds the card number and track 2
		log.debug("onOnlineProcess :: tlv length = %d", tlv == null ? 0 : tlv.length());
		// Outcome 2 is stored before blocking up to 60000 for APP_COMPLETE; the wait's result is
		// not checked.
		result.outcome = 2;

		state.setState(EmvState.EMV_STATE_KNL_ONLINE_PROCESS);
		state.awaitState(EmvState.EMV_STATE_APP_COMPLETE, 60000);
	}

	@Override
	public void onEndProcess(int errcode, String tags) {
		log.debug("onEndProcess status = %d [%s]", errcode, tags);
		log.adjustIndent('+');

		// For a contact card that has reached cardholder verification, code 38 is recorded as 23.
		if ((errcode == 38) && !contactless && state.hasReached(EmvState.EMV_STATE_KNL_CARDHOLDER_VERIFY))
			errcode = 23;

		// Recorded before the outcome mapping; codes not listed below leave the earlier outcome in
		// place.
		result.record(errcode, 0);

		switch (errcode) {
		case 50:
		case 53:
		case 62:
		case 63:
			result.outcome = 2;
			break;

		case 66:
		case 69:
			result.outcome = 1;
			break;

		case 67:
		case 70:
		case 71:
		case 73:
			result.outcome = 0;
			break;
		}

		// End is entered unless data was already obtained, or unless this is code 1 once the app
		// has started. Entered after the decision, which the app reads once it sees the end.
		if (!state.hasReached(EmvState.EMV_STATE_KNL_OBTAIN_DATA) &&
			((errcode != 1) || !state.hasReached(EmvState.EMV_STATE_APP_INITIAL)))
			state.setState(EmvState.EMV_STATE_KNL_END_PROCESS);

		log.adjustIndent('-');
	}

	@Override
	public void onDisplayPanInfo(String panInfo) {
		log.debug("onDisplayPanInfo [%s]", panInfo);
	}

	@Override
	public void onSearchCard() {
		log.debug("onSearchCard");

		// Buzzer disabled before searching; onSearchCardAgain does the same but passes 30 instead
		// of 1 to searchCard.
		DeviceManager.getInstance().getBuzzer().enableBuzzer(0);
		emv.searchCard(1, new SearchCardCallback());
	}

	@Override
	public void onSearchCardAgain() {
		log.debug("onSearchCardAgain");

		DeviceManager.getInstance().getBuzzer().enableBuzzer(0);
		emv.searchCard(30, new SearchCardCallback());
	}

	@Override
	public void onProcessInteractionPoint(int step) {
		log.debug("onProcessInteractionPoint step = %d", step);
		log.adjustIndent('+');

		switch (step) {
		case 1:
			{
				log.debug("FinalSelect");

				// Each final selection clears pinBlocked; a contact card then waits up to 5000 for
				// the app to end selection.
				pinBlocked = false;
				if (!contactless) {
					LEMV.collectFinalCandidate();
					state.setState(EmvState.EMV_STATE_KNL_FINAL_SELECT);
					state.awaitState(EmvState.EMV_STATE_APP_END_SELECT, 5000);
				}
			}
			break;

		case 2:
			{
				log.debug("GetProcessOption");

				if (contactless)
					HCLESS.selectFinalApp();

				state.setState(EmvState.EMV_STATE_KNL_GET_PROCESS_OPTION);
			}
			break;

		case 3:
			{
				log.debug("ReadRecord");

				state.setState(EmvState.EMV_STATE_KNL_READ_RECORD);
				// A contact card waits up to 60000 for APP_INIT_PROCESS and stops the kernel on
				// timeout; respondEvent is still sent below.
				if (!contactless && !state.awaitState(EmvState.EMV_STATE_APP_INIT_PROCESS, 60000))
					emv.stopEMV();
			}
			break;

		case 4:
			{
				log.debug("OfflineDataAuthentication");

				state.setState(EmvState.EMV_STATE_KNL_OFFLINE_DATA_AUTHENTICATION);
			}
			break;

		case 5:
			{
				log.debug("ProcessLimit");

				state.setState(EmvState.EMV_STATE_KNL_PROCESS_LIMIT);
			}
			break;

		case 6:
			{
				log.debug("CardHolderVerify");

				// Waits 100 for PIN entry to have started and only then up to 300000 for it to
				// end, before rereading the try count.
				if (state.awaitState(EmvState.EMV_STATE_KNL_INIT_PIN_ENTRY, 100))
					state.awaitState(EmvState.EMV_STATE_KNL_END_PIN_ENTRY, 300000);
				readOfflinePinTry(false);

				state.setState(EmvState.EMV_STATE_KNL_CARDHOLDER_VERIFY);
			}
			break;

		case 7:
			{
				log.debug("TerminalRisk");

				state.setState(EmvState.EMV_STATE_KNL_TERMINAL_RISK);
			}
			break;

		case 8:
			{
				log.debug("TerminalActionAnalysis");

				state.setState(EmvState.EMV_STATE_KNL_TERMINAL_ACTION_ANALYSIS);
			}
			break;

		case 9:
			{
				log.debug("IssuerAuthentication");

				state.setState(EmvState.EMV_STATE_KNL_ISSUER_AUTHENTICATION);
			}
			break;

		default:
			{
				log.debug("nao identificado");
			}
			break;
		}

		// Every step, including unknown ones, is answered with null.
		this.emv.respondEvent(null);
		log.adjustIndent('-');
	}

	@Override
	public void onObtainData(int i, byte[] tag_bytes, byte[] tlvData) {
		// Entered before the data is supplied and replaced with state.resumeState afterward.
		state.setState(EmvState.EMV_STATE_KNL_OBTAIN_DATA);
		log.debug("onObtainData i = %d", i);
		log.adjustIndent('+');

		String tag = (tag_bytes == null) ? "" : HexUtil.bytesToHex(tag_bytes);
		String tlv = (tlvData == null) ? "" : HexUtil.bytesToHex(tlvData);
		log.debug("tag = [%s] tlv = [%s]", tag, tlv);

		// Only request type 5 supplies data: 1F10 gets the outcome as two hex digits (e.g. 2 gives
		// "02"), 1F3E the cumulative amount.
		if (i == 5) {
			switch (tag) {
			case "1F10":
				{
					String code = String.format("%02X", result.outcome);
					int rc = emv.setTLV(tag, code);
					log.debug("setTLV ret = %d result = [%02X]", rc, result.outcome);
				}
				break;
			case "1F3E":
				{
					String amount = getCumulativeAmount();
					int rc = emv.setTLV(tag, amount);
					log.debug("setTLV ret = %d cumulativeAmount = [%s]", rc, amount);
				}
				break;
			default:
				log.debug("onObtainData :: nao identificado");
				break;
			}
		}

		state.setState(state.resumeState);

		int rc = emv.respondEvent(null);
		log.debug("respondEvent ret = %d", rc);
		log.adjustIndent('-');
	}

	@Override
	public Amount onUpdateTransAmount() {
		log.debug("onUpdateTransAmount");
		return readAmounts();
	}

	final class SearchCardCallback implements OnSearchCardCallback {
		@Override
		public final void onSuccess(final int cardType, final TrackData trackData) {
			log.debug("onSuccess cardType = %d", cardType);
			log.adjustIndent('+');

			int rc = DeviceManager.getInstance().getBuzzer().enableBuzzer(1);
			log.debug("enableBuzzer(1) = %d", rc);

			// Track status codes are logged only for card type 8; every success re-enables the
			// buzzer and answers the kernel.
			if (cardType == 8) {
				log.debug("track1 status = %d track2 status = %d track3 status = %d",
					trackData.getTrack1errode(), trackData.getTrack2errode(), trackData.getTrack3errode());
			}

			rc = emv.respondEvent(null);
			log.debug("respondEvent ret = %d", rc);
			log.adjustIndent('-');
		}

		@Override
		public final void onError(final int errcode) {
			log.debug("onError error = %d", errcode);

			int rc = DeviceManager.getInstance().getBuzzer().enableBuzzer(1);
			log.debug("enableBuzzer(1) = %d", rc);

			// Error 89 is recorded with outcome -23, any other with 0, and the kernel is then
			// stopped.
			final int outcome = (errcode == 89) ? -23 : 0;
			result.record(errcode, outcome);
			emv.stopEMV();
		}
	}

	public static void applyPinResult(final int result) {
		log.debug("setPINResult :: result = %X", result);

		// Anything but 0x63C0 and 0x6983 (e.g. 0x6984 or 0x63C1) keeps type 1 and leaves the
		// pending response unchanged.
		int manageType = 1;
		switch (result) {
		case 0x63C0:
			manageType = 2;
			pendingPinResponse = String.format("%s01%02x", "1F63", 4);
			break;

		case 0x6983:
			manageType = 3;
			pendingPinResponse = String.format("%s01%02x", "1F63", 5);
			pinBlocked = true;
			break;
		}

		setPINResult(manageType);
	}

	public static void cancelPinEntry() {
		// Only resets the state machine; pendingPinResponse and pinBlocked keep their values.
		EmvStateMachine.reset();
	}

	final Amount readAmounts() {
		log.adjustIndent('+');
		// transactionData.get must not return null here; an empty value counts as 0, otherwise it
		// is parsed as decimal, e.g. "000000001500" gives 1500.
		String authAmount = transactionData.get(0x9F02);
		long amountAuthL = 0L;
		if (!authAmount.isEmpty())
			amountAuthL = Long.parseLong(authAmount);
		log.debug("amountAuthL = %d", amountAuthL);

		String otherAmount = transactionData.get(0x9F03);
		long amountOtherL = 0;
		if (!otherAmount.isEmpty())
			amountOtherL = Long.parseLong(otherAmount);
		log.debug("amountOtherL = %d", amountOtherL);
		log.adjustIndent('-');

		return new Amount(amountAuthL, amountOtherL);
	}

	final String getCumulativeAmount() {
		String cumulativeTLV = "00000000";
		String limitTLV;
		if (!(limitTLV = transactionData.get(0x9F1B)).isEmpty()) {
			Amount amount = readAmounts();

			// Tag 9F1B is read as a big-endian int, which needs at least four bytes, e.g.
			// "000003E8" gives 1000.
			int limit = ByteBuffer.wrap(HexUtil.hexToBytes(limitTLV)).getInt();
			// E.g. amounts 1500 and 0 with limit 1000 give 500, stored as "000001F4"; a result of
			// zero or less leaves "00000000".
			long cumulative = amount.getmAmount() + amount.getmOtherAmount() - limit;

			log.debug("limit = %d cumulative = %d", limit, cumulative);
			if (cumulative > 0L)
				cumulativeTLV = String.format("%08X", cumulative);
		}

		return cumulativeTLV;
	}

	static String tagForCode(final int code) {
		String tag;
		switch (code) {
		// Six codes map to other tags; any other code becomes its unpadded uppercase hex, e.g.
		// 0x9F02 gives "9F02" and 0x5A gives "5A".
		case 0x1F05: tag = "1F07"; break;
		case 0x1F06: tag = "1F08"; break;
		case 0x1F07: tag = "1F04"; break;
		case 0x1F08: tag = "1F05"; break;
		case 0x1F09: tag = "1F06"; break;
		case 0x1F0A: tag = "1F09"; break;
		default: tag = String.format("%X", code);
		}
		return tag;
	}

	private native int getOnlinePIN();

	private native int getOfflinePIN(final int retry);

	private static native void setPINResult(final int manageType);

	private int readOfflinePinTry(final boolean landing) {
		final byte[] trytag = new byte[1];
		int rc = -1;
		// Returns -1 for contactless, and for a blocked PIN unless landing is true; otherwise it
		// returns readTlv's result, or the try count when data was read.
		if (contactless || (pinBlocked && !landing))
			return rc;
		else if ((rc = LEMV.readTlv("9F17", trytag)) > 0) {
			if (trytag[0] == 0) {
				// A zero count runs applyPinResult(0x6983), which calls setPINResult(3), then
				// drops the pending response that call stored while keeping the blocked flag.
				applyPinResult(0x6983);
				pendingPinResponse = null;
				pinBlocked = true;
			}
			rc = trytag[0];
		}
		return rc;
	}
}

/*
 * Routes slot-numbered smart-card calls to the terminal's IC and PSAM readers: slot 1 is the
 * contact card, and slots 2 and 3 are PSAM units 1 and 2. power resets or closes a slot and keeps
 * its ATR, transmit refuses any slot without a stored ATR and exchanges APDUs, and getCapabilities
 * reports card presence or returns the stored ATR. All state is static and shared by every caller,
 * with one ApduState per slot at index slot minus one. Reader status codes pass through
 * translateStatus, and unknown slots, actions or tags return -8.
 */
package br.com.talrezo.gpos720;

import androidx.annotation.Keep;

import com.ftpos.library.smartpos.datautils.BytesTypeValue;
import com.ftpos.library.smartpos.datautils.IntTypeValue;

import java.util.Arrays;

public class IFDPlug {
	
	private static final IndentLogger log = new IndentLogger(IFDPlug.class.getSimpleName()); 
	
	static final class Atr {
		final int length;
		/**
		 * Always 64 elements, whatever the ATR's real size; length counts the meaningful bytes,
		 * and an ATR longer than 64 bytes makes the constructor's arraycopy throw.
		 */
		final byte data[] = new byte[64];
		
		Atr(byte data[], int length) {
			this.length = length;
			System.arraycopy(data, 0, this.data, 0, length);
		}
		
	}
	
	/**
	 * Per-slot memory that lets transmit answer a follow-up APDU from a response it has already
	 * received: cachedApdu is the command expected next, cachedStatus is the two-byte status
	 * returned in place of the real response, and cachedResponse with cachedLength holds that
	 * response.
	 */
	static final class ApduState {
		
		final byte cachedApdu[] = new byte[5];
		final byte cachedResponse[] = new byte[260];
		final byte cachedStatus[] = new byte[2];
		
		int cachedLength;
		boolean ready;
		boolean bypass;
		boolean cached;
		
		ApduState() {
			ready = true;
		}
		
	}
	
	private static final DeviceManager reader = DeviceManager.getInstance();
	
	// SLOT 0 -> ICC
	// SLOT 1 -> SAM1
	// SLOT 2 -> SAM2	
	private static final ApduState apduStates[] = new ApduState[3];	
	/**
	 * Set only by a successful reset in power and cleared at every reset attempt and power-down,
	 * so null means transmit treats the slot as powered off.
	 */
	private static Atr icc;
	private static Atr sam1;
	private static Atr sam2;
	
	static {
		for(int index = 0; index < 3; index++)
			apduStates[index] = new ApduState();
	}
	
	private IFDPlug() {}

	/*
	 * Liga e desliga do dispositivo
	 */
	@Keep
	public static int power(int slot, int action) {
		int ret;
		BytesTypeValue atr = new BytesTypeValue();

		switch (action) {

		// Liga (reset) o dispositivo
		case 0:
		// Actions 0 and 1 both reset. The slot's ATR is cleared first, so a failed reset leaves
		// transmit refusing the slot.
		case 1:
			switch (slot) {
			case 1: // ICC
				icc = null;
				ret = reader.getIcReader().reset(atr);				
				if (ret == 0) {
					// Copies every byte the reader returned, so Atr.length equals the reader's ATR
					// size.
					icc = new Atr(atr.getData(), atr.getData().length);
					log.debugHex("ICC ATR", atr.getData(), atr.getData().length);
				}
				break;
			case 2: // SAM1
				sam1 = null;
				ret = reader.getPsamReader().reset(1, atr);
				if (ret == 0) {
					sam1 = new Atr(atr.getData(), atr.getData().length);
					log.debugHex("SAM1 ATR", atr.getData(), atr.getData().length);

				}
				break;
			case 3:// SAM2
				sam2 = null;
				ret = reader.getPsamReader().reset(2, atr);
				if (ret == 0) {
					sam2 = new Atr(atr.getData(), atr.getData().length);
					log.debugHex("SAM2 ATR", atr.getData(), atr.getData().length);
				}
				break;
			default:
				log.debug("default: handle [%d]", slot);
				return -8;
			}
			
			log.debug("reset ret = %d", ret);
			break;

		// Desliga o dispositivo
		case 2:
			switch (slot) {
			case 1:// ICC
				// The ATR is dropped even when close reports an error.
				icc = null;
				ret = reader.getIcReader().close();
				break;
			case 2: // SAM1
				sam1 = null;
				ret = reader.getPsamReader().close(1);
				break;
			case 3: // SAM2
				sam2 = null;
				ret = reader.getPsamReader().close(2);
				break;
			default:
				log.debug("default: handle [%d]", slot);
				return -8;
			}
			log.debug("power down ret = %d", ret);
			break;
		
		default:
			log.debug("default: action [%d]", action);
			return -8;
		}
		
		return translateStatus(ret);
	}

	@Keep
	public static int transmit(int slot, byte[] input, int[] outputLength, byte[] output, char flags) {
		
		// TESTAR SLOT ENTRE 1 E 3
		if ((slot <= 0) || (slot > 3))
			return -8;

		Atr atr = null;
		
		switch(slot) {
		case 1:
			atr = IFDPlug.icc;
			break;
		case 2:
			atr = IFDPlug.sam1;
			break;
		case 3:
			atr = IFDPlug.sam2;
			break;
		}
		
		// -92 here means no ATR is stored for the slot: it was never reset, its reset failed, or
		// it was powered down.
		if (atr == null) // POWER OFF
			return -92;
		
		ApduState state = IFDPlug.apduStates[slot - 1];

		boolean ready = true;
		
		// ready stays true unless the ATR, opened by TS 0x3B or 0x3F, carries TD1 with bit 0 set,
		// as it does for protocol T=1. Bits 0x10, 0x20 and 0x40 of T0 flag TA1, TB1 and TC1, which
		// are skipped, and bit 0x80 flags TD1. Example: with T0 0xE0, TB1 and TC1 are skipped and
		// TD1 is read at index 4; TD1 0x81 gives false and 0x80 gives true.
		if ((atr.data.length >= 2) && ((atr.data[0] == 0x3B) || (atr.data[0] == 0x3F))) {
			int pos = 1;
			// T0 indica quais bytes de interface (TA1, TB1, TC1, TD1) estão presentes
			int t0 = atr.data[pos++];

			if ((t0 & 0x10) != 0)
				pos++;

			if (pos > atr.data.length)
				ready = true;
			else {
				
				if ((t0 & 0x20) != 0)
					pos++;
				
				if (pos > atr.data.length)
					ready = true;
				else {

					if ((t0 & 0x40) != 0)
						pos++;

					if (pos > atr.data.length)
						ready = true;
					else
						ready = ((t0 & 0x80) == 0) || ((atr.data[pos] & 0x01) == 0);

				}

			}

		}
		
		state.ready = ready;
		// flags equal to 1 turn off both replaying and storing of responses for this call.
		state.bypass = flags == 1;

		// A stored response is offered only once, because cached is cleared before the comparison
		// and any other command discards it. When input matches cachedApdu byte for byte, the
		// earlier full response is returned without contacting the card.
		if (state.cached && state.ready && !state.bypass) {
			
			state.cached = false;
			
			if (Arrays.equals(input, state.cachedApdu)) {
				System.arraycopy(state.cachedResponse, 0, output, 0, state.cachedLength);
				outputLength[0] = state.cachedLength;
				return 0;
			}
			
		}

		int ret;
		
		switch(slot) {
		//ICC
		case 1:
			// The reader fills output and outputLength[0] with the whole response, status bytes
			// included.
			ret = reader.getIcReader().sendApduCustomer(input, input.length, output, outputLength);
			log.debug("sendAPDU = %d", ret);
			ret = translateStatus(ret);
			break;
			
		//SAM1
		case 2:
			ret = reader.getPsamReader().sendApduCustomer(1, input, input.length, output, outputLength);
			log.debug("sendAPDU = %d", ret);
			ret = translateStatus(ret);
			break;

		//SAM2
		case 3:
			ret = reader.getPsamReader().sendApduCustomer(2, input, input.length, output, outputLength);
			log.debug("sendAPDU = %d", ret);
			ret = translateStatus(ret);
			break;

		default:
			log.debug("default: handle [%d]", slot);
			return -8;
		}
		
		if (ret < 0)
			return ret;

		int apduLength = input.length;
		int resLength = outputLength[0];
		
		boolean cache = false;
		
		// While caching is active, the response is kept and, for two command shapes, replaced by
		// an ISO 7816-4 status word that makes the caller send a follow-up command. A response
		// longer than 260 bytes makes this copy throw.
		if (state.ready && !state.bypass) {
			
			System.arraycopy(output, 0, state.cachedResponse, 0, resLength);
			
			state.cachedLength = resLength;

			// A 5-byte command that ended in 90 00 and whose Le differs from the returned data
			// length is answered with 6C and the real length, and the same header with that Le is
			// expected next. Example: 00 B2 01 0C 00 returning 20 data bytes plus 90 00 (resLength
			// 22) yields 6C 14 and expects 00 B2 01 0C 14.
			if ((apduLength == 5) && (input[4] != resLength - 2) && (output[resLength - 2] == (byte) 0x90)
					&& (output[resLength - 1] == (byte) 0x00)) {
				state.cachedStatus[0] = 0x6C;
				state.cachedStatus[1] = (byte) (resLength - 2);
				state.cachedApdu[0] = input[0];
				state.cachedApdu[1] = input[1];
				state.cachedApdu[2] = input[2];
				state.cachedApdu[3] = input[3];
				state.cachedApdu[4] = state.cachedStatus[1];
				state.cached = true;
			}

			// Any command longer than 5 bytes gets 61 and the data length, whatever status the
			// card returned, and GET RESPONSE 00 C0 00 00 with that length is expected next.
			if (apduLength > 5) {
				state.cachedStatus[0] = 0x61;
				state.cachedStatus[1] = (byte) (resLength - 2);
				state.cachedApdu[0] = 0x00;
				state.cachedApdu[1] = (byte) 0xC0;
				state.cachedApdu[2] = 0x00;
				state.cachedApdu[3] = 0x00;
				state.cachedApdu[4] = state.cachedStatus[1];
				state.cached = true;

			}

			cache = state.cached;
			
		} else
			state.cached = false;

		// output and outputLength are zeroed and replaced by the two status bytes, so
		// outputLength[0] becomes 2; the full response stays in cachedResponse for the follow-up
		// call.
		if (cache) {
			
			if (state.cached && state.ready && !state.bypass) {
				
				Arrays.fill(output, (byte) 0);
				Arrays.fill(outputLength, 0);
				System.arraycopy(state.cachedStatus, 0, output, 0, 2);
				outputLength[0] = 2;
			}
			
		}
		
		return 0;
	}
	
	@Keep
	public static int getCapabilities(int slot, int tag, int[] atrLength, byte[] atrRecvBuff) {
		
		IntTypeValue status;
		int ret = 0;
		
		// Tag 0x0300 reports card presence as one byte, which is 1 only when the reader succeeds
		// and reports a positive status; tag 0x0305 copies the stored ATR.
		switch (tag) {
		// Tem cartão inserido ?
		case 0x0300:
			status = new IntTypeValue();
			atrRecvBuff[0] = 0;
			// The one-byte answer and its length are written before the slot is checked, so an
			// unknown slot still leaves 0 and length 1 while returning -8.
			atrLength[0] = 1;
			
			switch(slot) {
			case 1:
				ret = reader.getIcReader().getCardStatus(status);
				break;
			case 2: 
				ret = reader.getPsamReader().getCardStatus(1, status);
				log.debug("SAM1 ret = %d result = %d", ret, status.getData());
				break;
			case 3:
				ret = reader.getPsamReader().getCardStatus(2, status);
				log.debug("SAM2 ret = %d result = %d", ret, status.getData());
				break;
			default:
				log.debug("default: handle [%d]", slot);
				return -8;
			}
			
			if ((ret == 0) && (status.getData() > 0))
				atrRecvBuff[0] = 1;
			
			break;
		// Get ATR
		case 0x0305:
			// A slot without a stored ATR returns success with length 0, since ret stays 0 on this
			// path.
			atrLength[0] = 0; // primeira posição é o tamanho
			
			switch(slot) {
			case 1:
				if (icc != null) {
					System.arraycopy(icc.data, 0, atrRecvBuff, 0, icc.length);
					atrLength[0] = icc.length;
				}
				break;
			case 2: 
				if (sam1 != null) {
					System.arraycopy(sam1.data, 0, atrRecvBuff, 0, sam1.length);
					atrLength[0] = sam1.length;
				}
				break;
			case 3:
				if (sam2 != null) {
					System.arraycopy(sam2.data, 0, atrRecvBuff, 0, sam2.length);
					atrLength[0] = sam2.length;
				}
				break;
			default:
				log.debug("default: handle [%d]", slot);
				return -8;
			}
			
			break;

		default:
			log.debug("default: tag [%X]", tag);
			return -8;
		}

		return translateStatus(ret);
	}
	
	// Converte o status do leitor para o código de retorno da biblioteca
	private static int translateStatus(int ret) {		
		// Zero passes through unchanged and is not logged; each listed reader code maps to a
		// library code, and every other nonzero code becomes -92.
		int translate;
		
		switch (ret) {
		case 0:
			return 0;

		case 80:
			translate = -94;
			break;

		case 81:
		case 82:
			translate = -93;
			break;

		case 135:
		case 262:
		case 32777:
			translate = -10;
			break;
			
		default:
			translate = -92;
			break;
		}
		
		log.debug("translateStatus - in [%d] - out [%d]", ret, translate);
				
		return translate;				
	}
}

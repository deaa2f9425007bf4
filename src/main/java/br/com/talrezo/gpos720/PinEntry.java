/*
 * Runs one PIN entry through the EMV service on the app's virtual keypad and reports the outcome
 * to PinPlug. setKeypad stores the keypad's activity, view and key map in static fields that each
 * later entry reuses. startPin wires those buttons into the PIN settings, shows the start message
 * and starts input. The inner listener then gets the service's events: each final one sets
 * PinPlug's status and error (and, on success, the PIN block) before calling stopWaiting and
 * showing the end message, while retryable try-count errors restart input instead.
 */
package br.com.talrezo.gpos720;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import br.com.talrezo.bibliotecapinpad.TecladoPINVirtual;
import br.com.talrezo.bibliotecapinpad.definicoes.IdentificacaoTeclaPIN;
import br.com.talrezo.bibliotecapinpad.definicoes.TipoNotificacao;
import br.com.talrezo.gpos720.emv.EMVTransaction;
import br.com.talrezo.gpos720.emv.LEMV;

import com.ftpos.library.smartpos.emv.Emv;
import com.ftpos.library.smartpos.pin.OnPinInputListener;
import com.ftpos.library.smartpos.pin.PinSeting;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class PinEntry {
	final IndentLogger log = new IndentLogger(PinEntry.class.getSimpleName());

	/**
	 * Weak references do not keep the keypad's activity and view from being collected; all three
	 * statics stay null until setKeypad receives a keypad.
	 */
	static WeakReference<Activity> activityRef = null;
	static WeakReference<View> viewRef = null;
	static Map<IdentificacaoTeclaPIN, Integer> keyIdMap = null;

	private final OnPinInputListener pinListener;

	final PinSeting pinSetting;
	/**
	 * Fetched once when the entry is built; if it is null, startPinInput ends the entry with
	 * status -4.
	 */
	private final Emv emv = DeviceManager.getInstance().getEmv();
	final String message;
	/**
	 * Starts as the first byte of tag 9F17 when LEMV.readTlv reports data, otherwise -1; onError
	 * decrements it on each try-count error.
	 */
	private int triesLeft;

	/**
	 * The message is kept for every UI message of this entry to carry.
	 */
	PinEntry(final String message) {
		this.pinSetting = DeviceManager.getInstance().getPinSetting();
		this.pinListener = new PinInputListener();
		this.message = message;
		final byte[] trytag = new byte[1];
		if (LEMV.readTlv("9F17", trytag) > 0)
			this.triesLeft = trytag[0];
		else
			this.triesLeft = -1;
	}

	static void setKeypad(final TecladoPINVirtual keypad) {
		if (keypad != null) {
			activityRef = new WeakReference<Activity>(keypad.ObtemActivity());
			viewRef = new WeakReference<View>(keypad.ObtemView());
			keyIdMap = keypad.ObtemIdentificacaoTeclasPorId();
		} else {
			activityRef = null;
			viewRef = null;
			keyIdMap = null;
		}
	}

	/**
	 * Starts the entry on the app's virtual keypad: its buttons go to the PIN settings as
	 * PinPadActivity.initView hands its own. Returns 0, or -1 without a keypad, for PinPlug to
	 * use PinPadActivity.
	 */
	final int startPin() {
		// A view already collected counts the same as having no keypad.
		final View view = (viewRef == null) ? null : viewRef.get();
		if (view == null || keyIdMap == null)
			return -1;

		final Button[] digits = new Button[10];
		// Button i comes from the i-th constant of IdentificacaoTeclaPIN, so the first ten
		// constants must be the digit keys in the order the PIN settings expect.
		for (int i = 0; i < 10; i++)
			digits[i] = view.findViewById(getKeyId(keyIdMap, IdentificacaoTeclaPIN.values()[i]));
		pinSetting.setButtonNum(digits);
		pinSetting.setButtonCancel(view.findViewById(getKeyId(keyIdMap, IdentificacaoTeclaPIN.TECLA_CANCELA)));
		pinSetting.setButtonDel(view.findViewById(getKeyId(keyIdMap, IdentificacaoTeclaPIN.TECLA_VOLTA)));
		pinSetting.setButtonOK(view.findViewById(getKeyId(keyIdMap, IdentificacaoTeclaPIN.TECLA_CONFIRMA)));
		pinSetting.setButtonKeyboard(view);

		UI.showMessage(message, TipoNotificacao.DSP_INICIA_PIN);
		startPinInput();
		return 0;
	}

	/*
	 * All PIN input operations call this function.
	 * Starts PIN input through the EMV service.
	 * */
	final void startPinInput() {
		log.debug("doStartInputPin started");

		// On null, the entry ends with status -4 and the end message instead of starting input.
		if (emv == null) {
			notifyException("Emv is null");
			return;
		}

		emv.StartPinInput(pinSetting, pinListener);
	}

	private void notifyException(final String msg) {
		log.debug("notifyFinishException :: message = [%s]", msg);

		// Status is set before stopWaiting so the waiting side sees -4 when it wakes.
		PinPlug.setPinStatus(-4);
		PinPlug.stopWaiting();

		UI.showMessage(msg, TipoNotificacao.DSP_ENCERRA_PIN);
	}

	/**
	 * Gives -1 when the key has no id or when the map is null, since that NullPointerException is
	 * caught.
	 */
	static int getKeyId(final Map<IdentificacaoTeclaPIN, Integer> map, final IdentificacaoTeclaPIN key) {
		try {
			final Integer keyId = map.get(key);
			if (keyId == null) {
				return -1;
			} else {
				return keyId;
			}
		} catch (final NullPointerException e) {
			return -1;
		}
	}

	/**
	 * Listener for PIN input events and results.
	 */
	final class PinInputListener implements OnPinInputListener {
		@Override
		public final void onDispalyPin(final int len, final int type) {
			log.debug("onDisplayPin :: pinLength = %d type = %d", len, type);
			log.debug("updatePassword :: len = %d", len);
			// Passes the length the service reports so the UI can refresh its prompt for this
			// entry's message.
			UI.requestPin(message, len);
		}

		@Override
		public final void onSuccess(final byte[] pinblock) { // pinblock is the encrypted PIN block
			log.debug("onSuccess");

			if (pinblock != null) {
				log.debug("pin block length = %d", pinblock.length);
			}

			final int outcome = 0;
			final int error = 0;

			log.debug("notifyFinish :: outcome = %d error = %d", outcome, error);
			// Status, error and block are all set before stopWaiting so the woken caller reads
			// complete results.
			PinPlug.setPinStatus(outcome);
			PinPlug.setPinError(error);
			if (outcome == 0) {
				PinPlug.setPinBlock(pinblock);
			}
			PinPlug.stopWaiting();

			UI.showMessage(message, TipoNotificacao.DSP_ENCERRA_PIN);
		}

		@Override
		public final void onError(int errcode) {
			log.debug("onError :: errCode = %X tries = %d", errcode, triesLeft);

			// With more than one try left, 0x63C0 becomes 0x63C1 and is retried. E.g. triesLeft 3
			// gives 0x63C1, triesLeft becomes 2 and input restarts; with 1 or -1 the code stays
			// 0x63C0 and the entry ends.
			if ((errcode == 0x63C0) && (triesLeft > 1))
				errcode = 0x63C1;

			// These codes count a try and go to applyPinResult, then fall through to end the entry
			// with status -1.
			if ((errcode == 0x6983) || (errcode == 0x6984) || (errcode == 0x63C0)) {
				triesLeft--;
				EMVTransaction.applyPinResult(errcode);
			} else if ((errcode == 0x63C1) || ((errcode & 0xFFF0) == 0x63C0)) {
				triesLeft--;
				EMVTransaction.applyPinResult(errcode);
				log.debug("reInputPin");
				UI.showMessage(message, TipoNotificacao.DSP_INICIA_PIN);
				// Input restarts with the same settings and listener; returning here leaves
				// PinPlug untouched, so its caller keeps waiting.
				startPinInput();
				return;
			}

			final int outcome = -1;

			log.debug("notifyFinish :: outcome = %d error = %d", outcome, errcode);
			PinPlug.setPinStatus(outcome);
			PinPlug.setPinError(errcode);
			if (outcome == 0) {
				PinPlug.setPinBlock(null);
			}
			PinPlug.stopWaiting();
			UI.showMessage(message, TipoNotificacao.DSP_ENCERRA_PIN);
		}

		@Override
		public final void onTimeout() {
			log.debug("onTimeout");

			final int outcome = -3;
			// Timeout ends with status -3 and error 89, cancel with -2 and error 20; neither
			// stores a PIN block.
			final int error = 89;

			log.debug("notifyFinish :: outcome = %d error = %d", outcome, error);
			PinPlug.setPinStatus(outcome);
			PinPlug.setPinError(error);
			if (outcome == 0) {
				PinPlug.setPinBlock(null);
			}
			PinPlug.stopWaiting();

			UI.showMessage(message, TipoNotificacao.DSP_ENCERRA_PIN);
		}

		@Override
		public final void onCancel() {
			log.debug("onCancel");

			final int outcome = -2;
			final int error = 20;

			log.debug("notifyFinish :: outcome = %d error = %d", outcome, error);
			PinPlug.setPinStatus(outcome);
			PinPlug.setPinError(error);
			if (outcome == 0) {
				PinPlug.setPinBlock(null);
			}
			PinPlug.stopWaiting();
			UI.showMessage(message, TipoNotificacao.DSP_ENCERRA_PIN);
		}

		@Override
		public final void onSetDigits(final Object o, final char c) {
			log.debug("onSetDigits c = %c", c);

			// Needs a keypad set through setKeypad, because activityRef is dereferenced to reach
			// the UI thread.
			final TextView tview = (TextView)o;
			final String digit = String.valueOf(c);
			final AtomicBoolean wait = new AtomicBoolean();

			final Runnable command = new Runnable() {
				@Override
				public void run() {
					// The flag is set only for "9", which is the only digit the loop below waits
					// on.
					tview.setText(digit);
					log.debug("onSetDigits digit %s set", digit);

					if (digit.equals("9"))
						wait.set(true);
				}
			};

			// For every other digit this returns at once; for '9' this thread polls every 50 ms,
			// and an interrupt is swallowed so polling continues until the UI has run.
			activityRef.get().runOnUiThread(command);

			// Block until the UI thread has shown the last digit
			while ((c == '9') && (!wait.get()))
				try {
					Thread.sleep(50);
				} catch (final InterruptedException e) { }
			log.debug("onSetDigits return");
		}
	}
}

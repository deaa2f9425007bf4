/*
 * Keeps one process-wide manager that creates each terminal service object (EMV, key manager, card
 * readers, PIN settings, device, system, LED, buzzer) from the application context on first
 * request and caches it for later calls. Each getter checks its own field, so objects are created
 * independently and only when first asked for. getPinSetting depends on the EMV object, so it
 * creates that first. The ready flag is not written here; the service-connect callback in the same
 * package sets and clears it.
 */
package br.com.talrezo.gpos720;

import com.ftpos.library.smartpos.buzzer.Buzzer;
import com.ftpos.library.smartpos.device.Device;
import com.ftpos.library.smartpos.emv.Emv;
import com.ftpos.library.smartpos.icreader.IcReader;
import com.ftpos.library.smartpos.keymanager.KeyManager;
import com.ftpos.library.smartpos.led.Led;
import com.ftpos.library.smartpos.magreader.MagReader;
import com.ftpos.library.smartpos.nfcreader.NfcReader;
import com.ftpos.library.smartpos.pin.PinSeting;
import com.ftpos.library.smartpos.posSystem.PosSystem;
import com.ftpos.library.smartpos.psamreader.PsamReader;

public class DeviceManager {
	Emv emv = null;

	KeyManager keyManager = null;

	IcReader icReader = null;

	NfcReader nfcReader = null;

	MagReader magReader = null;

	PsamReader psamReader = null;

	PinSeting pinSetting = null;

	Device device = null;

	PosSystem posSystem = null;

	Led led = null;

	Buzzer buzzer = null;

	/**
	 * Set true by DeviceServiceCallback.onSuccess after every service is created and false by
	 * onFail; no method in this class reads it.
	 */
	boolean ready = false;

	private static DeviceManager instance = null;

	private DeviceManager() {
	}

	/**
	 * The outer check skips the class lock once the instance exists; the inner check, under the
	 * lock, stops two racing first callers from each building a manager.
	 */
	public static DeviceManager getInstance() {
		if (instance == null) {
			synchronized (DeviceManager.class) {
				if (instance == null) {
					instance = new DeviceManager();
				}
			}
		}

		return instance;
	}
	/**
	 * Same pattern in every getter below: an unsynchronized null check, creation from
	 * Content.getAppContext() on first call, then the cached object on each later call.
	 */
	public final Emv getEmv() {
		if (emv == null)
			emv = Emv.getInstance(Content.getAppContext());
		return emv;
	}
	public final KeyManager getKeyManager() {
		if (keyManager == null)
			keyManager = KeyManager.getInstance(Content.getAppContext());
		return keyManager;
	}
	public final IcReader getIcReader() {
		if (icReader == null)
			icReader = IcReader.getInstance(Content.getAppContext());
		return icReader;
	}
	public final NfcReader getNfcReader() {
		if (nfcReader == null)
			nfcReader = NfcReader.getInstance(Content.getAppContext());
		return nfcReader;
	}
	public final MagReader getMagReader() {
		if (magReader == null)
			magReader = MagReader.getInstance(Content.getAppContext());
		return magReader;
	}
	public final PsamReader getPsamReader() {
		if (psamReader == null)
			psamReader = PsamReader.getInstance(Content.getAppContext());
		return psamReader;
	}
	public final PinSeting getPinSetting() {
		if (pinSetting == null) {
			// Called for its side effect of creating the key manager before the PIN settings; the
			// returned value is discarded.
			getKeyManager();
			getEmv();
			// The emv field is read directly here because getEmv on the line above has just filled
			// it.
			pinSetting = new PinSeting(Content.getAppContext(), emv);
		}
		return pinSetting;
	}
	public final Device getDevice() {
		if (device == null)
			device = Device.getInstance(Content.getAppContext());
		return device;
	}
	public final PosSystem getPosSystem() {
		if (posSystem == null)
			posSystem = PosSystem.getInstance(Content.getAppContext());
		return posSystem;
	}
	public final Led getLed() {
		if (led == null)
			led = Led.getInstance(Content.getAppContext());
		return led;
	}
	public final Buzzer getBuzzer() {
		if (buzzer == null)
			buzzer = Buzzer.getInstance(Content.getAppContext());
		return buzzer;
	}

	public final void cancelOperation() {
		// getDevice creates the device on first use, so the call that is checked also fills the
		// field that the next line uses.
		if (getDevice() != null)
			device.cancelOperation();
	}
}

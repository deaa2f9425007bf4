/*
 * Terminal-service connection callback that, on success, fills every cached service object in the
 * given DeviceManager and then marks it ready, and on failure only clears the ready flag.
 */
package br.com.talrezo.gpos720;

import com.ftpos.library.smartpos.servicemanager.OnServiceConnectCallback;

final class DeviceServiceCallback implements OnServiceConnectCallback {
	final DeviceManager deviceManager;

	DeviceServiceCallback(final DeviceManager deviceManager) {
		this.deviceManager = deviceManager;
	}

	@Override
	public final void onSuccess() {
		// Create every device service instance once the service is connected
		deviceManager.emv = deviceManager.getEmv();

		deviceManager.keyManager = deviceManager.getKeyManager();

		deviceManager.icReader = deviceManager.getIcReader();

		deviceManager.nfcReader = deviceManager.getNfcReader();

		deviceManager.magReader = deviceManager.getMagReader();

		deviceManager.psamReader = deviceManager.getPsamReader();

		// getPinSetting also ensures the key manager and EMV exist, which the two earlier calls
		// have already done.
		deviceManager.pinSetting = deviceManager.getPinSetting();

		deviceManager.device = deviceManager.getDevice();

		deviceManager.posSystem = deviceManager.getPosSystem();

		deviceManager.led = deviceManager.getLed();

		deviceManager.buzzer = deviceManager.getBuzzer();

		// Set only after every getter above has returned, so code reading ready == true finds all
		// fields filled.
		deviceManager.ready = true;
	}

	@Override
	public final void onFail(final int reason) {
		// The reason code is ignored, and any service objects already created stay cached.
		deviceManager.ready = false;
	}
}

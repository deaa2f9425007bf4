/*
 * Answers numbered information queries with a string. It reads the customer serial number, the
 * hardware and secure-firmware versions, and kernel or module versions from the device object, and
 * returns fixed text for memory, manufacturer and library version. Kernel versions are looked up
 * by the label held in KernelType, and unknown codes return an empty string. Every query is logged
 * with its code and value.
 */
package br.com.talrezo.gpos720;

import android.os.RemoteException;

import androidx.annotation.Keep;

public class Info {

	enum KernelType {

		EMV ("EMV"),
		ENTRYPOINT ("EntryPoint"),
		PAYPASS ("PayPass"),
		PAYWAVE ("PayWave"),
		EXPRESSPAY ("ExpressPay"),
		DISCOVER ("D-PAS/ZIP"),
		PURE ("pure"),
		PCDSW ("F20-PCD-SW");

		/**
		 * The key under which each version is looked up in the device's name-to-version results.
		 */
		final String label;

		private KernelType(String label) {
			this.label = label;
		}

	}

	private static final IndentLogger log = new IndentLogger(Info.class.getSimpleName());
	
	private Info() {}

	@Keep
	public static String getInfo(int info) {

		// Stays empty for codes that have no case.
		String result = "";

		switch (info) {

		// Customer Serial Number
		case 0x8001:
			try {
				result = DeviceManager.getInstance().getDevice().getCustomerSN();
			} catch (RemoteException ex) {
				// A RemoteException from the serial-number call yields an empty string instead of
				// propagating; no other device call here is guarded.
				result = "";
			}
			break;

		// Hardware Version
		case 0x8002:
			result = DeviceManager.getInstance().getDevice().getHardwareVersion();
			break;

		// Device Memory
		case 0x8003:
			// Formats the fixed model text, a semicolon and 1024MB.
			result = String.format("%s;1024MB", "GPOS720");
			break;

		// Manufacturer
		case 0x8004:
			result = "Fabricante Exemplo";
			break;

		// Secure Firmware Version
		case 0x8006:
			// Keeps characters 7 through 26 of the reported version, 20 characters in all; a
			// string shorter than 27 characters makes substring throw
			// StringIndexOutOfBoundsException.
			result = DeviceManager.getInstance().getDevice().getSecureFirmwareVersion().substring(7, 27);
			break;

		// Interface Library Version
		case 0x8008:
		case 0x8009:
		case 0x800A:
			// Codes 0x8008, 0x8009 and 0x800A all return the same fixed text; %3s right-aligns the
			// first part to at least three characters.
			result = String.format("%3s-%s", "1.12", "220622");
			break;

		// EMV Kernel version
		case 0x8010:
			result = DeviceManager.getInstance().getDevice().getEMVKernelNameVersion().get(KernelType.EMV.label);
			break;

		// PCD Software Version
		case 0x8011:
			// The PCD software version comes from the system-module versions rather than the
			// kernel versions, under the PCDSW label.
			result = DeviceManager.getInstance().getDevice().getSystemModulesVersion().get(KernelType.PCDSW.label);
			break;

		// PayPass Kernel Version
		case 0x8012:
			result = DeviceManager.getInstance().getDevice().getEMVKernelNameVersion().get(KernelType.PAYPASS.label);
			break;

		// PayWave Kernel Version
		case 0x8013:
			result = DeviceManager.getInstance().getDevice().getEMVKernelNameVersion().get(KernelType.PAYWAVE.label);
			break;

		// ExpressPay Kernel Version
		case 0x8014:
			result = DeviceManager.getInstance().getDevice().getEMVKernelNameVersion().get(KernelType.EXPRESSPAY.label);
			break;

		// Discover Kernel Version
		case 0x8015:
			result = DeviceManager.getInstance().getDevice().getEMVKernelNameVersion().get(KernelType.DISCOVER.label);
			break;

		// Pure Kernel Version
		case 0x8016:
			result = DeviceManager.getInstance().getDevice().getEMVKernelNameVersion().get(KernelType.PURE.label);
			break;

		default:
			break;
		}

		log.debug("getInfo :: info = [%X] value = [%s]", info, result);

		return result;
	}

}

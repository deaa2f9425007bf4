package br.com.talrezo.gpos720;

/**
 * Polls every 100 ms while PinPlug.pinActive is true and runs cancelPinDialog whenever testCancel
 * reports a cancel request.
 */
final class PinPlug$1 implements Runnable {
    public void run() {
        while(PinPlug.pinActive) {
            if (PinPlug.testCancel()) PinPlug.cancelPinDialog();

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                PinPlug.log.debug(e.toString());
            }
        }

        PinPlug.log.debug("</PinPlug.checkCancel> - Stopped");
    }
}

package app.ui.main;

class ResetFlagRunnable implements Runnable {

    @Override
    public void run() {
        // The flag is always cleared, but requestYandexPayResult runs only while busy is false.
        inputHandler.paymentDone = false;
        if (!inputHandler.busy)
            inputHandler.requestYandexPayResult();
    }

    final MainFragment.InputEventHandler inputHandler;

    ResetFlagRunnable(MainFragment.InputEventHandler inputHandler) {
        this.inputHandler = inputHandler;
    }
}

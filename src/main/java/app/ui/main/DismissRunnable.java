/*
 * Posted to the main thread once loading ends; passes its progress dialog to the fragment's
 * onWaitFinished.
 */
package app.ui.main;

import android.app.ProgressDialog;

class DismissRunnable implements Runnable {
   final ReceiptFragment owner;
   final ProgressDialog progress;

   DismissRunnable(ReceiptFragment f, ProgressDialog p) {
      owner = f;
      progress = p;
   }

   @Override
   public void run() {
      owner.onWaitFinished(progress);
   }
}

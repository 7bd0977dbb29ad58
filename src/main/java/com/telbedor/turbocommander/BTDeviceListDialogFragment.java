package com.telbedor.turbocommander;

import android.app.DialogFragment;

/**
 * Declares only the callback interface; the dialog itself adds nothing to DialogFragment.
 */
public class BTDeviceListDialogFragment extends DialogFragment {
    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks. */
    public interface BTDeviceListDialogListener {
        public void onBTDeviceChosen();
    }
}

package com.telbedor.turbocommander;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Set;

/**
 * Lists bonded devices, saves the auto-connect choice, and hands the chosen address to the host
 * activity.
 */
public class ConnectDeviceDialogFragment extends DialogFragment {
    /** The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive events from this dialog.
     */
    public interface ConnectDeviceDialogListener {
        /** Used to report what Bluetooth device to connect to. */
        public void onDeviceClick(DialogFragment dialog, String address);
    }

    ConnectDeviceDialogListener mListener;
    ArrayList<String> mDeviceNames;
    ArrayList<String> mDeviceAddresses;
    CheckBox autoConnect;
    SharedPreferences sharedPref;

    /** Override the onAttach() method to instantiate the ConnectDeviceDialogListener. */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface.
        // If not, it throws an exception
        mListener = (ConnectDeviceDialogListener) activity;
    }

    /** Override the onCreateDialog() method to instantiate and return
     * the Connect Device dialog. */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

        // Names and addresses are parallel lists: a list position indexes both, so they must
        // always be filled together and in the same order.
        mDeviceNames = new ArrayList<String>();
        mDeviceAddresses = new ArrayList<String>();

        for (BluetoothDevice dev : pairedDevices) {
            mDeviceNames.add(dev.getName());
            mDeviceAddresses.add(dev.getAddress());
        }

        // Use the Builder class for convenient dialog construction.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Inflate the dialog layout
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_connect_device, null);

        builder.setView(v)
                .setTitle(R.string.connect_device_title);

        builder.setNeutralButton(R.string.button_pair, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(intent);
            }
        });

        autoConnect = (CheckBox)v.findViewById(R.id.autoConnect);
        sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Only the checkbox's initial state comes from preferences; the previously stored device
        // is not preselected here.
        boolean useLastDeviceByDefault = sharedPref.getBoolean("pref_connect_automatically",
                false);
        autoConnect.setChecked(useLastDeviceByDefault);

        // Create the ListView to hold the device choices
        ListView deviceList = (ListView)v.findViewById(R.id.deviceList);

        ArrayAdapter<String> listArrayAdapter = new ArrayAdapter<String>(
                getActivity(), android.R.layout.simple_list_item_1, mDeviceNames);

        deviceList.setAdapter(listArrayAdapter);

        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String selectedAddress = mDeviceAddresses.get(position);
                boolean isAutoConnect = autoConnect.isChecked();

                // The auto-connect flag is always saved, but the address only when it is checked,
                // so unchecking leaves the last stored address in place.
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("pref_connect_automatically", isAutoConnect);

                if (isAutoConnect) {
                    editor.putString("pref_bluetooth_dev", selectedAddress);
                }
                // commit() writes synchronously, so the preferences are stored before the listener
                // is told.
                editor.commit();

                // The listener runs before dismiss(), while the fragment is still attached.
                mListener.onDeviceClick(ConnectDeviceDialogFragment.this, selectedAddress);
                ConnectDeviceDialogFragment.this.dismiss();
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }
}

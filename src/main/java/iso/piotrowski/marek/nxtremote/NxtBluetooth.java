package iso.piotrowski.marek.nxtremote;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Set;

/**
 * Wraps the adapter, device discovery and the connection to one NXT. One receiver gets
 * connect/disconnect events from the constructor and found devices from each search.
 */
public class NxtBluetooth {
    public static final int REQUEST_ENABLE_BT = 1;
    private BluetoothAdapter bluetoothAdapter;
    private boolean bluetoothPresent = false;
    private final Activity mainActivity;
    private ArrayList<DeviceBT> listOfFoundDevicesBT = new ArrayList<DeviceBT>();
    private FoundDevicesListener foundDevicesListener;
    private NxtBluetoothListener nxtBluetoothListener;
    private NxtBluetoothDataListener bluetoothDataListener;
    private BTConnection btConnection;
    private BTCommunication btCommunication;

    public class DeviceBT {
        String name;
        String address;

        public DeviceBT(String name, String address) {
            this.name = name;
            this.address = address;
        }

        @Override
        public String toString() {
            return (name + " [" + address + "]");
        }
    }

    /**
     * Defines a listener to get list of devices, e.g. to fill spinner list to select device
     */
    public interface FoundDevicesListener {
        public void onDeviceFound(ArrayList<DeviceBT> foundDevices);
    }

    /**
     * Defines a listener for connection status changes
     */
    public interface NxtBluetoothListener {
        public void onConnectionChange(boolean connectionActive);
    }

    /**
     * Defines a listener for messages that come from NXT
     */
    public interface NxtBluetoothDataListener {
        public void onDataRecived(int byteNmbr, byte [] inputBuffer);
    }


    /**
     * class constructor
     *
     * @param activity main activity of the application
     * @param nxtBluetoothListener listener notified about connection changes
     */
    public NxtBluetooth(Activity activity, NxtBluetoothListener nxtBluetoothListener) {
        this.mainActivity = activity;
        this.nxtBluetoothListener = nxtBluetoothListener;
        // Receivers are registered even when there is no adapter. The toast only tells the user.
        if (!checkBluetooth()) {
            Toast toast = Toast.makeText(mainActivity, (mainActivity.getResources().getString(R.string.bt_not_available)), Toast.LENGTH_LONG);
            toast.show();
        }
        IntentFilter intentFilterBTDevices = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        activity.registerReceiver(broadcastReceiverBluetoothDevices, intentFilterBTDevices);
        intentFilterBTDevices = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        activity.registerReceiver(broadcastReceiverBluetoothDevices, intentFilterBTDevices);
    }

    /**
     * Check if device has bluetooth, if not return false
     * Check if bluetooth is ON, if not ask user for bluetooth activation
     * intent
     *
     * @return true if device has a bluetooth adapter
     */
    private boolean checkBluetooth() {
        // Returns true whenever an adapter exists, even if it is off. bluetoothPresent is true
        // only when it is already enabled. The enable request's answer arrives in the activity's
        // onActivityResult with REQUEST_ENABLE_BT.
        boolean btCheckStatus = false;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            bluetoothPresent = false;
        } else {
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableBtIntention = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                mainActivity.startActivityForResult(enableBtIntention, REQUEST_ENABLE_BT);
                bluetoothPresent = false;
            } else {
                bluetoothPresent = true;
            }
            btCheckStatus = true;
        }
        return btCheckStatus;
    }

    /**
     * Function return list of paired bluetooth devices
     *
     * @return list of paired BT devices as ArrayList<DeviceBT>, or null without bluetooth adapter
     */
    public ArrayList<DeviceBT> pairedBluetoothDevices() {
        // Retries the lookup when the constructor found no adapter.
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        // Null means no adapter. An empty list means nothing is paired.
        ArrayList<DeviceBT> pairedBtDevices = null;
        if (bluetoothAdapter != null) {
            Set<BluetoothDevice> pairDevices = bluetoothAdapter.getBondedDevices();
            pairedBtDevices = new ArrayList<DeviceBT>();
            if (pairDevices.size() > 0) {
                for (BluetoothDevice device : pairDevices) {
                    pairedBtDevices.add(new DeviceBT(device.getName(), device.getAddress()));
                }
            }
        }
        return pairedBtDevices;
    }

    /**
     * Function starts processes to find available bluetooth devices
     */
    public void startBluetoothDeviceSearch(FoundDevicesListener foundDevicesListener) {
        this.foundDevicesListener = foundDevicesListener;
        // Clears the last search's results. The listener gets this same list instance on every
        // find, growing by one device each time.
        listOfFoundDevicesBT.clear();
        IntentFilter intentFilterBTDevices = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // Each search registers the receiver for ACTION_FOUND. Connection events were registered
        // in the constructor.
        mainActivity.registerReceiver(broadcastReceiverBluetoothDevices, intentFilterBTDevices);
        // bluetoothAdapter must be non-null here.
        bluetoothAdapter.startDiscovery();
    }

    /**
     * receiver for discovered BT devices and for connection changes
     */
    private final BroadcastReceiver broadcastReceiverBluetoothDevices = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Devices that report no name are skipped. foundDevicesListener is set by
                // startBluetoothDeviceSearch before discovery starts.
                if (device.getName() != null) {
                    listOfFoundDevicesBT.add(new DeviceBT(device.getName(), device.getAddress()));
                    foundDevicesListener.onDeviceFound(listOfFoundDevicesBT);
                }
            }
            // ACL events from any device, not only the NXT, are passed on as connection changes.
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                if (nxtBluetoothListener != null) {
                    nxtBluetoothListener.onConnectionChange(true);
                }
            }
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                if (nxtBluetoothListener != null) {
                    nxtBluetoothListener.onConnectionChange(false);
                }
            }
        }
    };

    /**
     * Function initialize connection between BT of android device and BT of NXT device
     * @param device NXT device to connect to
     */
    public void connect(DeviceBT device) {
        // device.address must be a valid Bluetooth address, or getRemoteDevice throws
        // IllegalArgumentException.
        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(device.address);
        Log.d("NxtBluetooth", "connecting...");

        btConnection = new BTConnection(bluetoothDevice, new BTConnection.BTConnectionListener() {
            @Override
            public void onChanelCommunicationReady(BTCommunication _btCommunication) {
                // The channel exists only after this callback. Until then send returns false.
                btCommunication = _btCommunication;
            }

            @Override
            public void onConnectionChange(boolean connectionActive) {
                if (nxtBluetoothListener != null) {
                    nxtBluetoothListener.onConnectionChange(connectionActive);
                }
            }

            @Override
            public void onDataRecived(int bytes, byte[] inputBuffer) {
                // Replies go to whichever listener was passed to the latest send that found a
                // channel.
                if (NxtBluetooth.this.bluetoothDataListener != null) {
                    bluetoothDataListener.onDataRecived(bytes, inputBuffer);
                }
            }
        });
        btConnection.start();
    }

    /**
     * Function close all BT connections
     */
    public void closeConnection() {
        // Each part is cancelled only if it was created. Both may be null before connect.
        if (btCommunication != null) {
            btCommunication.cancel();
            // send reports false again once the channel is closed.
            btCommunication = null;
        }
        if (btConnection != null) {
            btConnection.cancel();
        }
    }

    /**
     * Function send message to NXT device
     * @param message array of byte, which will be send to NXT device
     * @param _bluetoothDataListener listener which will handle messages from NXT regarding data send request
     * @return true if data was sent, or false is it is not possible
     */
    public boolean send(byte[] message, NxtBluetoothDataListener _bluetoothDataListener){
        boolean dataSend = false;
        if(btCommunication != null){
            // The listener is replaced only when a write is attempted. With no channel the
            // previous listener stays.
            bluetoothDataListener = _bluetoothDataListener;
            btCommunication.write(message);
            dataSend = true;
        }
        return dataSend;
    }

    public boolean isBluetoothPresent(){
        return bluetoothPresent;
    }
}

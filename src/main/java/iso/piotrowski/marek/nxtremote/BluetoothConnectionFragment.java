/*
 * Screen for finding, choosing and connecting to a Bluetooth device, plus a test that sends motor
 * commands. onActivityCreated creates the shared Tools.nxtBluetooth, fills the list with paired
 * devices, records the tapped row as the chosen device and wires four buttons to onClick. The
 * buttons then start a search, connect to the chosen device, send the test commands or close the
 * connection, all through Tools.nxtBluetooth, so startBluetooth has to run first. Connection
 * status is shown by the listener given to NxtBluetooth.
 */
package iso.piotrowski.marek.nxtremote;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 */
public class BluetoothConnectionFragment extends Fragment implements View.OnClickListener, NxtBluetooth.NxtBluetoothDataListener {

    /**
     * Backs the list view and is replaced together with its adapter, so a tapped row position
     * always indexes the list being shown.
     */
    private ArrayList<NxtBluetooth.DeviceBT> deviceBTArrayList;
    /**
     * Row currently highlighted, kept so its highlight can be reset when another row is tapped.
     */
    private View rememberedView;
    /**
     * Device chosen by a tap; null until one is picked, which startConnectingDevices checks.
     */
    private NxtBluetooth.DeviceBT deviceBT;

    public BluetoothConnectionFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_bluetooth_connection, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        startBluetooth();

        ListView devicesList = (ListView) getActivity().findViewById(R.id.bluetooth_devices_list);
        devicesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Toast.makeText(getActivity().getBaseContext(), deviceBTArrayList.get(position).name, Toast.LENGTH_SHORT).show();
                view.setBackgroundColor(Color.LTGRAY);
                // The earlier row turns white only when a different row is tapped; tapping the
                // same row again keeps it grey.
                if (rememberedView != null && !rememberedView.equals(view)) {
                    rememberedView.setBackgroundColor(Color.WHITE);
                }
                rememberedView = view;
                deviceBT = deviceBTArrayList.get(position);
            }
        });

        setButtonsListener();
    }


    public void startBluetooth() {

        // Replaces any earlier NxtBluetooth in the static Tools field, which the control fragment
        // also sends through. The listener looks up the status view on each change and skips the
        // update when that view is not in the current layout.
        Tools.nxtBluetooth = new NxtBluetooth(getActivity(), new NxtBluetooth.NxtBluetoothListener() {
            @Override
            public void onConnectionChange(boolean active) {
                TextView connectionStatus = (TextView) getActivity().findViewById(R.id.connection_status);
                if (connectionStatus != null) {
                    connectionStatus.setText(active ? "Connected" : "Disconnected");
                    connectionStatus.setTextColor(active ? Color.GREEN : Color.BLACK);
                }
            }
        });
        // Without Bluetooth hardware no paired devices are read and the list stays empty.
        if (Tools.nxtBluetooth.isBluetoothPresent()) {

            pairedDeviceBT(getActivity());
        }
    }


    public void pairedDeviceBT(Activity activity) {

        // Any exception while reading paired devices or binding the list is swallowed, leaving the
        // list as it was.
        try {
            if (Tools.nxtBluetooth != null) {
                deviceBTArrayList = Tools.nxtBluetooth.pairedBluetoothDevices();
                ArrayAdapter<NxtBluetooth.DeviceBT> deviceAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_checked, deviceBTArrayList);
                ListView pairedDevicesList = (ListView) activity.findViewById(R.id.bluetooth_devices_list);
                pairedDevicesList.setAdapter(deviceAdapter);
            }
        } catch (Exception e) {
        }
    }

    public void startSearchingDevices(View v) {

        final Activity activity = getActivity();
        progressVisibility(true);
        // A hide is scheduled 10 s ahead, so the bar disappears even if no device is ever
        // reported.
        progressVisibility(false, 10000);
        Tools.nxtBluetooth.startBluetoothDeviceSearch(new NxtBluetooth.FoundDevicesListener() {
            @Override
            public void onDeviceFound(ArrayList<NxtBluetooth.DeviceBT> listOfFoundDevices) {
                deviceBTArrayList = listOfFoundDevices;
                ArrayAdapter<NxtBluetooth.DeviceBT> deviceAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_checked, listOfFoundDevices);
                ListView foundDevicesList = (ListView) getActivity().findViewById(R.id.bluetooth_devices_list);
                foundDevicesList.setAdapter(deviceAdapter);
                // Each report schedules another hide 6 s later, and whichever hide falls due first
                // clears the bar: a device found at 2 s hides it at 8 s, before the 10 s fallback.
                progressVisibility(false, 6000);
            }
        });
    }

    public void startConnectingDevices(View v) {
        // A row must have been picked; otherwise a hint toast is shown and no connect is
        // attempted.
        if (deviceBT != null) {
            Tools.nxtBluetooth.connect(deviceBT);
            Log.d("NxtMainActivity", "connecting");
        } else {
            Toast.makeText(getActivity(), R.string.select_device, Toast.LENGTH_SHORT).show();
        }
    }

    void progressVisibility(boolean visible) {
        // A zero delay still posts the hide to the message loop, so with false the bar goes away
        // on the next pass rather than at once.
        progressVisibility(visible, 0);
    }

    /**
     * Showing happens immediately; hiding is always posted to a Handler on the calling thread
     * after the given delay.
     */
    void progressVisibility(boolean visible, int timeMilisecond) {
        if (!visible) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // The fragment may have left its activity before the delay ran out.
                    if (getActivity() != null) {
                        ProgressBar progressBar = (ProgressBar) getActivity().findViewById(R.id.progressBar);
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                }
            }, timeMilisecond);
        } else {
            ProgressBar progressBar = (ProgressBar) getActivity().findViewById(R.id.progressBar);
            progressBar.setVisibility(View.VISIBLE);
        }
    }


    public void closeConnectingDevices(View v) {
        Tools.nxtBluetooth.closeConnection();
    }

    @Override
    public void onDataRecived(int length, byte[] buffer) {

    }

    /**
     * Builds forward commands at power 75 for outputs A, B and C and sends them one after another;
     * this fragment is the data listener, and its empty onDataRecived drops any reply.
     */
    public void sendToDevice(View v) {
        Motor motorA = Motor.makeMotor(Motor.MotorOutput.Motor_A, Motor.Direction.Forward, (byte) 75, Motor.RunState.Idle);
        Motor motorB = Motor.makeMotor(Motor.MotorOutput.Motor_B, Motor.Direction.Forward, (byte) 75, Motor.RunState.Idle);
        Motor motorC = Motor.makeMotor(Motor.MotorOutput.Motor_C, Motor.Direction.Forward, (byte) 75, Motor.RunState.Idle);
        Tools.nxtBluetooth.send(motorA.getMessage(), this);
        Tools.nxtBluetooth.send(motorB.getMessage(), this);
        Tools.nxtBluetooth.send(motorC.getMessage(), this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.start_searching_devices:
                startSearchingDevices(v);
                break;
            case R.id.start_connecting_devices:
                startConnectingDevices(v);
                break;
            case R.id.send_to_device:
                sendToDevice(v);
                break;
            case R.id.close_connecting_devices:
                closeConnectingDevices(v);
                break;
        }
    }

    /**
     * Each button is looked up through getActivity(), so this needs the fragment's layout already
     * attached to the activity.
     */
    void setButtonsListener() {
        Button startSearchingDevices = (Button) getActivity().findViewById(R.id.start_searching_devices);
        startSearchingDevices.setOnClickListener(this);
        Button startConnectingDevices = (Button) getActivity().findViewById(R.id.start_connecting_devices);
        startConnectingDevices.setOnClickListener(this);
        Button sendToDeviceButton = (Button) getActivity().findViewById(R.id.send_to_device);
        sendToDeviceButton.setOnClickListener(this);
        Button closeConnectingDevices = (Button) getActivity().findViewById(R.id.close_connecting_devices);
        closeConnectingDevices.setOnClickListener(this);
    }

}

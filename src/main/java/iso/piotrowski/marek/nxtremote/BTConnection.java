/*
 * Opens an RFCOMM Bluetooth link to one device on its own thread and reports the outcome to a
 * BTConnectionListener. The constructor creates the socket, run blocks in connect, and on success
 * hands the socket to a new BTCommunication thread. Each result is posted as a message to
 * handlerBTC, which turns it into listener calls on the handler's thread. On success
 * CONNECTION_CHANGE is posted before CHANEL_READY, and received bytes later arrive as
 * BT_MESSAGE_READ.
 */
package iso.piotrowski.marek.nxtremote;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class BTConnection extends Thread {

    private BluetoothDevice bluetoothDevice;
    private BluetoothSocket bluetoothSocket;
    /**
     * The well-known Serial Port Profile UUID, used to find the matching service record on the
     * remote device.
     */
    private UUID BluetoothUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    private BTConnectionListener btConnectionListener;
    private BTCommunication btCommunication;

    public BTConnection(BluetoothDevice bluetoothDevice, BTConnectionListener btConnectionListener) {
        BluetoothSocket tmp = null;
        this.bluetoothDevice = bluetoothDevice;
        this.btConnectionListener = btConnectionListener;

        // On any exception the socket field is left null, and run reports a failed connect.
        try {
            tmp = bluetoothDevice.createRfcommSocketToServiceRecord(BluetoothUID);
            Log.d("BTConnection", "creating socket");
        } catch (Exception e) {
        }
        bluetoothSocket = tmp;
    }

    /**
     * Blocks until connect succeeds or fails, then reports CONNECTION_CHANGE with arg1 set to 1
     * or 0.
     */
    public void run() {

        if (bluetoothSocket == null) {
            Message message = handlerBTC.obtainMessage(Tools.CONNECTION_CHANGE);
            message.arg1 = 0;
            handlerBTC.sendMessage(message);
            return;
        }
        try {
            bluetoothSocket.connect();
            Log.d("BTConnection", "connect to socket");
            // arg1 1 = connected
            Message message = handlerBTC.obtainMessage(Tools.CONNECTION_CHANGE);
            message.arg1 = 1;
            handlerBTC.sendMessage(message);
        } catch (IOException e) {
            // A failed connect closes the socket before reporting 0, so the thread ends without
            // leaving it open.
            try {
                bluetoothSocket.close();
                Log.d("BTConnection", "something goes wrong connection close");
            } catch (IOException ee) {
            }
            Message message = handlerBTC.obtainMessage(Tools.CONNECTION_CHANGE);
            message.arg1 = 0;
            handlerBTC.sendMessage(message);
            return;
        }

        // Reached only after connect returned normally.
        manageConnection(bluetoothSocket);
    }

    /**
     * Closing the socket from another thread makes a blocked connect in run fail, which then posts
     * its own failure message. The listener here is called directly on the calling thread, not
     * through handlerBTC, and is not called at all if close throws.
     */
    public void cancel() {
        try {
            if (bluetoothSocket != null) {
                bluetoothSocket.close();
            }
            btConnectionListener.onConnectionChange(false);
        } catch (IOException e) {
        }
    }

    private void manageConnection(BluetoothSocket bluetoothSocket) {
        Log.d("BTConnection", "manageConnection");
        // btCommunication is assigned before CHANEL_READY is posted, so when that message is
        // handled the listener and getBtCommunication both see the new object.
        btCommunication = new BTCommunication(bluetoothSocket, handlerBTC);
        btCommunication.start();
        Message message = handlerBTC.obtainMessage(Tools.CHANEL_READY);
        handlerBTC.sendMessage(message);


    }

    /**
     * Created without an explicit Looper, so it is bound to the thread that constructs this
     * BTConnection; messages sent from run and from BTCommunication are handled there, not on the
     * connection thread.
     */
    private final Handler handlerBTC = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // BT_MESSAGE_READ carries arg1 as the length and the bytes under the key "message".
            switch (msg.what) {
                case Tools.BT_MESSAGE_READ:
                    btConnectionListener.onDataRecived(msg.arg1,msg.getData().getByteArray("message"));
                    break;
                case Tools.CHANEL_READY:
                    btConnectionListener.onChanelCommunicationReady(btCommunication);
                    break;
                case Tools.CONNECTION_CHANGE:
                    btConnectionListener.onConnectionChange(msg.arg1==1?true:false);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public interface BTConnectionListener{
        void onChanelCommunicationReady(BTCommunication btCommunication);
        void onConnectionChange(boolean connected);
        void onDataRecived(int length, byte[] buffer);
    }

    /**
     * Null until a connect succeeds and manageConnection has run.
     */
    public BTCommunication getBtCommunication() {
        return btCommunication;
    }


}

/*
 * Runs a reader thread over a Bluetooth socket that is already connected. Each chunk it reads
 * becomes a handler message. Other threads call write and cancel on the same socket. Closing the
 * socket through cancel is the only stop the class offers, apart from the stream ending.
 */
package iso.piotrowski.marek.nxtremote;

import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Thread over a connected socket. Each read is handed to the handler as message
 * Tools.BT_MESSAGE_READ, with arg1 the number of bytes and the bytes under the key "message".
 */
public class BTCommunication extends Thread {
    private final BluetoothSocket bluetoothSocket;
    private final Handler handler;

    public BTCommunication(BluetoothSocket bluetoothSocket, Handler handler) {
        this.bluetoothSocket = bluetoothSocket;
        this.handler = handler;
    }

    /**
     * Reads until the stream fails or ends.
     */
    public void run() {
        byte[] buffer = new byte[1024];
        try {
            InputStream inputStream = bluetoothSocket.getInputStream();
            int bytes;
            // read returns -1 at end of stream, which leaves the loop. A read of 0 bytes still
            // posts a message with an empty array.
            while ((bytes = inputStream.read(buffer)) >= 0) {
                Message message = handler.obtainMessage(Tools.BT_MESSAGE_READ);
                message.arg1 = bytes;
                Bundle data = new Bundle();
                // Copies only the bytes read, so the next read can reuse buffer while the handler
                // side still holds this message; for example, a 5-byte read posts a 5-byte array.
                data.putByteArray("message", Arrays.copyOf(buffer, bytes));
                message.setData(data);
                handler.sendMessage(message);
            }
        } catch (IOException e) {
            Log.d("BTCommunication", "reading stopped");
        }
    }

    public void write(byte[] bytes) {
        try {
            // A failed write is only logged, so the caller gets no sign that the bytes did not go
            // out.
            bluetoothSocket.getOutputStream().write(bytes);
        } catch (IOException e) {
            Log.d("BTCommunication", "write failed");
        }
    }

    public void cancel() {
        try {
            bluetoothSocket.close();
        } catch (IOException e) {
        }
    }
}

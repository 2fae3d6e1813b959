/*
 * Shared fixture for the Bluetooth tests. Each test sets the shadow adapter's enabled flag and
 * bonded devices, then starts NxtMainActivity through an ActivityController. Helpers click views,
 * pick list rows, move the main looper forward and poll for conditions. Tests that connect first
 * create socket on the brick. Its output sink is read with sent to check the exact bytes the app
 * wrote, and its input feeder plays the brick's replies.
 */
package iso.piotrowski.marek.nxtremote;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.widget.ListView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.DataInputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Starts NxtMainActivity on Robolectric's shadow Bluetooth stack, which stands in for the phone's
 * adapter and for the brick.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BrickTestBase {
    static final String ADDRESS = "00:16:53:0A:0B:0C";
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    BluetoothDevice brick = device("NXT", ADDRESS);
    /** The socket every connection in a test gets: its sink holds what the app wrote. */
    BluetoothSocket socket;
    ActivityController<NxtMainActivity> controller;
    NxtMainActivity activity;

    BluetoothDevice device(String name, String address) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    void start(boolean enabled, BluetoothDevice... paired) {
        shadowOf(adapter).setEnabled(enabled);
        // Set before setup, so the activity sees these devices from its very first start.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(paired)));
        controller = Robolectric.buildActivity(NxtMainActivity.class).setup();
        activity = controller.get();
        // Runs the work that starting posted to the main looper, so the views show it before any
        // check.
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void idleFor(long milliseconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    ListView list() {
        return (ListView) activity.findViewById(R.id.bluetooth_devices_list);
    }

    void pick(int position) {
        // Idles first so the rows are laid out; getChildAt returns null for a position with no
        // child view.
        idle();
        list().performItemClick(list().getChildAt(position), position, position);
    }

    void click(int id) {
        activity.findViewById(id).performClick();
    }

    void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart, for about five seconds. Each round runs the main
        // looper so that messages posted from other threads get handled. The final assert fails
        // the test if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Starts with the brick paired, picks it, connects and waits for the channel. */
    void connect() throws Exception {
        start(true, brick);
        socket = brick.createRfcommSocketToServiceRecord(UUID.randomUUID());
        pick(0);
        click(R.id.start_connecting_devices);
        // A true result from send is taken as the sign that the channel is open; until then, the
        // empty array is retried with a null listener.
        waitFor(() -> Tools.nxtBluetooth.send(new byte[0], null));
    }

    byte[] sent(int length) throws IOException {
        byte[] bytes = new byte[length];
        // readFully takes exactly length bytes, so successive calls return successive commands in
        // the order they were written.
        new DataInputStream(shadowOf(socket).getOutputStreamSink()).readFully(bytes);
        return bytes;
    }

    static byte[] motor(int output, int power, int runState) {
        // output, power and runState are cast into bytes 4, 5 and 9; a negative power such as -80
        // becomes its two's-complement byte.
        return new byte[] {12, 0, 0, 4, (byte) output, (byte) power, 1, 0, 0, (byte) runState, 0, 0, 0, 0};
    }

    /** Ends the app's reading thread, which the socket's close does not wake. */
    @After
    public void closeBrick() throws IOException {
        // Null when the test never created a socket.
        if (socket != null) {
            shadowOf(socket).getInputStreamFeeder().close();
        }
    }
}

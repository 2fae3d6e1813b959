/*
 * Drives the connection page of NxtMainActivity on the shadow Bluetooth stack from BrickTestBase.
 * Each test starts the activity with the adapter on or off and a chosen set of paired devices. It
 * then clicks buttons, picks list rows, sends broadcasts and activity results, and moves the main
 * looper's clock forward. It checks the toasts, the device list, the status text and the exact
 * bytes written to the socket. Results that are not ready after a single idle are polled with
 * waitFor.
 */
package iso.piotrowski.marek.nxtremote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

/**
 * Jobs 3 to 9: Bluetooth at start, paired devices, search, pick, connect, send, disconnect.
 */
public class BluetoothConnectionFragmentTest extends BrickTestBase {
    /**
     * A second device address: it is the unnamed device found in the search test and the paired
     * device named Other in the list test.
     */
    private static final String OTHER = "00:16:53:0D:0E:0F";

    private String status() {
        return ((TextView) activity.findViewById(R.id.connection_status)).getText().toString();
    }

    /**
     * Takes the next activity started for a result and checks that it is the enable-Bluetooth
     * request with NxtBluetooth.REQUEST_ENABLE_BT. Its intent can then go back through
     * receiveResult, as if the user had answered the dialog.
     */
    private Intent enableRequest() {
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(NxtBluetooth.REQUEST_ENABLE_BT, request.requestCode);
        return request.intent;
    }

    @Test
    public void adapterOffAsksToEnableAndOkListsPairedDevices() {
        start(false, brick);
        // The adapter is switched on before RESULT_OK arrives, so the code reacting to it finds
        // Bluetooth enabled. idleFor(1000) then runs any queued or delayed main-looper work before
        // the list is read.
        shadowOf(adapter).setEnabled(true);
        shadowOf(activity).receiveResult(enableRequest(), Activity.RESULT_OK, null);
        idleFor(1000);
        assertEquals("NXT [" + ADDRESS + "]", list().getAdapter().getItem(0).toString());
        pick(0);
        assertEquals("NXT", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void adapterOffAndRefusedToastsAndCloses() {
        start(false, brick);
        shadowOf(activity).receiveResult(enableRequest(), Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.bt_not_available), ShadowToast.getTextOfLatestToast());
        // The two idles pin the close to exactly 4000 ms after the refusal: at 3900 ms the
        // activity is still open, and 100 ms later it is finishing.
        idleFor(3900);
        assertFalse(activity.isFinishing());
        idleFor(100);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noAdapterToasts() {
        // Only the toast is checked here; no enable request or paired device is involved.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        start(false);
        assertEquals(activity.getString(R.string.bt_not_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchListsFoundDevicesWithANameOnly() {
        start(true);
        click(R.id.start_searching_devices);
        View progress = activity.findViewById(R.id.progressBar);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertTrue(adapter.isDiscovering());
        // Two ACTION_FOUND broadcasts: the brick has a name and the second device has none, so
        // exactly one row must appear.
        for (BluetoothDevice found : new BluetoothDevice[] {brick, adapter.getRemoteDevice(OTHER)}) {
            activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        }
        idle();
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("NXT [" + ADDRESS + "]", list().getAdapter().getItem(0).toString());
        // 6000 ms of simulated time is enough for the progress bar's delayed hide to run.
        idleFor(6000);
        assertEquals(View.INVISIBLE, progress.getVisibility());
    }

    @Test
    public void leavingDuringASearchLetsTheDelayedHideRun() {
        start(true);
        click(R.id.start_searching_devices);
        // Destroys the activity in the middle of a search, then advances 10000 ms so the delayed
        // task posted by the search runs after the views are gone. The test passes as long as
        // nothing throws.
        controller.pause().stop().destroy();
        idleFor(10000);
    }

    @Test
    public void pairedDevicesAreListedAndPickingARowGreysItAndWhitensThePreviousOne() {
        start(true, brick, device("Other", OTHER));
        // Compared as sets because the order of bonded devices from the shadow adapter is not
        // fixed here.
        assertEquals(new HashSet<>(Arrays.asList("NXT [" + ADDRESS + "]", "Other [" + OTHER + "]")),
                new HashSet<>(Arrays.asList(list().getItemAtPosition(0).toString(), list().getItemAtPosition(1).toString())));
        pick(0);
        pick(1);
        assertEquals(((NxtBluetooth.DeviceBT) list().getItemAtPosition(1)).name, ShadowToast.getTextOfLatestToast());
        // The rows are read as child views, so this relies on both rows being laid out as the
        // list's first two children.
        assertEquals(Color.WHITE, ((ColorDrawable) list().getChildAt(0).getBackground()).getColor());
        assertEquals(Color.LTGRAY, ((ColorDrawable) list().getChildAt(1).getBackground()).getColor());
    }

    @Test
    public void connectWithNothingPickedToasts() {
        start(true, brick);
        click(R.id.start_connecting_devices);
        assertEquals(activity.getString(R.string.select_device), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectShowsConnectedAndDisconnectShowsDisconnected() throws Exception {
        connect();
        assertEquals("Connected", status());
        assertEquals(Color.GREEN, ((TextView) activity.findViewById(R.id.connection_status)).getCurrentTextColor());
        click(R.id.close_connecting_devices);
        assertEquals("Disconnected", status());
    }

    @Test
    public void failingConnectShowsDisconnected() throws Exception {
        start(true, brick);
        // The ACL_CONNECTED broadcast alone sets the status to Connected, so a later change to
        // Disconnected shows the failed connect was handled.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        idle();
        assertEquals("Connected", status());
        // The connection receives this socket, already closed, so the connect attempt fails.
        socket = brick.createRfcommSocketToServiceRecord(UUID.randomUUID());
        socket.close();
        pick(0);
        click(R.id.start_connecting_devices);
        waitFor(() -> status().equals("Disconnected"));
    }

    @Test
    public void connectWithoutASocketShowsDisconnectedAndDisconnectStillWorks() throws Exception {
        start(true, brick);
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        pick(0);
        // The brick now throws SecurityException when asked for a socket, so the connect gets
        // none. The disconnect that follows must still show Disconnected.
        shadowOf(brick).setShouldThrowSecurityExceptions(true);
        click(R.id.start_connecting_devices);
        waitFor(() -> status().equals("Disconnected"));
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        idle();
        click(R.id.close_connecting_devices);
        assertEquals("Disconnected", status());
    }

    @Test
    public void sendWritesTheCommandsForMotorsABAndC() throws Exception {
        connect();
        click(R.id.send_to_device);
        // Commands are read in the order they were written, 14 bytes each, from the socket's sink:
        // outputs 0, 1 and 2, all at power 75.
        assertArrayEquals(motor(0, 75, 0), sent(14));
        assertArrayEquals(motor(1, 75, 0), sent(14));
        assertArrayEquals(motor(2, 75, 0), sent(14));
    }

    @Test
    public void replyReachesTheListenerOfTheLatestSend() throws Exception {
        connect();
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        // The empty send attaches this listener. Bytes that the brick side feeds into the socket's
        // input stream must then come back to it through the reader thread and the handler.
        Tools.nxtBluetooth.send(new byte[0], (length, buffer) -> received.write(buffer, 0, length));
        OutputStream brickOut = shadowOf(socket).getInputStreamFeeder();
        brickOut.write(new byte[] {3, 0, 2, 4, 0});
        brickOut.flush();
        // Polled because the reader thread delivers the bytes asynchronously. The listener may be
        // called more than once, so bytes are gathered until all five have arrived.
        waitFor(() -> received.size() == 5);
        assertArrayEquals(new byte[] {3, 0, 2, 4, 0}, received.toByteArray());
    }
}

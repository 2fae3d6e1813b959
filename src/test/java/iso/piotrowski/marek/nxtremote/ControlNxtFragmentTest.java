/*
 * Tests the control page. After connecting, touch events on the arrow views and accelerometer
 * readings pushed through the shadow sensor manager must become 14-byte motor commands for outputs
 * 1 and 2, read back from the socket's sink. The accelerometer switch picks the steering input:
 * arrow presses when it is off, readings when it is on. A reading is drawn and shown as text
 * whether or not it steers.
 */
package iso.piotrowski.marek.nxtremote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * Jobs 10 and 11: the arrows and the accelerometer drive motors B and C.
 */
public class ControlNxtFragmentTest extends BrickTestBase {
    private final Sensor accelerometer = SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build();
    private ShadowSensorManager sensors;

    @Before
    public void addAccelerometer() {
        sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(accelerometer);
    }

    private void touch(int id, int action) {
        // Only the action varies; the time and both coordinates are 0.
        activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    private void tilt(float x, float y, float z) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {x, y, z}).build());
    }

    private String vectorDisplay() {
        return ((TextView) activity.findViewById(R.id.vector_display)).getText().toString();
    }

    @Test
    public void arrowPressDrivesBAndCAndReleaseStopsThem() throws Exception {
        connect();
        touch(R.id.left_arrow, MotionEvent.ACTION_DOWN);
        // A press sends two commands, output 1 before output 2, with opposite powers for the left
        // turn. The release then sends the same pair at zero power.
        assertArrayEquals(motor(1, 80, 0x20), sent(14));
        assertArrayEquals(motor(2, -80, 0x20), sent(14));
        touch(R.id.left_arrow, MotionEvent.ACTION_UP);
        assertArrayEquals(motor(1, 0, 0), sent(14));
        assertArrayEquals(motor(2, 0, 0), sent(14));
    }

    @Test
    public void withTheSwitchOnAPressSendsNothingAndAReleaseStops() throws Exception {
        connect();
        ((Switch) activity.findViewById(R.id.accelerometer_control)).setChecked(true);
        touch(R.id.up_arrow, MotionEvent.ACTION_DOWN);
        touch(R.id.up_arrow, MotionEvent.ACTION_UP);
        // Only the release's stop pair reaches the sink; available() of 0 afterwards proves the
        // press wrote nothing.
        assertArrayEquals(motor(1, 0, 0), sent(14));
        assertArrayEquals(motor(2, 0, 0), sent(14));
        assertEquals(0, shadowOf(socket).getOutputStreamSink().available());
    }

    @Test
    public void readingIsDrawnAndWithTheSwitchOnSteersBAndC() throws Exception {
        connect();
        // With the switch off, a reading updates the 256-pixel-wide drawing and the x, y, z text
        // but must write nothing to the socket.
        tilt(1, 2.5f, 9.8f);
        BitmapDrawable drawing = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.accelerometer_imageview)).getDrawable();
        assertEquals(256, drawing.getBitmap().getWidth());
        assertTrue(vectorDisplay().contains("x= 1.0\ny= 2.5\nz= 9.8"));
        assertEquals(0, shadowOf(socket).getOutputStreamSink().available());
        ((Switch) activity.findViewById(R.id.accelerometer_control)).setChecked(true);
        // The same reading with the switch on now produces a command pair.
        tilt(1, 2.5f, 9.8f);
        // speed 75, steering 20: B 95 running, C 55 left idle.
        assertArrayEquals(motor(1, 95, 0x20), sent(14));
        assertArrayEquals(motor(2, 55, 0), sent(14));
    }

    @Test
    public void noReadingArrivesAfterPause() {
        start(true);
        // After pause, a reading sent to listeners leaves the vector text empty, so the listener
        // is no longer registered.
        controller.pause();
        tilt(1, 2.5f, 9.8f);
        assertEquals("", vectorDisplay());
    }
}

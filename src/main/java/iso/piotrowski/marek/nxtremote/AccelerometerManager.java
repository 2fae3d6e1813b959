/*
 * Reads the device accelerometer and passes each x, y, z reading to the one AccelerometerListener
 * given at construction. startAccelerometer looks up the default accelerometer and registers this
 * object with the SensorManager, stopAccelerometer unregisters it, and onSensorChanged runs for
 * each sample in between. The latest reading is held in a single Vector that both the listener and
 * toString read.
 */
package iso.piotrowski.marek.nxtremote;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.Vector;

public class AccelerometerManager implements SensorEventListener {

    private Activity activity;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    /**
     * Reused for every sample: it is cleared and refilled in place, and the same instance goes to
     * the listener, so a kept reference changes on the next event.
     */
    private Vector<Float> aVector;
    private boolean error;
    private AccelerometerListener accelerometerListener;

    /**
     * Positions of x, y and z in the vector handed to the listener.
     */
    public static final int VectorX = 0;
    public static final int VectorY = 1;
    public static final int VectorZ = 2;


    public AccelerometerManager(Activity activity, AccelerometerListener accelerometerListener) {
        this.activity = activity;
        this.accelerometerListener = accelerometerListener;
        aVector = new Vector<Float>();
    }

    public void startAccelerometer() {
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Without an accelerometer the error flag is set and nothing is registered, so no reading
        // ever reaches the listener.
        if (accelerometer == null) {
            error = true;
        } else {
            // sampling period in microseconds
            sensorManager.registerListener(this, accelerometer, 1000);
        }
    }

    public void stopAccelerometer() {

        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }


    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            if (sensorEvent.values.length >= 3) {
                aVector.clear();
                aVector.add(sensorEvent.values[0]);
                aVector.add(sensorEvent.values[1]);
                aVector.add(sensorEvent.values[2]);
                if(accelerometerListener!=null){
                    accelerometerListener.onUpdateAccelerometer(aVector);
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    public interface AccelerometerListener{
        void onUpdateAccelerometer(Vector<Float> aVector);
    }

    @Override
    public String toString() {
        String tmpString = "";
        // Returns an empty string until a sample has filled all three slots; each axis gets one
        // decimal, so 0.31, 9.81, 0.0 print as x= 0.3, y= 9.8, z= 0.0 on separate lines.
        if(aVector!=null && aVector.size()>2) {
            tmpString = String.format("x= %2.1f\ny= %2.1f\nz= %2.1f",
                    aVector.elementAt(VectorX),
                    aVector.elementAt(VectorY),
                    aVector.elementAt(VectorZ));
        }
        return tmpString;
    }


}

/*
 * Remote-drive screen: motors B and C are driven either by four arrow images or, while a switch is
 * on, by tilting the phone. onActivityCreated wires the arrows, creates both motors at power 0 and
 * idle, and builds an AccelerometerManager whose readings are drawn as a line from the centre of a
 * 256 by 256 bitmap; onResume and onPause start and stop the sensor. calculateVector maps each
 * reading to five values, and sendVectorToNxt turns the speed and steering values into power for
 * the two motors. Commands go out through the shared Tools.nxtBluetooth and are skipped while it
 * is null.
 */
package iso.piotrowski.marek.nxtremote;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Vector;

/**
 * A simple {@link Fragment} subclass. Drives motors B and C from the arrow buttons or, while the
 * switch is on, from the accelerometer.
 */
public class ControlNxtFragment extends Fragment implements View.OnTouchListener, NxtBluetooth.NxtBluetoothDataListener {

    private AccelerometerManager accelerometerManager;
    /**
     * Reused for every command; each send reads whatever setMotor and setRunState last stored.
     */
    private Motor motorB;
    private Motor motorC;
    /**
     * Positions of the steering and speed values in the vector from calculateVector, after x, y
     * and z at 0 to 2.
     */
    public static final int DIFF_X = 3;
    public static final int SPEED = 4;

    public ControlNxtFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_control_nxt, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setClickableForArrows();
        motorB = Motor.makeMotor(Motor.MotorOutput.Motor_B, Motor.Direction.Forward, (byte) 0, Motor.RunState.Idle);
        motorC = Motor.makeMotor(Motor.MotorOutput.Motor_C, Motor.Direction.Forward, (byte) 0, Motor.RunState.Idle);
        startAccelerometer();
    }

    private void startAccelerometer() {

        // Only constructs the manager; the sensor is registered in onResume, which runs after
        // onActivityCreated.
        accelerometerManager = new AccelerometerManager(getActivity(), new AccelerometerManager.AccelerometerListener() {
            @Override
            public void onUpdateAccelerometer(Vector<Float> aVector) {
                // Every reading is drawn, but it is sent only when the switch is on and a
                // Bluetooth object exists.
                Vector<Integer> tmpVector = drawAccelerometer(aVector);
                Switch accelerometerControl = (Switch) getActivity().findViewById(R.id.accelerometer_control);
                if(accelerometerControl.isChecked() && Tools.nxtBluetooth != null) {
                    sendVectorToNxt(tmpVector);
                }
            }
        });
    }


    /**
     * A new bitmap is built for each reading, and the line ends at the point from calculateVector,
     * so the drawing and the sent values come from the same vector.
     */
    private Vector<Integer> drawAccelerometer(Vector<Float> aVector) {
        Bitmap accBitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        Canvas accCanvas = new Canvas(accBitmap);
        int width = accBitmap.getWidth();
        int height = accBitmap.getHeight();
        int centerX = width / 2;
        int centerY = height / 2;
        Paint accPaint = new Paint();
        accPaint.setARGB(255, 32, 32, 32);
        accPaint.setStrokeWidth(6);
        Vector<Integer> dVector = calculateVector(aVector, width, height);

        accCanvas.drawCircle(centerX, centerY, 8, accPaint);
        accCanvas.drawLine(centerX, centerY, dVector.elementAt(AccelerometerManager.VectorX),
                dVector.elementAt(AccelerometerManager.VectorY), accPaint);

        ImageView accelerometerImage = (ImageView) getActivity().findViewById(R.id.accelerometer_imageview);
        accelerometerImage.setImageBitmap(accBitmap);
        TextView vectorDisplay = (TextView) getActivity().findViewById(R.id.vector_display);
        vectorDisplay.setText("Accelerometer Vector\n" + accelerometerManager.toString()+"\n"+dVector.toString());

        return dVector;
    }

    private Vector<Integer> calculateVector(Vector<Float> aVector, int widthBitmap, int heightBitmap) {
        Vector<Integer> tmpVector = new Vector<>();
        int centerX = widthBitmap / 2;
        int centerY = heightBitmap / 2;
        int maxX = widthBitmap / 2;
        int maxY = heightBitmap / 2;
        // Scales a reading of plus or minus 10 to the bitmap edge around the centre 128: x = 5
        // gives 192, and y = 5 gives 64 because y is flipped, screen y growing downwards.
        float vecX = ((aVector.elementAt(AccelerometerManager.VectorX) * maxX) / 10) + centerX;
        float vecY = ((aVector.elementAt(AccelerometerManager.VectorY) * maxY) / -10) + centerY;
        // Z is scaled by 10 for display only; neither the drawing nor sendVectorToNxt uses it.
        float vecZ = (aVector.elementAt(AccelerometerManager.VectorZ) * 100) / 10;
        float vecSpeed = aVector.elementAt(AccelerometerManager.VectorY);
        // Y tilt becomes speed at 20 per unit plus 25, capped only from above: y = 3 gives 85, y =
        // 5 gives 125 and is cut to 100.
        float speed = (vecSpeed * 100) / 5 + 25;
        if (speed > 100) {
            speed = 100;
        }
        float vecDirection = aVector.elementAt(AccelerometerManager.VectorX);
        // X tilt becomes steering at 20 per unit, likewise capped only from above: x = 2 gives 40.
        float difX = (vecDirection * 100) / 5;
        if (difX > 100) {
            difX = 100;
        }

        tmpVector.clear();
        tmpVector.add((int) vecX);
        tmpVector.add((int) vecY);
        tmpVector.add((int) vecZ);
        tmpVector.add((int) difX);
        tmpVector.add((int) speed);
        return tmpVector;
    }

    private void sendVectorToNxt(Vector<Integer> dVector) {

        // Steering is added for B and subtracted for C; speed 85 and steering 40 give B = 125 and
        // C = 45.
        int speedB = dVector.elementAt(SPEED) + dVector.elementAt(DIFF_X);
        int speedC = dVector.elementAt(SPEED) - dVector.elementAt(DIFF_X);

        // Clamping to plus or minus 99 keeps both values inside the byte range of the casts below,
        // so B = 125 is sent as 99.
        if (speedB > 99) speedB = 99;
        if (speedB < -99) speedB = -99;
        if (speedC > 99) speedC = 99;
        if (speedC < -99) speedC = -99;

        // Both motors are set running first; the checks below then switch either one to idle while
        // its power lies between -64 and 64, so in the example C at 45 goes idle while B runs at
        // 99.
        motorB.setMotor(Motor.Direction.Forward, (byte) speedB, Motor.RunState.Running);
        motorC.setMotor(Motor.Direction.Forward, (byte) speedC, Motor.RunState.Running);

        if (speedB < 65 && speedB > -65) {   // low power: leave the motor idle
            motorB.setRunState(Motor.RunState.Idle);
        }
        if (speedC < 65 && speedC > -65) {   // low power: leave the motor idle
            motorC.setRunState(Motor.RunState.Idle);
        }

        if (Tools.nxtBluetooth != null) {
            Tools.nxtBluetooth.send(motorB.getMessage(),this);
            Tools.nxtBluetooth.send(motorC.getMessage(),this);
        }
    }

    @Override
    public void onResume() {
        if (accelerometerManager != null) {
            accelerometerManager.startAccelerometer();
        }
        super.onResume();
    }


    @Override
    public void onPause() {
        if (accelerometerManager != null) {
            accelerometerManager.stopAccelerometer();
        }
        super.onPause();
    }

    /**
     * onTouch returns false, so each arrow is made long-clickable to let its own touch handling
     * claim ACTION_DOWN; otherwise the view would not receive the later ACTION_UP, and releasing
     * an arrow would send no stop.
     */
    private void setClickableForArrows() {
        ImageView downArrow = (ImageView) getActivity().findViewById(R.id.down_arrow);
        downArrow.setOnTouchListener(this);
        downArrow.setLongClickable(true);
        ImageView upArrow = (ImageView) getActivity().findViewById(R.id.up_arrow);
        upArrow.setOnTouchListener(this);
        upArrow.setLongClickable(true);
        ImageView leftArrow = (ImageView) getActivity().findViewById(R.id.left_arrow);
        leftArrow.setOnTouchListener(this);
        leftArrow.setLongClickable(true);
        ImageView rightArrow = (ImageView) getActivity().findViewById(R.id.right_arrow);
        rightArrow.setOnTouchListener(this);
        rightArrow.setLongClickable(true);

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Switch accelerometerControl = (Switch) getActivity().findViewById(R.id.accelerometer_control);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // With the switch on, pressing an arrow sends nothing and the accelerometer keeps
            // control.
            if (!accelerometerControl.isChecked()) {
                switch (v.getId()) {
                    // Up and down run both motors the same way at power 80; left and right run
                    // them in opposite directions.
                    case R.id.up_arrow:
                        motorB.setMotor(Motor.Direction.Forward, (byte) 80, Motor.RunState.Running);
                        motorC.setMotor(Motor.Direction.Forward, (byte) 80, Motor.RunState.Running);
                        break;
                    case R.id.left_arrow:
                        motorB.setMotor(Motor.Direction.Forward, (byte) 80, Motor.RunState.Running);
                        motorC.setMotor(Motor.Direction.Backward, (byte) 80, Motor.RunState.Running);
                        break;
                    case R.id.down_arrow:
                        motorB.setMotor(Motor.Direction.Backward, (byte) 80, Motor.RunState.Running);
                        motorC.setMotor(Motor.Direction.Backward, (byte) 80, Motor.RunState.Running);
                        break;
                    case R.id.right_arrow:
                        motorB.setMotor(Motor.Direction.Backward, (byte) 80, Motor.RunState.Running);
                        motorC.setMotor(Motor.Direction.Forward, (byte) 80, Motor.RunState.Running);
                        break;
                }
                if (Tools.nxtBluetooth != null) {
                    Tools.nxtBluetooth.send(motorB.getMessage(),this);
                    Tools.nxtBluetooth.send(motorC.getMessage(),this);
                }
            }
        }

        // Release always sends power 0 and idle to both motors, even with the switch on, so
        // lifting a finger from an arrow also stops tilt driving until the next reading.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            motorB.setMotor(Motor.Direction.Forward, (byte) 0, Motor.RunState.Idle);
            motorC.setMotor(Motor.Direction.Forward, (byte) 0, Motor.RunState.Idle);
            if (Tools.nxtBluetooth != null) {
                Tools.nxtBluetooth.send(motorB.getMessage(),this);
                Tools.nxtBluetooth.send(motorC.getMessage(),this);
            }
        }
        return false;
    }


    /**
     * Replies from the device are ignored on this screen.
     */
    @Override
    public void onDataRecived(int length, byte[] buffer) {

    }
}

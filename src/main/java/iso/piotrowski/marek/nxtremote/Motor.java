/*
 * Holds the settings of one motor output and packs them into a 14-byte command that callers fetch
 * with getMessage. A Motor comes only from makeMotor and can then be changed through setMotor, the
 * setters or speedUp and speedDown. Each getMessage call rewrites the single message array from
 * the current fields before returning it. The nested enums supply the byte codes for output, run
 * state and mode, and MessageIndex fixes where each field sits in the array.
 */
package iso.piotrowski.marek.nxtremote;

public class Motor implements MessegNxt {
    private MotorOutput motorOutput;
    private Direction direction;
    private byte motorSpeed;
    private RunState runState;
    /**
     * Every getMessage call reuses this array, so an array it returned is overwritten when
     * getMessage is called again on this Motor.
     */
    private byte [] message = new byte[14];
    /**
     * Private so that instances come only from makeMotor, which sets all four fields.
     */
    private Motor(){}

    public static Motor makeMotor(MotorOutput motorOutput, Direction direction, byte motorSpeed, RunState runState){
        Motor tmpMotor = new Motor();
        tmpMotor.setMotorOutput(motorOutput);
        tmpMotor.setDirection(direction);
        tmpMotor.setMotorSpeed(motorSpeed);
        tmpMotor.setRunState(runState);
        return tmpMotor;
    }

    public void setMotor(Direction direction, byte motorSpeed, RunState runState){
        setDirection(direction);
        setMotorSpeed(motorSpeed);
        setRunState(runState);
    }

    /**
     * Fills all 14 slots in place. motorOutput and runState must be non-null here or their getter
     * calls throw NullPointerException. Any direction other than Forward, null included, takes the
     * negated branch.
     */
    private void buildMessage(){
        // 12 is the count of bytes after the two length bytes: 14 slots minus indices 0 and 1.
        message[MessageIndex.LengthLsb.getIndex()] = 12;
        message[MessageIndex.LengthMsb.getIndex()] = 0;
        message[MessageIndex.TypeComand.getIndex()] = 0;
        message[MessageIndex.MotorType.getIndex()] = 4;
        message[MessageIndex.MotorOutput.getIndex()] = motorOutput.getMotor();
        if (this.direction == Direction.Forward) {
            message[MessageIndex.MotorSpeed.getIndex()] = motorSpeed;
        } else {
            // Backward sends the negated speed, for example a stored speed of 50 becomes the byte
            // -50.
            message[MessageIndex.MotorSpeed.getIndex()] = (byte)(motorSpeed*-1);
        }
        // Mode is always MotorOn, whatever the other fields hold.
        message[MessageIndex.Mode.getIndex()] = MotorMode.MotorOn.getMode();
        message[MessageIndex.Regulation.getIndex()] = 0;
        message[MessageIndex.TurnRatio.getIndex()] = 0;
        message[MessageIndex.RunState.getIndex()] = runState.getRunState();
        message[MessageIndex.TachoLimitLsb.getIndex()] = 0;
        message[MessageIndex.TachoLimit1.getIndex()] = 0;
        message[MessageIndex.TachoLimit2.getIndex()] = 0;
        message[MessageIndex.TachoLimitMsb.getIndex()] = 0;
    }

    public void speedUp(){
        motorSpeed++;
        // Caps the stored speed at 100, so calling this at 100 leaves it at 100.
        if (motorSpeed > 100) {
            motorSpeed = 100;
        }
    }

    public void speedDown(){
        --motorSpeed;
        // Floors at 0, so calling this at 0 leaves it at 0; reversing comes from direction, not
        // from the sign of the stored speed.
        if (motorSpeed < 0) {
            motorSpeed = 0;
        }
    }
    public MotorOutput getMotorOutput() {
        return motorOutput;
    }

    public void setMotorOutput(MotorOutput motorOutput) {
        this.motorOutput = motorOutput;
    }

    public Direction getDirection() {
        return direction;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    public byte getMotorSpeed() {
        return motorSpeed;
    }

    public void setMotorSpeed(byte motorSpeed) {
        this.motorSpeed = motorSpeed;
    }

    public RunState getRunState() {
        return runState;
    }

    public void setRunState(RunState runState) {
        this.runState = runState;
    }

    @Override
    public byte[] getMessage() {
        buildMessage();
        return message;
    }

    public enum MotorOutput {
        Motor_A((byte)0),
        Motor_B((byte)1),
        Motor_C((byte)2),
        /**
         * The cast turns 255 into the byte -1, and that is the value written into the message.
         */
        Motor_All((byte)255);

        byte motor;
        MotorOutput(byte motor ) {
            this.motor = motor;
        }
        byte getMotor(){
            return motor;
        }
    }
    public enum Direction {
        Forward,
        Backward
    }

    public enum RunState {
        Idle((byte)0x00),
        RumpUp((byte)0x10),
        Running((byte)0x20),
        RumpDown((byte)0x40);

        byte runState;
        RunState (byte runState){
            this.runState = runState;
        }
        byte getRunState (){
            return runState;
        };
    }

    public enum MotorMode {
        CoastMode((byte)0x00),
        MotorOn((byte)0x01),
        MotorOnBreak((byte)0x03),
        MotorOnRegular((byte)0x05);
        byte mode;
        MotorMode (byte mode){
            this.mode = mode;
        }
        byte getMode(){
            return  mode;
        }
    }
    /**
     * Position of each field in the 14-byte message; the indices run from 0 to 13 with no gaps.
     */
    public enum MessageIndex {
        LengthLsb (0),
        LengthMsb (1),
        TypeComand (2),
        MotorType (3),
        MotorOutput (4),
        MotorSpeed (5),
        Mode (6),
        Regulation (7),
        TurnRatio (8),
        RunState (9),
        TachoLimitLsb (10),
        TachoLimit1 (11),
        TachoLimit2 (12),
        TachoLimitMsb (13);

        int index;
        MessageIndex (int index){
            this.index = index;
        }
        public int getIndex(){
            return index;
        };
    }
}

package iso.piotrowski.marek.nxtremote;

/**
 * Class which defines tools which are common for whole application,
 * such as handlers and BT mechanisms
 */
public class Tools {
    /**
     * Message codes. They must stay distinct from each other.
     */
    public static final int CONNECTION_CHANGE = 3;
    public static final int BT_MESSAGE_READ = 1;
    public static final int CHANEL_READY = 2;
    /**
     * One instance shared by the whole app. It is null until assigned.
     */
    public static NxtBluetooth nxtBluetooth;
}

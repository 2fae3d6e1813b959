/*
 * Contract for an object that supplies its command as bytes to send.
 */
package iso.piotrowski.marek.nxtremote;

public interface MessegNxt {
     byte[] getMessage();
}

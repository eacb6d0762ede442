/*
 * Callback that receives the unmasked access key bytes from AccessKeyActivity's request.
 */
package com.evvovel.gatemate.OpenTheDoor.Guest;

public interface KeyListener {
    void onKeyReceived(byte[] data);
}

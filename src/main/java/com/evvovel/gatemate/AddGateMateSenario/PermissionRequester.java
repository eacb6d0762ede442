/*
 * Lets a step ask for a permission identified by an integer code.
 */
package com.evvovel.gatemate.AddGateMateSenario;

public interface PermissionRequester {

    void requestPermission(int permissionCode);

}

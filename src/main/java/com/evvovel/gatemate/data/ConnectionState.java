/*
 * Has only the Offline value, which every gate therefore holds.
 */
package com.evvovel.gatemate.data;

/**
 * Connection state of a gate; stored gates always load as Offline.
 */
public enum ConnectionState {
    Offline
}

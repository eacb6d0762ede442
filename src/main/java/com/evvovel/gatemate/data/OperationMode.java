/*
 * NONE is the only mode a gate can have.
 */
package com.evvovel.gatemate.data;

/**
 * Operation mode of a gate, stored under "OperationMode" by its name.
 */
public enum OperationMode {
    NONE
}

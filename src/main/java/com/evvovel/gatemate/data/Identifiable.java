/*
 * Lets code handle any type through its integer id alone.
 */
package com.evvovel.gatemate.data;

/**
 * Something with a numeric id.
 */
public interface Identifiable {
    int getId();
}

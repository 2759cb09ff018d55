/*
 * Chosen by ScrollReporter from the offsets at finger down and finger up.
 */
package com.appyet.view.observablescrollview;

/**
 * The direction of a finished scroll gesture: UP when the content moved toward its end (the
 * scroll position grew), DOWN toward its start, STOP when it did not move.
 */
public enum ScrollState {
    STOP, UP, DOWN
}

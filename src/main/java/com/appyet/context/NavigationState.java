package com.appyet.context;

/**
 * What one screen hands on to the next.
 */
public class NavigationState {
}

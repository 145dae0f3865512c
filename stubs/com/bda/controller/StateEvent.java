/*
 * Stand-in for the hardware gamepad SDK's state event (com.bda.controller), sent when a
 * controller's connection changes. The app reads nothing from it.
 */
package com.bda.controller;

public class StateEvent {
}

/*
 * Stand-in for the hardware gamepad SDK's service interface (com.bda.controller). Its class name
 * is the service action ControllerBinder resolves; no service offers it here.
 */
package com.bda.controller;

public interface IControllerService {
}

/*
 * Empty class with no fields or methods; nothing in the code uses it.
 */
package com.zenlevex.skapi.communication.transport.ble;

public class DeviceAdapter
{
}

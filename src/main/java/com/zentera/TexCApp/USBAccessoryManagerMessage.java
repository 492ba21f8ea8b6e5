/*
 * Carries one event from the accessory link to its handler: its kind and the accessory concerned.
 */
package com.zentera.TexCApp;

import android.hardware.usb.UsbAccessory;

public class USBAccessoryManagerMessage {
	public enum MessageType {DISCONNECTED, READY, READ}

	public MessageType type;
	public UsbAccessory accessory;

	public USBAccessoryManagerMessage(MessageType type, UsbAccessory accessory) {
		this.type = type;
		this.accessory = accessory;
	}
}

/*
 * Tells the PIN pad families apart. By name: a Miura's name starts with "Miura", a BBPOS Chipper's
 * name carries its CHB model, an ID TECH's name starts with "IDTECH" or carries its VP3350 model,
 * and a Bluepad 50's name starts with "BluePad" (case, spaces and hyphens aside). By USB
 * descriptor: an ID TECH reader is a HID device, a Miura a serial device with a bulk endpoint pair.
 * Also lists the paired classic Bluetooth PIN pads and converts display times.
 */
package com.tellalix.chipdnamobile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.ArrayList;
import java.util.Locale;

class PinPadUtils {

    /** The kind of device the SDK runs on; a standard phone or tablet pairs PIN pads over Bluetooth. */
    enum DeviceType {
        STANDARD
    }

    private PinPadUtils() {
    }

    /** The name in upper case without spaces, hyphens or underscores: "Blue Pad-50" gives "BLUEPAD50". */
    private static String normalise(String name) {
        return name == null ? "" : name.replaceAll("[\\s_-]", "").toUpperCase(Locale.US);
    }

    static boolean isMiuraPinPad(String name) {
        return normalise(name).startsWith("MIURA");
    }

    static boolean isChipperPinPad(String name) {
        return normalise(name).matches(".*CHB(20|22|29|30).*");
    }

    static boolean isIdTechPinPad(String name) {
        String normalised = normalise(name);
        return normalised.startsWith("IDTECH") || normalised.contains("VP3350");
    }

    static boolean isBluepad50PinPad(String name) {
        return normalise(name).startsWith("BLUEPAD");
    }

    /** The families that connect over Bluetooth Low Energy: BBPOS Chipper and ID TECH. */
    static boolean isBleModel(String name) {
        return isChipperPinPad(name) || isIdTechPinPad(name);
    }

    static boolean isValidPinPadName(String name) {
        return isMiuraPinPad(name) || isChipperPinPad(name) || isIdTechPinPad(name) || isBluepad50PinPad(name);
    }

    /**
     * An ID TECH reader presents itself over USB as a HID device.
     */
    static boolean isIdTechPinPad(UsbDevice device) {
        if (device == null) {
            return false;
        }
        if (device.getDeviceClass() == UsbConstants.USB_CLASS_HID) {
            return true;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_HID) {
                return true;
            }
        }
        return false;
    }

    /**
     * A serial PIN pad (Miura) over USB: an interface with a bulk IN and a bulk OUT endpoint.
     */
    static boolean isValidUsbDevice(UsbDevice device) {
        if (device == null) {
            return false;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            boolean bulkIn = false;
            boolean bulkOut = false;
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    bulkIn |= endpoint.getDirection() == UsbConstants.USB_DIR_IN;
                    bulkOut |= endpoint.getDirection() == UsbConstants.USB_DIR_OUT;
                }
            }
            if (bulkIn && bulkOut) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any USB PIN pad the SDK can drive.
     */
    static boolean isUSBPinPad(UsbDevice device) {
        return isIdTechPinPad(device) || isValidUsbDevice(device);
    }

    /**
     * The bonded classic Bluetooth devices that are PIN pads using classic Bluetooth (Miura and
     * Bluepad 50); empty when Bluetooth is missing or off.
     */
    static ArrayList<BluetoothDevice> getPairedBluetoothDevicesList(DeviceType deviceType) {
        ArrayList<BluetoothDevice> pinPads = new ArrayList<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (deviceType != DeviceType.STANDARD || adapter == null || !adapter.isEnabled()) {
            return pinPads;
        }
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            String name = device.getName();
            if (device.getType() != BluetoothDevice.DEVICE_TYPE_LE && (isMiuraPinPad(name) || isBluepad50PinPad(name))) {
                pinPads.add(device);
            }
        }
        return pinPads;
    }

    /**
     * Seconds as milliseconds, capped at Integer.MAX_VALUE.
     */
    static int secondsToMillis(int seconds) {
        return (int) Math.min(Integer.MAX_VALUE, seconds * 1000L);
    }
}

/*
 * Adapts the base device class to one pin pad type. The constructor rejects port names that
 * PinPadUtils does not recognise as this type. Capabilities are a fixed set. The cancel command is
 * never sent. Firmware files must pass extra TLV checks before they count as valid.
 */
package com.tellalix.chipdnamobile;

import android.content.Context;

class Chipper extends BBPOS
{
    /**
     * The superclass constructor runs first, so its setup is already done when an unrecognised
     * port name throws NoDeviceSelected.
     */
    Chipper(String comPortName, String bluetoothDeviceId, Context context) throws PaymentDeviceException
    {
        super(comPortName,bluetoothDeviceId, context);
        if(!PinPadUtils.isChipperPinPad(comPortName))
        {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.NoDeviceSelected);
        }
        deviceStatus.setName(comPortName);
    }

    @Override
    protected PinPad.DeviceCapabilities getDeviceCapabilities()
    {
        // Built on first call and cached; only these four flags are set true, and the rest keep
        // their defaults.
        if (deviceCapabilities == null)
        {
            deviceCapabilities = new PinPad.DeviceCapabilities();
            deviceCapabilities.manuallyResetCardInterfaceCapable = true;
            deviceCapabilities.firmwareUpdateCapable = true;
            deviceCapabilities.accountVerificationSupported = true;
            deviceCapabilities.delayOnlineProcessingSupported = true;
        }
        return deviceCapabilities;
    }

    @Override
    void processCancelProcess() {
        //This method will avoid sending the command.
    }

    @Override
    protected Boolean isFirmwareUpdateFileValid(BBPOSFirmwarePackage bbposFirmwareFile)
    {
        // A null package, null data or empty data is rejected before the TLV map is read.
        if (bbposFirmwareFile == null || bbposFirmwareFile.getFileData() == null || bbposFirmwareFile.getFileData().length == 0)
        {
            return false;
        }
        else
        {
            // The TLV map must hold DataType, Blocks and ModelPrefix keys; missing any one of them
            // makes the file invalid.
            if (!bbposFirmwareFile.getTlvData().containsKey(BBPOSConsts.BBPOSFirmwareFileTLV.DataType.getValue()) ||
                    !bbposFirmwareFile.getTlvData().containsKey(BBPOSConsts.BBPOSFirmwareFileTLV.Blocks.getValue()) ||
                    !bbposFirmwareFile.getTlvData().containsKey(BBPOSConsts.BBPOSFirmwareFileTLV.ModelPrefix.getValue()))
            {
                return false;
            }
            else
            {
                // Only when the connected device reports the CHB20 model must a LinearAddress
                // entry also be present.
                if (properties.getPoiInformation().getModel().equals(BBPOSConsts.BBPOSModel.CHB20.getValue()) && !bbposFirmwareFile.getTlvData().containsKey(BBPOSConsts.BBPOSFirmwareFileTLV.LinearAddress.getValue()))
                {
                    return false;
                }
            }
        }
        return true;
    }
}

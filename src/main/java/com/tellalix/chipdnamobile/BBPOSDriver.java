/*
 * Builds the byte-level commands sent to the BBPOS card reader. Most factory methods wrap their
 * parameters as children of a CCTlv whose root tag packs the command ID in the high byte and a
 * status of zero in the low byte, then hand it to tlvToCommand for encoding and a trailing CRC8.
 * Values are mostly formatted as hex or decimal-digit text first and converted with
 * Tlv.hexToBytes. The OTA methods share a second layer: their children go through
 * getOTACommandWrapper before the same encoding. The two init commands skip TLV and CRC and send
 * fixed bytes.
 */
package com.tellalix.chipdnamobile;

import com.tellalix.ICCTag;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

class BBPOSDriver {
	/**
	 * Sends a fixed byte sequence with packet type None, so no TLV encoding or CRC is added here.
	 */
	static BBPOSCommand BBPOSCommandTypeInitSession() {
		BBPOSCommand command = new BBPOSCommand(BBPOSConsts.BBPOSCommandType.CommandInitSession,
				BBPOSConsts.BBPOSPacketType.None);
		byte[] bb = Tlv.hexToBytes("5507003F000003E801CE");
		command.addBytes(bb);
		return command;
	}

	/**
	 * Like the session init, adds fixed bytes directly; any framing or checksum is whatever the
	 * sequence already holds.
	 */
	static BBPOSCommand BBPOSCommandTypeInitBluetooth() {
		BBPOSCommand command = new BBPOSCommand(BBPOSConsts.BBPOSCommandType.CommandInitBluetooth,
				BBPOSConsts.BBPOSPacketType.None);
		byte[] bb = Tlv.hexToBytes("AA508000031003E84BBB");
		command.addBytes(bb);
		return command;
	}

	static BBPOSCommand BBPOSCommandRequestDeviceInfo() {
		int status = 0;
		// Shifting the command ID left by one byte and adding status gives the root tag, e.g. an
		// ID of 0x12 becomes 0x1200; status is always zero in this class.
		int commandIDWithStatus = BBPOSConsts.BBPOSCommandType.CommandRequestDeviceInfo.getValue() * 256 + status;

		// Concatenated tag IDs the reader is asked to report back; sent as one DF0A value, not as
		// separate children.
		String infoToGetByTags = "DF834FD3DF25D7DF12D5D6DF3ADF5EDF5DD8DF8239DF8237DADBDF3FDF40DF8227DF8228DF826EDF05DF06DF07";
		CCTlv commandTLV = new CCTlv(commandIDWithStatus);
		commandTLV.addChild(0xDF0A, Tlv.hexToBytes(infoToGetByTags));

		return tlvToCommand(BBPOSConsts.BBPOSCommandType.CommandRequestDeviceInfo, commandTLV);

	}

	/**
	 * listStartIndex must be hex text, since it is converted byte-for-byte into the DF824A value.
	 */
	static BBPOSCommand requestCAPKList(String listStartIndex) {
		int status = 0;
		int commandIDWithStatus = BBPOSConsts.BBPOSCommandType.CommandRequestCAPKList.getValue() * 256 + status;
		CCTlv commandTLV = new CCTlv(commandIDWithStatus);
		commandTLV.addChild(0xDF824A, Tlv.hexToBytes(listStartIndex));
		return tlvToCommand(BBPOSConsts.BBPOSCommandType.CommandRequestCAPKList, commandTLV);
	}

	/**
	 * Central encoder for every TLV-based command here: the CRC8 is computed over exactly the
	 * bytes just appended, so anything added to the command between these two steps would not be
	 * covered.
	 */
	static BBPOSCommand tlvToCommand(BBPOSConsts.BBPOSCommandType commandID, CCTlv commandTLV) {
		BBPOSCommand command = new BBPOSCommand(commandID);
		byte[] bytes = BBPOSTlvRules.tlvtoBytes(commandTLV);
		command.addBytes(bytes);
		// trailing CRC8 over the encoded TLV
		command.addByteFromInt(BBPOSUtils.getCRC8FromBytes(bytes));
		return command;
	}

	static BBPOSCommand setAmountCommand(long amount, long otherAmount, Currency currency) {
		int status = 0;
		int commandIDWithStatus = BBPOSConsts.BBPOSCommandType.CommandSetAmount.getValue() * 256 + status;
		CCTlv commandTLV = new CCTlv(commandIDWithStatus);
		// %012d zero-pads the amount to 12 decimal digits, which hexToBytes reads as six bytes,
		// e.g. 1234 becomes "000000001234" and then 00 00 00 00 12 34; amounts over 12 digits
		// widen the field.
		commandTLV.addChild(
				0x9F02,
				Tlv.hexToBytes(String.format("%012d", amount)));
		commandTLV.addChild(
				0x9F03,
				Tlv.hexToBytes(String.format("%012d", otherAmount)));
		// Prefixing a zero turns a three-digit numeric code such as "826" into "0826", an
		// even-length string that yields two bytes.
		commandTLV.addChild(
				0x5F2A,
				Tlv.hexToBytes(String.format("0%s", currency.getNumericCode())));
		commandTLV.addChild(
				0x5F36,
				Tlv.hexToBytes(String.format("%02d", currency.getExponent())));
		// The symbol string is passed to hexToBytes, so getCurrencySymbol must return hex text; it
		// is also used as a format string with no arguments.
		commandTLV.addChild(
				0xDF32,
				Tlv.hexToBytes(String.format(BBPOSUtils.getCurrencySymbol(currency.getCharCode()))));
		commandTLV.addChild(0xDF65, Tlv.hexToBytes("0060"));

		return tlvToCommand(BBPOSConsts.BBPOSCommandType.CommandSetAmount, commandTLV);
	}

	/**
	 * Carries the same amount and currency children as setAmountCommand, plus the card mode,
	 * force-online flag, transaction type, date and terminal capabilities.
	 */
	static BBPOSCommand startEMVCommand(boolean forceOnline, long amount, long otherAmount, Currency currency, int transactionType,
			int cardMode, String terminalCapabilities, boolean noCVMEnabled, Date date) {
		int status = 0;
		int commandIDWithStatus = BBPOSConsts.BBPOSCommandType.CommandStartEMV.getValue() * 256 + status;

		// Overwrites the second byte (hex characters 2 and 3) of the capabilities with 28, e.g.
		// "E0F8C8" becomes "E028C8"; a string shorter than four characters makes substring throw
		// StringIndexOutOfBoundsException.
		if (noCVMEnabled) {
			terminalCapabilities = terminalCapabilities.substring(0, 2) + "28" + terminalCapabilities.substring(4);

		}

		CCTlv commandTLV = new CCTlv(commandIDWithStatus);
		// %02x pads to two hex digits, e.g. 5 becomes "05"; values above 0xFF produce three or
		// more digits.
		commandTLV.addChild(0xDF0E, Tlv.hexToBytes(String.format("%02x", cardMode))); // card mode
		commandTLV.addChild(0xDF20, Tlv.hexToBytes((forceOnline) ? "01" : "00"));
		commandTLV.addChild(0x9C, Tlv.hexToBytes(String.format("%02x", transactionType)));
		commandTLV.addChild(0xDF04, Tlv.hexToBytes(BBPOSUtils.dateToHex(date)));
		commandTLV.addChild(0x9F33, Tlv.hexToBytes(terminalCapabilities));
		commandTLV.addChild(0xDF60, Tlv.hexToBytes("0060"));
		commandTLV.addChild(0xDF61, Tlv.hexToBytes("0060"));
		commandTLV.addChild(0xDF64, Tlv.hexToBytes("0060"));
		commandTLV.addChild(0xDF67, new byte[] { (byte) 0x99, (byte) 0x99 });
		commandTLV.addChild(
				0x9F02,
				Tlv.hexToBytes(String.format("%012d", amount)));
		commandTLV.addChild(
				0x9F03,
				Tlv.hexToBytes(String.format("%012d", otherAmount)));
		commandTLV.addChild(
				0x5F2A,
				Tlv.hexToBytes(String.format("0%s", currency.getNumericCode())));
		commandTLV.addChild(
				0x5F36,
				Tlv.hexToBytes(String.format("%02d", currency.getExponent())));
		commandTLV.addChild(0xDF32, Tlv.hexToBytes(String.format(BBPOSUtils.getCurrencySymbol(currency.getCharCode()))));

		return tlvToCommand(BBPOSConsts.BBPOSCommandType.CommandStartEMV, commandTLV);

	}

	/**
	 * Replies to the reader's check-card result with 00 for success or 01 otherwise, and is marked
	 * as not expecting a reply.
	 */
	static BBPOSCommand returnCheckCardResultResponseCommand(boolean isSuccess) {
		int status = 0;
		int commandIDWithStatus = BBPOSConsts.BBPOSCommandType.ResponseCheckCardResult.getValue() * 256 + status;
		CCTlv commandTLV = new CCTlv(commandIDWithStatus);
		commandTLV.addChild(0xDE, Tlv.hexToBytes(isSuccess ? "00" : "01"));

		BBPOSCommand command = tlvToCommand(BBPOSConsts.BBPOSCommandType.ResponseCheckCardResult, commandTLV);
		command.setExpectResponse(false);
		return command;
	}

	static BBPOSCommand requestEnableAccountSelectMode(int numberOfAccountSelections) {
		int status = 0;
		int commandIDWithStatus = BBPOSConsts.BBPOSCommandType.CommandRequestEnableAccountSelectMode.getValue() * 256 + status;
		CCTlv commandTLV = new CCTlv(commandIDWithStatus);
		// %02d writes decimal digits that are then read as hex, so 12 is sent as the byte 0x12.
		commandTLV.addChild(0xDF860D, Tlv.hexToBytes(String.format("%02d", numberOfAccountSelections)));
		return tlvToCommand(BBPOSConsts.BBPOSCommandType.CommandRequestEnableAccountSelectMode, commandTLV);

	}

	static BBPOSCommand displayPromptOnDevice(String displayMessage, BBPOSConsts.BBPOSDisplayType displayType, int duration) {
		int status = 0;
		int commandIDWithStatus = BBPOSConsts.BBPOSCommandType.CommandDisplayPromptOnDevice.getValue() * 256 + status;

		CCTlv commandTLV = new CCTlv(commandIDWithStatus);
		// Duration becomes four decimal digits read as two bytes, e.g. 30 becomes "0030" and then
		// 00 30.
		commandTLV.addChild(0xDF8521, Tlv.hexToBytes(String.format("%04d", duration)));
		// The message is sent as ASCII bytes rather than through hexToBytes, so it is plain text,
		// not hex.
		commandTLV.addChild(0xDF8522, Tlv.stringToAscii(displayMessage));
		commandTLV.addChild(0xDF8523, Tlv.hexToBytes(String.format("%02d", displayType.getValue())));

		return tlvToCommand(BBPOSConsts.BBPOSCommandType.CommandDisplayPromptOnDevice, commandTLV);
	}

	/**
	 * Chooses the cancel ID from the operation being cancelled; several command types share one ID
	 * because they belong to the same reader flow.
	 */
	static BBPOSCommand cancelProcessCommand(BBPOSConsts.BBPOSCommandType commandType) {
		int status = 0;
		int commandIDWithStatus = BBPOSConsts.BBPOSCommandType.CommandCancelProcess.getValue() * 256 + status;
		CCTlv commandTLV = new CCTlv(commandIDWithStatus);
		String cancelID = null;
		switch (commandType) {
		case ResponseRequestCard:
		case CommandRequestEMVCardData:
			cancelID = "8100";
			break;
		case CommandSetAmount:
			cancelID = "8206";
			break;
		case CommandRequestEnableAmountEntryMode:
			cancelID = "8202";
			break;
		case CommandRequestEnableMSRPinEntryMode:
			cancelID = "8104";
			break;
		case CommandDisplayPromptOnDevice:
			cancelID = "8134";
			break;
		case ResponseTransactionResult:
			cancelID = "8227";
			break;
		case CommandRequestEnableAccountSelectMode:
		case ResponseReturnAccountSelectResult:
			cancelID = "8130";
			break;
		default:
			// Any other type cancels by its own value written as at least four hex digits, e.g.
			// 0x8110 becomes "8110".
			cancelID = String.format("%04x", commandType.getValue());
			break;
		}
		commandTLV.addChild(0xDF59, Tlv.hexToBytes(cancelID));
		return tlvToCommand(BBPOSConsts.BBPOSCommandType.CommandCancelProcess, commandTLV);
	}

	/**
	 * Builds a TLV with no children, used to acknowledge a command type without payload; the reply
	 * is not awaited.
	 */
	static BBPOSCommand getEmptyResponseCommand(BBPOSConsts.BBPOSCommandType commandID) {

		int status = 0;
		int commandIDWithStatus = commandID.getValue() * 256 + status;
		CCTlv commandTLV = new CCTlv(commandIDWithStatus);

		BBPOSCommand command = tlvToCommand(commandID, commandTLV);
		command.setExpectResponse(false);
		command.setBBPOSCommandType(commandID);
		return command;

	}

	static BBPOSCommand enableAmountEntryModeCommand(Currency currency) {
		int status = 0;
		int commandIDWithStatus = BBPOSConsts.BBPOSCommandType.CommandRequestEnableAmountEntryMode.getValue() * 256 + status;

		CCTlv commandTLV = new CCTlv(commandIDWithStatus);

		commandTLV.addChild(
				0x5F2A,
				Tlv.hexToBytes(String.format("0%s", currency.getNumericCode())));
		commandTLV.addChild(
				0x5F36,
				Tlv.hexToBytes(String.format("%02d", currency.getExponent())));
		commandTLV.addChild(
				0xDF32,
				Tlv.hexToBytes(String.format(BBPOSUtils.getCurrencySymbol(currency.getCharCode()))));

		return tlvToCommand(BBPOSConsts.BBPOSCommandType.CommandRequestEnableAmountEntryMode, commandTLV);
	}

	static BBPOSCommand enableMSRPinEntryModeCommand() {
		int status = 0;
		int commandIDWithStatus = BBPOSConsts.BBPOSCommandType.CommandRequestEnableMSRPinEntryMode.getValue() * 256 + status;
		// Sent as "0010", two bytes, through the same decimal-digits-as-hex formatting.
		int timeout = 10;
		CCTlv commandTLV = new CCTlv(commandIDWithStatus);
		commandTLV.addChild(
				0xDF61,
				Tlv.hexToBytes(String.format("%04d", timeout)));

		return tlvToCommand(BBPOSConsts.BBPOSCommandType.CommandRequestEnableMSRPinEntryMode, commandTLV);

	}

	/**
	 * Same 00/01 success byte as the check-card reply, and likewise sent without waiting for a
	 * reply.
	 */
	static BBPOSCommand getEnableMSRPinEntryModeCommandReply(boolean isSuccess) {
		int status = 0;
		int commandIDWithStatus = BBPOSConsts.BBPOSCommandType.ResponseReturnMSRPin.getValue() * 256 + status;
		CCTlv commandTLV = new CCTlv(commandIDWithStatus);
		commandTLV.addChild(0xDE, Tlv.hexToBytes((isSuccess) ? "00" : "01"));
		BBPOSCommand command = tlvToCommand(BBPOSConsts.BBPOSCommandType.ResponseReturnMSRPin, commandTLV);
		command.setExpectResponse(false);
		return command;
	}

	static BBPOSCommand returnFinalConfirmResult(boolean result) {
		int status = 0;
		int commandIDWithStatus = BBPOSConsts.BBPOSCommandType.CommandReturnFinalConfirmResult.getValue() * 256 + status;
		CCTlv commandTLV = new CCTlv(commandIDWithStatus);
		commandTLV.addChild(0xDE, Tlv.hexToBytes(result ? "00" : "01"));

		return tlvToCommand(BBPOSConsts.BBPOSCommandType.CommandReturnFinalConfirmResult, commandTLV);
	}

	/**
	 * When appIndex is null the DF837C child is omitted and only the tag list in DF0A is sent.
	 */
	static BBPOSCommand requestEMVSetting(String appIndex, String infoToGetByTags) {
		int status = 0;
		int commandIDWithStatus = BBPOSConsts.BBPOSCommandType.CommandRequestEMVSetting.getValue() * 256 + status;
		CCTlv commandTLV = new CCTlv(commandIDWithStatus);
		commandTLV.addChild(0xDF0A, Tlv.hexToBytes(infoToGetByTags));
		if (appIndex != null) {
			// appIndex is parsed as hex and incremented, e.g. "0000000a" becomes 11, then "b",
			// padded to "0000000b"; text that is not hex or exceeds 7fffffff makes parseInt throw
			// NumberFormatException.
			int hexAsInt = Integer.parseInt(appIndex, 16);
			// next index, zero-padded to 8 hex digits
			commandTLV.addChild(
					0xDF837C,
					Tlv.hexToBytes(String.format("%1$8s", Integer.toHexString(hexAsInt + 1))
							.replace(' ', '0')));
		}
		return tlvToCommand(BBPOSConsts.BBPOSCommandType.CommandRequestEMVSetting, commandTLV);
	}

	static BBPOSCommand requestEMVReportList() {
		int status = 0;
		int commandIDWithStatus = BBPOSConsts.BBPOSCommandType.CommandRequestEMVReportList.getValue() * 256 + status;
		CCTlv commandTLV = new CCTlv(commandIDWithStatus);
		return tlvToCommand(BBPOSConsts.BBPOSCommandType.CommandRequestEMVReportList, commandTLV);
	}

	static BBPOSCommand requestEMVReport(String aidLocation) {
		int status = 0;
		int commandIDWithStatus = BBPOSConsts.BBPOSCommandType.CommandRequestEMVReport.getValue() * 256 + status;
		CCTlv commandTLV = new CCTlv(commandIDWithStatus);
		commandTLV.addChild(0xDF24, Tlv.hexToBytes(aidLocation));
		return tlvToCommand(BBPOSConsts.BBPOSCommandType.CommandRequestEMVReport, commandTLV);
	}

	/**
	 * Concatenates one hex TLV per setting into a single E1 value; both tags and values must
	 * already be hex text.
	 */
	static BBPOSCommand requestSetEMVSetting(Hashtable<String, String> terminalSettings) {
		int status = 0;
		int commandIDWithStatus = BBPOSConsts.BBPOSCommandType.CommandRequestSetEMVSetting.getValue() * 256 + status;
		CCTlv commandTLV = new CCTlv(commandIDWithStatus);

		StringBuilder emvSettingTLV = new StringBuilder();
		Set<String> tagSet = terminalSettings.keySet();
		// Hashtable key order is unspecified, so the order of entries inside E1 follows hash
		// iteration, not insertion order; an empty table yields an empty E1 value.
		for (String tag : tagSet) {
			// The terminal capabilities entry is never written by this command.
			if (!tag.equals(BBPOSConsts.BBPOSTag.TerminalCapabilities.getValue())) {
				emvSettingTLV.append(buildTLV(tag, terminalSettings.get(tag)));
			}
		}

		commandTLV.addChild(0xE1, Tlv.hexToBytes(emvSettingTLV.toString()));

		return tlvToCommand(BBPOSConsts.BBPOSCommandType.CommandRequestSetEMVSetting, commandTLV);

	}

	/**
	 * Uses the same command type and E1 layout as requestSetEMVSetting, but the AID entry built
	 * from the application identifier always comes first, followed by the application's other
	 * tags.
	 */
	static BBPOSCommand requestAIDAddition(TerminalConfigurationApplication terminalApplication) {
		int status = 0;
		int commandIDWithStatus = BBPOSConsts.BBPOSCommandType.CommandRequestSetEMVSetting.getValue() * 256 + status;
		CCTlv commandTLV = new CCTlv(commandIDWithStatus);

		StringBuilder emvSettingTLV = new StringBuilder();
		HashMap<String, String> tags = terminalApplication.getTags();

		emvSettingTLV.append(buildTLV(BBPOSConsts.BBPOSConfigAppTag.AID.getValue(), terminalApplication.getIdentifier()));

		Set<String> tagSet = tags.keySet();
		for (String tag : tagSet) {
			if (!tag.equals(BBPOSConsts.BBPOSTag.TerminalCapabilities.getValue())) {
				emvSettingTLV.append(buildTLV(tag, tags.get(tag)));
			}
		}

		commandTLV.addChild(0xE1, Tlv.hexToBytes(emvSettingTLV.toString()));

		return tlvToCommand(BBPOSConsts.BBPOSCommandType.CommandRequestSetEMVSetting, commandTLV);

	}

	/**
	 * Builds the same E1 content as requestAIDAddition, then appends a second AID entry with a
	 * fixed value after all other tags, so that entry is always last.
	 */
	static BBPOSCommand requestAIDRemoval(TerminalConfigurationApplication terminalApplication) {
		int status = 0;
		int commandIDWithStatus = BBPOSConsts.BBPOSCommandType.CommandRequestSetEMVSetting.getValue() * 256 + status;
		CCTlv commandTLV = new CCTlv(commandIDWithStatus);

		StringBuilder emvSettingTLV = new StringBuilder();
		HashMap<String, String> tags = terminalApplication.getTags();

		emvSettingTLV.append(buildTLV(BBPOSConsts.BBPOSConfigAppTag.AID.getValue(), terminalApplication.getIdentifier()));

		Set<String> tagSet = tags.keySet();
		for (String tag : tagSet) {
			if (!tag.equals(BBPOSConsts.BBPOSTag.TerminalCapabilities.getValue())) {
				emvSettingTLV.append(buildTLV(tag, tags.get(tag)));
			}
		}

		emvSettingTLV.append(buildTLV(BBPOSConsts.BBPOSConfigAppTag.AID.getValue(), "ffffffffffffffff"));

		commandTLV.addChild(0xE1, Tlv.hexToBytes(emvSettingTLV.toString()));

		return tlvToCommand(BBPOSConsts.BBPOSCommandType.CommandRequestSetEMVSetting, commandTLV);

	}

	/**
	 * Emits hex text as tag, one-byte length, value; neither tag nor value is checked to be valid
	 * hex.
	 */
	static private String buildTLV(String tag, String value) {
		StringBuilder tlv = new StringBuilder();
		tlv.append(tag);

		// length in bytes as two hex digits
		tlv.append(String.format("%1$2s", Integer.toHexString(value.length() / 2))
				.replace(' ', '0'));

		tlv.append(value);
		return tlv.toString();
	}

	/**
	 * Reads all seven CAPK fields from the table by their BBPOSTag keys, so the table is expected
	 * to hold every one of them as hex text.
	 */
	static BBPOSCommand requestSetCAPK(Hashtable<String, String> capk) {
		int status = 0;
		int commandIDWithStatus = BBPOSConsts.BBPOSCommandType.CommandRequestSetCAPK.getValue() * 256 + status;
		CCTlv commandTLV = new CCTlv(commandIDWithStatus);

		commandTLV.addChild(0xDF824A, Tlv.hexToBytes(capk.get(BBPOSConsts.BBPOSTag.CAPKeyLocation.getValue())));
		commandTLV.addChild(0xDF824B, Tlv.hexToBytes(capk.get(BBPOSConsts.BBPOSTag.RID.getValue())));
		commandTLV.addChild(0x9F22, Tlv.hexToBytes(capk.get(BBPOSConsts.BBPOSTag.CAPKeyIndex.getValue())));
		commandTLV.addChild(0xDF824D, Tlv.hexToBytes(capk.get(BBPOSConsts.BBPOSTag.CAPKeyExponent.getValue())));
		commandTLV.addChild(0xDF8250, Tlv.hexToBytes(capk.get(BBPOSConsts.BBPOSTag.CAPKeySize.getValue())));
		commandTLV.addChild(0xDF824E, Tlv.hexToBytes(capk.get(BBPOSConsts.BBPOSTag.CAPKeyModulus.getValue())));
		commandTLV.addChild(0xDF824F, Tlv.hexToBytes(capk.get(BBPOSConsts.BBPOSTag.CAPKeyChecksum.getValue())));

		return tlvToCommand(BBPOSConsts.BBPOSCommandType.CommandRequestSetCAPK, commandTLV);

	}

	static BBPOSCommand returnOnlineProcessResult(AuthResponse authResponse) {
		int status = 0;
		int commandIDWithStatus = BBPOSConsts.BBPOSCommandType.CommandReturnOnlineProcessResult.getValue() * 256 + status;
		CCTlv commandTLV = new CCTlv(commandIDWithStatus);
		// With no response or an Empty result the reply still carries DF3B, holding a single 8a
		// entry of zero length ("8a00").
		if (authResponse == null || authResponse.getOnlineResultCode() == OnlineResult.Empty) {
			commandTLV.addChild(0xDF3B, Tlv.hexToBytes((buildTLV("8a", ""))));
			return tlvToCommand(BBPOSConsts.BBPOSCommandType.CommandReturnOnlineProcessResult, commandTLV);

		} else {
			// Only tags 91, 8a and IssuerScriptData are forwarded; IDs are compared ignoring case,
			// and any other tag is dropped.
			List<ICCTag> authIccTags = authResponse.getIccTags();
			boolean hasAuthResponseCode = false;
			if (authIccTags != null && !authIccTags.isEmpty()) {
				StringBuilder tlvToSend = new StringBuilder();
				for (ICCTag iccTag : authIccTags) {
					if ("0x91".compareToIgnoreCase(iccTag.getID()) == 0) {
						tlvToSend.append(buildTLV("91", iccTag.getValue()));
					} else if ("0x8a".compareToIgnoreCase(iccTag.getID()) == 0) {
						tlvToSend.append(buildTLV("8a", iccTag.getValue()));
						hasAuthResponseCode = true;
					} else if ("IssuerScriptData".compareToIgnoreCase(iccTag.getID()) == 0) {
						String data = iccTag.getValue();
						// The first four hex characters, tag and one-byte length, are stripped and
						// rebuilt, e.g. "7103aabbcc" becomes "aabbcc" and then "7103aabbcc" again;
						// anything not starting with 71 is re-tagged 72.
						if (data.startsWith("71")) {
							tlvToSend.append(buildTLV("71", data.substring(4)));
						} else {
							tlvToSend.append(buildTLV("72", data.substring(4)));
						}

					}
				}

				// If the host sent no 8a tag, one is created from the result code: approved,
				// partial approval and voice referral share one value and every other result gets
				// the other.
				if (!hasAuthResponseCode) {
					String value = null;
					if (authResponse.getOnlineResultCode() == OnlineResult.Approved
							|| authResponse.getOnlineResultCode() == OnlineResult.PartialApproval
							|| authResponse.getOnlineResultCode() == OnlineResult.VoiceReferralRequired) {
						value = "3030";
					} else {
						value = "3035";
					}
					tlvToSend.append(buildTLV("8a", value));
				}
				commandTLV.addChild(0xDF3B, Tlv.hexToBytes(tlvToSend.toString()));
			} else {
				// An empty or null tag list sends DF3B holding only an 8a entry created from the
				// result code, in the same way as above.
				commandTLV.addChild(0xDF3B,
						Tlv.hexToBytes(buildTLV("8a", (authResponse.getOnlineResultCode() == OnlineResult.Approved
								|| authResponse.getOnlineResultCode() == OnlineResult.PartialApproval
								|| authResponse.getOnlineResultCode() == OnlineResult.VoiceReferralRequired) ? "3030" : "3035")));
			}

			return tlvToCommand(BBPOSConsts.BBPOSCommandType.CommandReturnOnlineProcessResult, commandTLV);
		}
	}

	static BBPOSCommand requestEnableCheckCardModeCommand(int cardMode) {
		int status = 0;
		int commandIDWithStatus = BBPOSConsts.BBPOSCommandType.CommandRequestEnableCheckCardMode.getValue() * 256 + status;
		CCTlv commandTLV = new CCTlv(commandIDWithStatus);
		commandTLV.addChild(0xDF0E, Tlv.hexToBytes(String.format("%02x", cardMode))); // card mode
		commandTLV.addChild(0xDF60, Tlv.hexToBytes("0060"));

		return tlvToCommand(BBPOSConsts.BBPOSCommandType.CommandRequestEnableCheckCardMode, commandTLV);
	}

	/**
	 * Uses fixed values for all three children; no caller input goes into this command.
	 */
	static BBPOSCommand requestEMVCardData() {
		int status = 0;
		int commandIDWithStatus = BBPOSConsts.BBPOSCommandType.CommandRequestEMVCardData.getValue() * 256 + status;
		CCTlv commandTLV = new CCTlv(commandIDWithStatus);
		commandTLV.addChild(0xDF23, Tlv.hexToBytes("00"));
		commandTLV.addChild(0xDF64, Tlv.hexToBytes("0120"));
		commandTLV.addChild(0xDF60, Tlv.hexToBytes("0120"));

		return tlvToCommand(BBPOSConsts.BBPOSCommandType.CommandRequestEMVCardData, commandTLV);
	}

	static BBPOSCommand requestPrintReceipt(int numberOfReceipts) {
		int status = 0;
		int commandIDWithStatus = BBPOSConsts.BBPOSCommandType.CommandRequestPrintReceipt.getValue() * 256 + status;
		CCTlv commandTLV = new CCTlv(commandIDWithStatus);
		// Uses decimal digits read as hex, e.g. 2 becomes "02" and then byte 0x02.
		commandTLV.addChild(0xDF19, Tlv.hexToBytes(String.format("%02d", numberOfReceipts)));
		commandTLV.addChild(0xDF62, Tlv.hexToBytes("0060"));

		return tlvToCommand(BBPOSConsts.BBPOSCommandType.CommandRequestPrintReceipt, commandTLV);
	}

	/**
	 * The receipt bytes go in DF1C unchanged; only the two leading children are fixed.
	 */
	static BBPOSCommand returnReceiptContent(ByteList epsonData) {
		int status = 0;
		int commandIdWithStatus = BBPOSConsts.BBPOSCommandType.CommandReturnReceiptContent.getValue() * 256 + status;
		CCTlv commandTLV = new CCTlv(commandIdWithStatus);
		commandTLV.addChild(0xDF8222, Tlv.hexToBytes("00"));
		commandTLV.addChild(0xDF8223, Tlv.hexToBytes("00"));
		commandTLV.addChild(0xDF1C, epsonData.toArray());

		return tlvToCommand(BBPOSConsts.BBPOSCommandType.CommandReturnReceiptContent, commandTLV);
	}

	static BBPOSCommand selectApplicationResult(int applicationIndex) {
		int status = 0;
		int commandIDWithStatus = BBPOSConsts.BBPOSCommandType.CommandSelectApplicationResult.getValue() * 256 + status;
		CCTlv commandTLV = new CCTlv(commandIDWithStatus);
		// Two-digit hex, e.g. index 3 becomes "03".
		commandTLV.addChild(0xDF24, Tlv.hexToBytes(String.format("%02x", applicationIndex)));
		return tlvToCommand(BBPOSConsts.BBPOSCommandType.CommandSelectApplicationResult, commandTLV);
	}

	/**
	 * Every OTA command shares this root tag; four zero bytes under DD always come first, then
	 * each child's tag and value are copied in list order, so the DF2F sub-command added first by
	 * each caller stays ahead of its parameters.
	 */
	private static CCTlv getOTACommandWrapper(ArrayList<CCTlv> children) {
		int status = 0;
		int commandIDWithStatus = BBPOSConsts.BBPOSCommandType.OTACommandID.getValue() * 256 + status;
		CCTlv commandTLV = new CCTlv(commandIDWithStatus);
		commandTLV.addChild(0xDD, new byte[] { 0, 0, 0, 0 });

		for (CCTlv child : children) {
			commandTLV.addChild(child.getTagID(), child.getValue());
		}

		return commandTLV;
	}

	static BBPOSCommand setAcquirerMode(int mode) {
		ArrayList<CCTlv> children = new ArrayList<CCTlv>();
		children.add(new CCTlv(0xDF2F, BBPOSConsts.SwitchAcquirerMode));
		// The cast keeps only the low eight bits, e.g. 300 is sent as 0x2C.
		children.add(new CCTlv(0xDF73, new byte[] { (byte) mode }));

		return BBPOSDriver.tlvToCommand(BBPOSConsts.BBPOSCommandType.OTACommandID, getOTACommandWrapper(children));

	}

	/**
	 * Each key is parsed as a hex tag number, so a key that is not hex makes parseInt throw
	 * NumberFormatException; child order follows Hashtable iteration.
	 */
	static BBPOSCommand setIntelHexFileProperties(Hashtable<String, byte[]> tlvData) {
		ArrayList<CCTlv> children = new ArrayList<CCTlv>();
		children.add(new CCTlv(0xDF2F, BBPOSConsts.SetHexFileProperties));
		for (String key : tlvData.keySet()) {
			// The DataType entry is written twice, once under DF6B and once under its own tag
			// parsed from the key.
			if (key.equalsIgnoreCase(BBPOSConsts.BBPOSFirmwareFileTLV.DataType.getValue())) {
				children.add(new CCTlv(0xDF6B, tlvData.get(key)));
			}
			children.add(new CCTlv(Integer.parseInt(key, 16), tlvData.get(key)));
		}

		return BBPOSDriver.tlvToCommand(BBPOSConsts.BBPOSCommandType.OTACommandID, getOTACommandWrapper(children));
	}

	static BBPOSCommand eraseMemory(byte[] dataType) {
		ArrayList<CCTlv> children = new ArrayList<CCTlv>();
		children.add(new CCTlv(0xDF2F, BBPOSConsts.EraseMemory));
		children.add(new CCTlv(0xDF6B, dataType));

		return BBPOSDriver.tlvToCommand(BBPOSConsts.BBPOSCommandType.OTACommandID, getOTACommandWrapper(children));
	}

	/**
	 * Children follow DF2F in a fixed order: data type, offset, block, then MAC.
	 */
	static BBPOSCommand downloadData(byte[] dataType, byte[] bytesOffset, byte[] dataBlock, byte[] mac) {
		ArrayList<CCTlv> children = new ArrayList<CCTlv>();
		children.add(new CCTlv(0xDF2F, BBPOSConsts.DownloadData));
		children.add(new CCTlv(0xDF6B, dataType));
		children.add(new CCTlv(0xDF69, bytesOffset));
		children.add(new CCTlv(0xDF6C, dataBlock));
		children.add(new CCTlv(0xDF6D, mac));

		return BBPOSDriver.tlvToCommand(BBPOSConsts.BBPOSCommandType.OTACommandID, getOTACommandWrapper(children));
	}

	/**
	 * The caller supplies the DF2F sub-command bytes directly, so one builder serves more than one
	 * key-setting operation.
	 */
	static BBPOSCommand setKey(byte[] key, byte[] encrytpedZeros, byte[] commandType) {
		ArrayList<CCTlv> children = new ArrayList<CCTlv>();
		children.add(new CCTlv(0xDF2F, commandType));
		children.add(new CCTlv(0xDF6F, key));
		children.add(new CCTlv(0xDF71, encrytpedZeros));

		return BBPOSDriver.tlvToCommand(BBPOSConsts.BBPOSCommandType.OTACommandID, getOTACommandWrapper(children));
	}

	/**
	 * Sends the data type, block count and MAC, with the linear address under DF8600 last.
	 */
	static BBPOSCommand signData(byte[] dataType, byte[] dataBlockCount, byte[] mac, byte[] linearAddress) {
		ArrayList<CCTlv> children = new ArrayList<CCTlv>();
		children.add(new CCTlv(0xDF2F, BBPOSConsts.SignData));
		children.add(new CCTlv(0xDF6B, dataType));
		children.add(new CCTlv(0xDF6E, dataBlockCount));
		children.add(new CCTlv(0xDF72, mac));
		children.add(new CCTlv(0xDF8600, linearAddress));
		return BBPOSDriver.tlvToCommand(BBPOSConsts.BBPOSCommandType.OTACommandID, getOTACommandWrapper(children));
	}

}

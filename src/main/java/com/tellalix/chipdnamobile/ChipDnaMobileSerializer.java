/*
 * Turns the SDK's status and data objects into the JSON text it hands to the app in Parameters
 * (device, firmware update, request queue, TMS, payment platform and terminal status, version
 * information, merchant data, currencies, available PIN pads, card hashes), and reads the feature
 * tokens the app passes in. Absent values are left out of the JSON; dates keep the format named
 * next to them.
 */
package com.tellalix.chipdnamobile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each serialize method builds one JSONObject or JSONArray from a status or data object and
 * returns its text; deserializeFeatureTokens is the one reader. Objects are built through
 * object(), which takes alternating names and values and uses putOpt, so a null value leaves its
 * key out. name() turns enums into constant names, and array() and currencies() turn null
 * collections into empty arrays. Nested pieces such as currencies, per-type counts and card
 * schemes are built first and passed in as values. A JSONException while building is rethrown as
 * IllegalArgumentException, so callers need not catch it.
 */
class ChipDnaMobileSerializer {

    /**
     * Arguments must come as name, value pairs with a String at each even position; an odd count
     * throws ArrayIndexOutOfBoundsException and a non-String name throws ClassCastException.
     */
    private static JSONObject object(Object... namesAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < namesAndValues.length; i += 2) {
                // putOpt skips the pair when the value is null, which is how absent values stay
                // out of the JSON: object("a", 1, "b", null) gives {"a":1}.
                json.putOpt((String) namesAndValues[i], namesAndValues[i + 1]);
            }
        } catch (JSONException e) {
            // Rethrown unchecked, so the serializers that call object() need no throws clause.
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    private static JSONArray array(Collection<?> values) {
        JSONArray json = new JSONArray();
        // A null collection gives an empty array rather than null, so keys such as errors,
        // transactionTypes and failedOfflineRequests are still written.
        if (values != null) {
            // Enum constants and TransactionTypeID values are written as their toString text;
            // every other value is put as it is.
            for (Object value : values) json.put(value instanceof Enum || value instanceof TransactionTypeID ? value.toString() : value);
        }
        return json;
    }

    /**
     * Null stays null so object() leaves the key out; otherwise the constant's declared name is
     * used, not its toString.
     */
    private static String name(Enum<?> value) {
        return value == null ? null : value.name();
    }

    private static JSONObject currency(Currency currency) {
        return object("numericCode", currency.getNumericCode(), "charCode", currency.getCharCode(),
                "symbol", currency.getSymbol(), "exponent", currency.getExponent());
    }

    private static JSONArray currencies(Collection<Currency> currencies) {
        JSONArray json = new JSONArray();
        if (currencies != null) {
            for (Currency currency : currencies) json.put(currency(currency));
        }
        return json;
    }

    static String serializeDeviceStatus(DeviceStatus status) {
        // The error is written as its error string rather than an enum name. A negative battery
        // percentage becomes null and so is omitted: -1 drops the key, while 85 is written as 85.
        return object("status", name(status.getStatus()),
                "error", status.getError() == null ? null : status.getError().getErrorString(),
                "errorMessage", status.getErrorMessage(), "name", status.getName(),
                "bluetoothId", status.getBluetoothId(), "deviceId", status.getDeviceId(),
                "make", status.getMake(), "model", status.getModel(), "serialNumber", status.getSerialNumber(),
                "firmwareName", status.getFirmwareName(), "firmwareVersion", status.getFirmwareVersion(),
                "kernelsHash", status.getKernelsHash(), "osVersion", status.getOsVersion(), "revision", status.getRevision(),
                "batteryChargePercentage", status.getBatteryChargePercentage() < 0 ? null : status.getBatteryChargePercentage(),
                "batteryChargingStatus", status.getBatteryChargingStatus(),
                "deviceTime", status.getDeviceTime(), "deviceTimeFormat", status.getDeviceTimeFormat(),
                "disconnectErrors", status.getDisconnectErrors()).toString();
    }

    static String serializeFirmwareUpdateSatus(FirmwareUpdateStatus status) {
        return object("fileRequiringUpdate", status.getFileRequiringUpdate(),
                "updateAvailableDateTime", status.getUpdateAvailableDateTime(),
                "requiredUpdateDateTime", status.getRequiredUpdateDateTime(),
                "critical", status.isCritical(), "dateTimeFormat", status.getDateTimeFormat()).toString();
    }

    /**
     * Maps each offline request type's constant name to its count or total; a null map gives an
     * empty object.
     */
    private static JSONObject perRequestType(HashMap<OfflineRequest.CEMOfflineRequestType, Long> values) {
        JSONObject json = new JSONObject();
        if (values != null) {
            for (Map.Entry<OfflineRequest.CEMOfflineRequestType, Long> value : values.entrySet()) {
                try {
                    json.put(value.getKey().name(), value.getValue());
                } catch (JSONException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        }
        return json;
    }

    static String serializeRequestQueueStatus(RequestQueueStatus status) {
        // The per-type maps and the failed-request list go through perRequestType and array, so
        // they appear as {} and [] when null instead of being dropped.
        return object("pendingRequestsStorageLimit", status.getPendingRequestsStorageLimit(),
                "pendingRequestsValueLimit", status.getPendingRequestsValueLimit(),
                "totalNumberOfPendingRequests", status.getTotalNumberOfPendingRequests(),
                "totalNumberOfFailedRequests", status.getTotalNumberOfFailedRequests(),
                "totalPendingValueStored", status.getTotalPendingValueStored(),
                "totalFailedValueStored", status.getTotalFailedValueStored(),
                "dateTimeOfOldestStoredRequest", status.getDateTimeOfOldestStoredRequest(),
                "dateTimeFormat", status.getDateTimeFormat(),
                "pendingRequestVolumes", perRequestType(status.getPendingRequestVolumes()),
                "pendingRequestTotals", perRequestType(status.getPendingRequestTotals()),
                "failedOfflineRequests", array(status.getFailedOfflineRequests())).toString();
    }

    static String serializeTmsStatus(TmsStatus status) {
        return object("lastConfigUpdateDateTime", status.getLastConfigUpdateDateTime(),
                "requiredConfigUpdateDateTime", status.getRequiredConfigUpdateDateTime(),
                "daysUntilConfigUpdateRequired", status.getDaysUntilConfigUpdateRequired(),
                "dateTimeFormat", status.getDateTimeFormat()).toString();
    }

    static String serializePaymentPlatformStatus(PaymentPlatformStatus status) {
        // The errors go through array(), so a null list still yields "errors":[].
        return object("state", name(status.getState()), "errors", array(status.getErrors()),
                "localDateTime", status.getLocalDateTime(), "localDateTimeFormat", status.getLocalDateTimeFormat(),
                "paymentPlatformStatusCheckDateTime", status.getPaymentPlatformStatusCheckDateTime(),
                "paymentPlatformStatusCheckDateTimeFormat", status.getPaymentPlatformStatusCheckDateTimeFormat()).toString();
    }

    static String serializeTerminalStatus(TerminalStatus status) {
        return object("enabled", status.isEnabled(), "terminalId", status.getTerminalId(),
                "transactionKey", status.getTransactionKey(), "apiKey", status.getApiKey(),
                "webMisUserName", status.getWebMisUserName(), "webMisPassword", status.getWebMisPassword()).toString();
    }

    static String serializeVersionInformation(VersionInformation information) {
        return object("name", information.getName(), "version", information.getVersion(),
                "versionName", information.getVersionName()).toString();
    }

    static String serializeMerchantData(MerchantData data) {
        JSONArray merchants = new JSONArray();
        // getMerchants() must not be null, as it is iterated directly; each merchant becomes one
        // object in list order.
        for (Merchant merchant : data.getMerchants()) {
            JSONArray cardSchemes = new JSONArray();
            // A null scheme list gives an empty cardSchemes array; otherwise each numeric id is
            // mapped through CardSchemeIdEnum.fromInt and written as that constant's name.
            if (merchant.getMerchantCardSchemes() != null) {
                for (CardSchemeID scheme : merchant.getMerchantCardSchemes()) {
                    cardSchemes.put(CardSchemeIdEnum.fromInt(scheme.getCardSchemeID()).name());
                }
            }
            merchants.put(object("number", merchant.getNumber(), "name", merchant.getName(),
                    "categoryCode", merchant.getCategoryCode(), "currencies", currencies(merchant.getCurrencies()),
                    "transactionTypes", array(merchant.getTransactionTypes()), "cardSchemes", cardSchemes));
        }
        // The list is wrapped under merchants, so no merchants still gives {"merchants":[]}.
        return object("merchants", merchants).toString();
    }

    /** The currencies of each payment method, keyed by the method's name. */
    static String serializeAvailableCurrencies(Map<PaymentMethod, ArrayList<Currency>> available) {
        JSONObject json = new JSONObject();
        // The map must not be null; each payment method's constant name maps to its currency
        // array, and a null currency list becomes [].
        for (Map.Entry<PaymentMethod, ArrayList<Currency>> method : available.entrySet()) {
            try {
                json.put(method.getKey().name(), currencies(method.getValue()));
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return json.toString();
    }

    /**
     * The PIN pad names found per connection type, each with the Bluetooth address at the same
     * position of that type's address list, when there is one.
     */
    static String serializeAvailablePinPads(HashMap<String, ArrayList<String>> pinPads, HashMap<String, ArrayList<String>> bluetoothAddresses) {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, ArrayList<String>> connectionType : pinPads.entrySet()) {
            // Addresses are looked up under the same connection type key; a missing map or list
            // leaves every entry without bluetoothAddress.
            List<String> addresses = bluetoothAddresses == null ? null : bluetoothAddresses.get(connectionType.getKey());
            JSONArray found = new JSONArray();
            // Names and addresses pair by index: names ["P1","P2"] with addresses ["X1"] give
            // [{"name":"P1","bluetoothAddress":"X1"},{"name":"P2"}], because index 1 is past the
            // end of the address list.
            for (int i = 0; i < connectionType.getValue().size(); i++) {
                found.put(object("name", connectionType.getValue().get(i),
                        "bluetoothAddress", addresses != null && i < addresses.size() ? addresses.get(i) : null));
            }
            try {
                json.put(connectionType.getKey(), found);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return json.toString();
    }

    static String serializeCardHashes(List<CardHash> cardHashes) {
        JSONArray json = new JSONArray();
        for (CardHash cardHash : cardHashes) {
            // Scope and source are written as enum names and omitted when null; entries keep the
            // list's order.
            json.put(object("value", cardHash.getValue(), "scope", name(cardHash.getScope()), "source", name(cardHash.getSource())));
        }
        return json.toString();
    }

    /** The receipt fields by field id, each with its label, value, inclusion and print priority. */
    static String serializeReceiptData(Map<String, ReceiptField> receiptFields) {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, ReceiptField> field : receiptFields.entrySet()) {
            try {
                // Each field id maps to a nested object; inclusion uses the enum name, and a null
                // label or value drops just that key.
                json.put(field.getKey(), object("label", field.getValue().getLabel(), "value", field.getValue().getValue(),
                        "inclusion", name(field.getValue().getInclusion()), "priority", field.getValue().getPriority()));
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return json.toString();
    }

    /** The applications a card offers for selection, each with its name and priority. */
    static String serialize(ArrayList<Application> applications) {
        JSONArray json = new JSONArray();
        for (Application application : applications) {
            json.put(object("name", application.getName(), "priority", application.getPriority()));
        }
        return json.toString();
    }

    /** The card tokens the gateway returned, by token name. */
    static String serializeCardTokens(Map<String, String> cardTokens) {
        return new JSONObject(cardTokens).toString();
    }

    /** Reads a JSON array of feature token strings; anything else throws JSONException. */
    static List<FeatureToken> deserializeFeatureTokens(String serialized) throws JSONException {
        // A string that is not a JSON array makes the constructor throw JSONException; an empty
        // array gives an empty list.
        JSONArray json = new JSONArray(serialized);
        List<FeatureToken> tokens = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            tokens.add(new FeatureToken(json.getString(i)));
        }
        return tokens;
    }
}

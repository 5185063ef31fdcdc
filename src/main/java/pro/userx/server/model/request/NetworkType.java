/*
 * Maps a network type name to a constant by an exact, case-sensitive match on the constant's name,
 * falling back to NONE.
 */
package pro.userx.server.model.request;

/**
 * The network type names that ConnectivityManager gives, and NONE for no network.
 */
public enum NetworkType {

    MOBILE, WIFI, MOBILE_MMS, MOBILE_SUPL, MOBILE_DUN, MOBILE_HIPRI, WIMAX, BLUETOOTH, DUMMY, ETHERNET,
    MOBILE_FOTA, MOBILE_IMS, MOBILE_CBS, WIFI_P2P, MOBILE_IA, MOBILE_EMERGENCY, PROXY, VPN, TEST, NONE;

    /**
     * NONE for null, and for a name that is not listed here.
     */
    public static NetworkType fromValue(String typeName) {
        // Example: "WIFI" gives WIFI, while "wifi" and null give NONE, since equals against null
        // is false.
        for (NetworkType type : values()) {
            if (type.name().equals(typeName)) {
                return type;
            }
        }
        return NONE;
    }
}

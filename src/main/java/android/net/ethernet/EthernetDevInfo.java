/*
 * Stub Ethernet device info type: only the DHCP mode constant is usable, as both getters throw
 * RuntimeException.
 */
package android.net.ethernet;

public class EthernetDevInfo {

    /**
     * Connection mode value for DHCP.
     */
    public static final String ETH_CONN_MODE_DHCP = "dhcp";

    public String getConnectMode() { throw new RuntimeException("Stub"); }

    public String getIpAddress() { throw new RuntimeException("Stub"); }
}

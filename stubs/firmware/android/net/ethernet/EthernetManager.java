package android.net.ethernet;

import android.net.DhcpInfo;

/**
 * Compile stand-in for the box firmware's ethernet service, which no registry serves. Only the
 * box takes the paths that call it; the phone never gets one from getSystemService.
 */
public class EthernetManager {

    public void setEthEnabled(boolean enable) { throw new RuntimeException("Stub"); }

    public int getEthState() { throw new RuntimeException("Stub"); }

    public EthernetDevInfo getSavedEthConfig() { throw new RuntimeException("Stub"); }

    public DhcpInfo getDhcpInfo() { throw new RuntimeException("Stub"); }
}

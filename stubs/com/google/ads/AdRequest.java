// Stand-in for the older Google ads request, an ad service that isn't served here: only the id
// that names the emulator as a test device.
package com.google.ads;

public class AdRequest {
    public static final String TEST_EMULATOR = "emulator";
}

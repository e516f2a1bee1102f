package com.galsario.fulong.json;

/**
 * An action the server asks this device to run (reboot, install an APK, fetch a file), as it comes in
 * a command.
 */
public class FulongActionJson {
}

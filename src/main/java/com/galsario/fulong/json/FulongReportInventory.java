package com.galsario.fulong.json;

/**
 * One inventory item the server asks this device to report, as it comes in a command's
 * "report_inventory" list.
 */
public class FulongReportInventory {
}

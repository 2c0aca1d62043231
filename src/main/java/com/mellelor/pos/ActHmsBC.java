package com.mellelor.pos;

/**
 * The camera scanner LibHelper.getScanIntent opens when Google services are not the chosen
 * scanning type. It scans as ActScandit does and hands the code back the same way: in preferences
 * under the caller's arg_barcode_key.
 */
public class ActHmsBC extends ActScandit
{
}

/*
 * A single mutable static, so every AudioSeries in the process sees the same value.
 */
package com.lorrerex.audio.app;

/**
 * Holds the code of the command in progress. The SDK's caller sets ProcCMD before
 * AudioSeries.AudioSeriesPortAccess, and AudioSeries picks its reply time-out from it.
 */
public class SComboReader_DUKPT {
	public static int ProcCMD = 0;
}

/*
 * Callbacks for every scanner result, each called by scanner's EventHandler on the Looper thread
 * that built the scanner, one method per message code.
 */
package com.lanmelin.identifi;

import android.graphics.Bitmap;

public interface scannerListener
{
	public void onConnectionTimeOut();
	public void onConnection();
	public void onDisconnection();
	public void onStreaming(Bitmap image);
    /**
     * Receives the rolling state and x position that scanner carried in its index and score slots.
     */
    public void onStreamingRolledFp(Bitmap image, int currentRollingState, int currentXPos);
	/**
	 * Called right after onLastFrame with the same index, but only when the bitmap conversion
	 * succeeded.
	 */
	public void onLastFrame_RAW(byte[] image, int SavedIndex);
	public void onLastFrame(Bitmap image, int SavedIndex);
    public void onLastFrameRolledFp_RAW(byte[] image, int SavedIndex);
    public void onLastFrameRolledFp(Bitmap image, int SavedIndex);
	/**
	 * Also receives device info strings, which share the same message code.
	 */
	public void onGetFirmwareVersion(String firmwareVersion);
	public void onCancelCapture();
	public void onGetBatteryPercentage(int batteryPercentage);
	public void onGetDeviceSerialNumber(String strSerialNumber);
	public void onGetModelNumber(String strModelNumber);
	public void onSetFpPowerOff();
	/**
	 * Receives 0 for a zero native status and 1 for any other.
	 */
	public void onSetFpPowerOn(int ResultStatus);
	public void onGetFpPowerStatus(int PowerStatus);
	public void onGetReaderDescription(String strReaderDescription);
	public void onGetSegmentedFpImage_RAW(byte[] SavedSegmentedFpImage, int SavedIndex);
	public void onGetNfiqScore(int nfiqScore, int SavedIndex);
	public void onGetWSQEncodedFpImage(byte[] SavedWsqImage, int SavedIndex);	
	public void onSavedFpImagesCleared();	

}

/*
 * Wraps the native identifi-lib reader library for an Android app. Public native methods send
 * requests, and the private on* callbacks turn each result into an Android Message with a numeric
 * code, which SetHandler posts to EventHandler. EventHandler runs on the Looper thread that built
 * the object, unpacks the Bundle and calls the matching scannerListener method. Before delivery,
 * toImage turns raw greyscale frames into vertically flipped ARGB bitmaps. Connect checks that the
 * device answers a ping and arms a 12-second timeout, which onConnection disarms.
 */
package com.lanmelin.identifi;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.nio.ByteBuffer;

public class scanner 
{
	// Used to load the 'identifi-lib' library on application startup.
	static { System.loadLibrary("identifi-lib"); }

	/**
	 * Receives every decoded result; it is set once in the constructor and used only from
	 * EventHandler.
	 */
	private scannerListener listener = null;
	/**
	 * Target of every message the on* callbacks post; the constructor sets it before NativeInit
	 * runs, so SetHandler never sees it null.
	 */
	private Handler handler = null;
	private native void NativeInit();
	/**
	 * Shared by Connect, which replaces it, and onConnection, which cancels and clears it; null
	 * means no timeout is pending.
	 */
	private CountDownTimer mCountDownTimer;
	
	public native String GetLibraryVersion();
	
	/**
	 * Reached only through Connect, and only after a ping has succeeded.
	 */
	private native void ConnectN();
    public native void Disconnect();
    public native void GetReaderDescription();
    public native void GetFirmwareVersion();
    public native void GetDeviceSerialNumber();
    public native void GetModelNumber();
    public native void CancelCapture();
    public native void GetBatteryPercentage();
    public native void SetFpPowerOn();
    public native void SetFpPowerOff();
    public native void StartCaptureOneFinger();
    public native void StartCaptureTwoFinger();
    public native void StartCaptureRollFinger();
    public native void GetWSQEncodedFpImageFromImageSavedAt(int iIndex);
    public native void GetNfiqScoreFromImageSavedAt(int iIndex);
    public native void GetSegmentedFpImageSavedAt(int iIndex);
    public native void ClearSavedFpImage();        
    public native void GetFpPowerStatus();
    public native void StartCaptureFourFinger();


	/**
	 * EventHandler uses the no-argument Handler constructor, which binds to the calling thread's
	 * Looper and throws on a thread without one, so construct this on a Looper thread such as the
	 * UI thread.
	 */
	public scanner(scannerListener listener) throws Exception
	{
		this.listener = listener;
		// Initialize members
		handler = new EventHandler();								
		
		NativeInit();			
	}

    /**
     * Pings the address in the system property identifi.address (the device's own by default) up
     * to three times and blocks while doing so. If every ping fails, it reports timeout (code 88)
     * and never calls ConnectN. Otherwise it replaces any pending timer with one that reports
     * timeout unless onConnection cancels it first.
     */
    public void Connect(){
        // The default address is used only when the system property is unset.
        String address = System.getProperty("identifi.address", "192.168.42.1");
        // Each ping blocks for up to about one second, so three failures stall the caller for
        // roughly three seconds.
        boolean bReachable = ping(address);
        if(!bReachable)   bReachable = ping(address);
        if(!bReachable)   bReachable = ping(address);

        if(!bReachable)    SetHandler("", null, 0, 0, 88);//connection timeout
        else
        {
            ConnectN();
            //connection timeout check
            if (mCountDownTimer != null) mCountDownTimer.cancel();
            // Runs for 12000 ms with 1000 ms ticks; onTick does nothing, so only onFinish matters.
            // CountDownTimer also posts through a Looper, so Connect needs a Looper thread too.
            mCountDownTimer = new CountDownTimer(12000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    SetHandler("", null, 0, 0, 88);//connection timeout
                }
            }.start();
        }
    }

    /**
     * Sends one echo request (-c 1) with a one-second deadline (-w 1); only exit code 0 counts as
     * reachable, and any other exit, an interrupt or a failure to start the process gives false.
     */
    private boolean ping(String IP) {
        System.out.println("executeCommand");
        Runtime runtime = Runtime.getRuntime();
        Process process = null;
        int exitValue = -1;
        try {
            process = runtime.exec("/system/bin/ping -w 1 -c 1 "+IP);
            exitValue = process.waitFor();
            System.out.println(" exitValue "+exitValue);
        } catch (InterruptedException e) {
            e.printStackTrace();
            System.out.println(" Exception:"+e);
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println(" Exception:"+e);
            return false;
        } finally {
            // Runs on every path, including the early returns in the catch blocks, so no ping
            // process is left behind.
            if (process != null) process.destroy();
        }
        if(exitValue==0){   //reachable
            return true;
        } else{
            return false;
        }
    }

	/**
	 * Cancels the timer set by Connect so a timeout cannot follow a successful connection. A later
	 * answer to a repeated Connect finds no timer left to cancel.
	 */
	private void onConnection()
	{	
		if (mCountDownTimer != null) mCountDownTimer.cancel();
		mCountDownTimer = null;		
		SetHandler("Connection",null, 0, 0, 87);
	}

    private void onDisconnection()
    {
        SetHandler("Disconnection", null, 0, 0, 86);
    }

    /**
     * Streaming frames carry only bytes, so the index and score slots are 0.
     */
    private void onStreaming(byte[] inImage)
    {
        SetHandler(null, inImage, 0, 0, 89);
    }

    /**
     * The rolling state and x position travel in the SavedIndex and nfiqScore slots; case 189
     * reads them back in the same order.
     */
    private void onStreamingRolledFp(byte[] inImage, int currentRollingState, int currentXPos)
    {
        SetHandler(null, inImage, currentRollingState, currentXPos, 189);
    }

    private void onLastFrame(byte[] InImage, int SavedIndex)
    {
        SetHandler(null, InImage, SavedIndex, 0, 99);
    }

    private void onLastFrameRolledFp(byte[] InImage, int SavedIndex)
    {
        SetHandler(null, InImage, SavedIndex, 0, 199);
    }

    /**
     * The score goes in the nfiqScore slot, and case 103 reads it together with SavedIndex.
     */
    private void onGetNfiqScore(int NfiqScore, int SavedIndex)
    {
        SetHandler(null, null, SavedIndex, NfiqScore, 103);
    }

    private void onGetWSQEncodedFpImage(byte[] SavedWsqImage,int SavedIndex)
    {
        SetHandler(null, SavedWsqImage, SavedIndex, 0, 100);
    }

    private void onGetSegmentedFpImage_RAW(byte[] SavedSegmentedFpImage,int SavedIndex)
    {
        SetHandler(null, SavedSegmentedFpImage, SavedIndex, 0, 102);
    }

    /**
     * Always sends "Pass", so the string check in case 5 always lets the listener call through.
     */
    private void onCancelCapture()
    {
        SetHandler("Pass", null, 0, 0, 5);
    }

    private void onSavedFpImagesCleared()
    {
        SetHandler("Pass", null, 0, 0, 101);
    }

    private void onGetFirmwareVersion(String firmwareVersion)
    {
        SetHandler(firmwareVersion, null, 0, 0, 4);
    }

    /**
     * Shares code 4 with onGetFirmwareVersion, so device info reaches the listener through
     * onGetFirmwareVersion.
     */
    private void onGetDeviceInfo(String deviceInfo)
    {
        SetHandler(deviceInfo, null, 0, 0, 4);
    }

    private void onGetReaderDescription(String description)
    {
        SetHandler(description, null, 0, 0, 44);
    }

    /**
     * Posts directly, not through SetHandler, because the result is an int stored with putInt
     * under "Result", and case 6 reads it back with getInt.
     */
    private void onGetBatteryPercentage(int chargeLevel)
    {
        Bundle bundle = new Bundle();
        bundle.putInt("Result", chargeLevel);
        Message msg = new Message();
        msg.what = 6;
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    private void onGetDeviceSerialNumber(String serial)
    {
        SetHandler(serial, null, 0, 0, 7);
    }

    private void onGetModelNumber(String model)
    {
        SetHandler(model, null, 0, 0, 8);
    }

    private void onSetFpPowerOff()
    {
        SetHandler("", null, 0, 0, 110);
    }

    /**
     * Any nonzero native status becomes "1"; case 111 turns the string back into 0 or 1.
     */
    private void onSetFpPowerOn(int ResultStatus)
    {
        if(ResultStatus == 0)
        {
            SetHandler("0", null, 0, 0, 111);
        }
        else
        {
            SetHandler("1", null, 0, 0, 111);
        }
    }

    private void onGetFpPowerStatus(int ResultStatus)
    {
        if(ResultStatus == 0)
        {
            SetHandler("0", null, 0, 0, 112);
        }
        else
        {
            SetHandler("1", null, 0, 0, 112);
        }
    }
	
	/**
	 * Expands one greyscale byte per pixel into ARGB_8888 and picks the bitmap size from the
	 * buffer length.
	 */
	private Bitmap toImage(byte[] outImage) 
	{
		try 
		{
			// R, G and B each take the grey value and alpha is set to -1, so a 150000-byte frame
			// becomes a 600000-byte pixel buffer.
			byte[] Bits = new byte[outImage.length * 4];
			for (int i = 0; i < outImage.length; i++) 
			{
				Bits[i * 4 + 2] = Bits[i * 4 + 1] = Bits[i * 4] = outImage[i];
				Bits[i * 4 + 3] = -1;// 0xff, that's the alpha.
			}

			// Fallback size for lengths matched by no branch below.
			int iWitdh = 10;
			int iHeight = 10;
			
			int imageLenght = outImage.length;
			
			// Each listed length equals width times height, for example 400 × 375 = 150000 and
			// 1600 × 1000 = 1600000.
			if(imageLenght == 150000)
			{
				iWitdh = 400;
	            iHeight = 375;
			}
			else if(imageLenght == 600000)
			{
				iWitdh = 800;
	            iHeight = 750;
			}
			else if(imageLenght == 400000)
			{
				iWitdh = 800;
	            iHeight = 500;
			}
			else if(imageLenght == 1600000)
			{
				iWitdh = 1600;
	            iHeight = 1000;
			}
			else if(imageLenght == 50000)
			{
				iWitdh = 200;
	            iHeight = 250;
			}
			else if(imageLenght == 200000)
			{
				iWitdh = 400;
	            iHeight = 500;
			}
			else if(imageLenght == 600000)
			{
				iWitdh = 800;
	            iHeight = 750;
			}
			else if(imageLenght == 2400000) 
			{
				iWitdh = 1600;
	            iHeight = 1500;
			}

			// copyPixelsFromBuffer throws if the buffer holds fewer than width × height × 4 bytes;
			// the catch then returns null.
			Bitmap bm = Bitmap.createBitmap(iWitdh, iHeight, Bitmap.Config.ARGB_8888);
			bm.copyPixelsFromBuffer(ByteBuffer.wrap(Bits));
			
			Matrix matrix = new Matrix();		       
	       	// A -1 vertical scale mirrors the image top to bottom, and createBitmap applies the
	       	// matrix with filtering on.
	       	matrix.preScale(1.0f, -1.0f);		        
	        Bitmap bOutput = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true); 		        
	            
			return bOutput;			
		} 
		catch (Exception ex) 
		{
			// Callers treat null as a frame to skip, so a failed conversion produces no listener
			// call.
			System.out.println("Something went wrong. " + ex.toString() + " outImage.length = " + outImage.length);
			return null;
		}
	}
	
	/**
	 * If both a string and bytes are given, only the string is stored under "Result"; if neither
	 * is given, "Result" is absent. SavedIndex and nfiqScore are always stored, as 0 when unused.
	 */
	private void SetHandler(String inString, byte[] inBytes, int SavedIndex, int nfiqScore, int what)
	{
		Bundle bundle = new Bundle();
		if(inString != null)
			bundle.putString("Result", inString);
		else if(inBytes != null)
			bundle.putByteArray("Result", inBytes);
		bundle.putInt("nfiqScore", nfiqScore);
		bundle.putInt("SavedIndex", SavedIndex);
		Message msg = new Message();
		msg.what = what;
		msg.setData(bundle);
		// Only queues the message; handleMessage runs later on the handler's Looper thread, so
		// listener calls are asynchronous to the caller.
		handler.sendMessage(msg);
	}

	/**
	 * Codes with no case are dropped silently.
	 */
	private class EventHandler extends Handler 
    {           
        @Override
        public void handleMessage(Message Receivemsg) {
			switch (Receivemsg.what) 
			{
				case 1:
				{
					//CancelCaptureMethod
					break;
				}
	
				// Expects at least five fields separated by ">", with "0" in the second; fewer
				// fields make the indexing throw.
				case 2:
				{
					String DeviceIDs = Receivemsg.getData().getString("Result");
	
					String[] values = DeviceIDs.split(">");
	
					if(values[1].equals("0"))	
					{
						DeviceDesc dev = new DeviceDesc();
						dev.SetSerialNumber(values[2]);
						dev.SetProductName(values[3]);
						dev.SetInterfaceType(values[4]);
					}
					break;
				}
	
				// Receives both firmware version strings and device info strings, because both
				// callbacks use code 4.
				case 4:
				{					
		             String firmwareversion = Receivemsg.getData().getString("Result");
		             listener.onGetFirmwareVersion(firmwareversion);
		             break;
				}
	
				case 5:
				{						
					String result= Receivemsg.getData().getString("Result");
		            if(result.equals("Pass"))
		            {
		            	listener.onCancelCapture();
		            }
		            break;
				}
	
				case 6:
				{
					int batterypercentage = Receivemsg.getData().getInt("Result");
		            listener.onGetBatteryPercentage(batterypercentage);
					break;
				}
	
				case 7:
				{
					String strSerialNumber = Receivemsg.getData().getString("Result");            	
		            listener.onGetDeviceSerialNumber(strSerialNumber);
		            break;
				} 
	
				case 8:
				{
					String modelnumber = Receivemsg.getData().getString("Result");
					listener.onGetModelNumber(modelnumber);
					break;
				}
	
				case 44:
				{
					String readerDescription = Receivemsg.getData().getString("Result");
					listener.onGetReaderDescription(readerDescription);
					break;
										
				}
	
				case 86:
				{
					listener.onDisconnection();
					break;
				}
	
				case 87:
				{
					listener.onConnection();
					break;
				}		

				case 88:
				{						
					listener.onConnectionTimeOut();	
					break;				
				}
	
				// A frame whose conversion failed is dropped without any notification.
				case 89:
				{
					byte[] byteImage = Receivemsg.getData().getByteArray("Result");
					Bitmap DrawImage = toImage(byteImage);
	
					if(DrawImage != null)
					{
						listener.onStreaming(DrawImage);
					}
					break;
				}
	
				// The bitmap callback and then the raw callback fire together, but only when
				// conversion succeeded; the raw callback gets the original greyscale bytes.
				case 99:
				{
					byte[] byteImage = Receivemsg.getData().getByteArray("Result");
					int SavedIndex = Receivemsg.getData().getInt("SavedIndex");
					Bitmap DrawImage = toImage(byteImage);
	
					if(DrawImage != null)
					{
						listener.onLastFrame(DrawImage,SavedIndex);
						listener.onLastFrame_RAW(byteImage,SavedIndex);
					}
					break;
				}
	
				case 100:
				{
					byte[] wsqBytes = Receivemsg.getData().getByteArray("Result");
					int SavedIndex = Receivemsg.getData().getInt("SavedIndex");
	
					listener.onGetWSQEncodedFpImage(wsqBytes,SavedIndex);
					break;
				}
	
				case 101:
	            {
	            	listener.onSavedFpImagesCleared();               
	            	break;
	            }
				
				case 102:
	            {
	            	byte[] SavedSegmentedFpImage = Receivemsg.getData().getByteArray("Result");
	            	int SavedIndex = Receivemsg.getData().getInt("SavedIndex");
	            	
	            	listener.onGetSegmentedFpImage_RAW(SavedSegmentedFpImage,SavedIndex);	               
	            	break;
	            }
				
				case 103:
	            {
	            	int iNfiqScore = Receivemsg.getData().getInt("nfiqScore");
	            	int SavedIndex = Receivemsg.getData().getInt("SavedIndex");
	            	listener.onGetNfiqScore(iNfiqScore,SavedIndex);	               
	            	break;
	            }
				case 110:
			    {
			    	listener.onSetFpPowerOff();
				    break;
				}
			    // Maps the "0" or "1" sent by onSetFpPowerOn back to an int for the listener.
			    case 111:
			    {		            	 
			    	String powerOn = Receivemsg.getData().getString("Result");
			    	if(powerOn == "1")
			    		listener.onSetFpPowerOn(1);
			    	else
			    	    listener.onSetFpPowerOn(0);
				    break;
				}
			    case 112:
			    {		            	 
			    	String powerStatus = Receivemsg.getData().getString("Result");
			    	if(powerStatus == "1")
			    	    listener.onGetFpPowerStatus(1);
			    	else
			    		listener.onGetFpPowerStatus(0);
				    break;
				}

                // Here SavedIndex holds the rolling state and nfiqScore holds the x position, as
                // packed by onStreamingRolledFp.
                case 189://streaming rolled fp
                {
                    byte[] byteImage = Receivemsg.getData().getByteArray("Result");
                    Bitmap DrawImage = toImage(byteImage);
                    int SavedIndex = Receivemsg.getData().getInt("SavedIndex");
                    int iNfiqScore = Receivemsg.getData().getInt("nfiqScore");

                    if(DrawImage != null)
                    {
                        listener.onStreamingRolledFp(DrawImage,SavedIndex,iNfiqScore);
                    }

                    break;
                }

                // Like case 99, the bitmap callback and then the raw callback are called only when
                // conversion succeeds.
                case 199://last frame of rolled fp
                {
                    byte[] byteImage = Receivemsg.getData().getByteArray("Result");
                    int SavedIndex = Receivemsg.getData().getInt("SavedIndex");
                    Bitmap DrawImage = toImage(byteImage);

                    if(DrawImage != null)
                    {
                        listener.onLastFrameRolledFp(DrawImage,SavedIndex);
                        listener.onLastFrameRolledFp_RAW(byteImage,SavedIndex);
                    }

                    break;
                }
			}          
        }
    }
}

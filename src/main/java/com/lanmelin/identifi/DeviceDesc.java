package com.lanmelin.identifi;

/**
 *
 * Defines the descriptor information for detected devices
 */
class DeviceDesc
{
	//The currently connected device handle
	private int handle;
	
	//Reader or scanner serial number
	private String SerialNumber;
	
	//Reader or scanner product name
	private String productName;
	
	//Reader or scanner connected type, e.g. USB
	private String interfaceType;
	
	//Reader or scanner firmware version
	private String fwVersion;
	
	//Reader or scanner device revision
	private String devRevision;
	
	//State of the reader connection
	private boolean IsHandleOpened;
	
	private final int MAX_STR_LEN = 128;

    public String GetSerialNumber(){return SerialNumber;}
    public void SetSerialNumber(String SerialNumber){this.SerialNumber = SerialNumber;}
    public String GetProductName(){return  productName;}
    public void SetProductName(String ProductName){this.productName = ProductName;}
    public String GetInterfaceType(){return interfaceType;}
    public void SetInterfaceType(String InterfaceType){this.interfaceType = InterfaceType;}
    public String GetFirmwareVersion(){return  fwVersion;}
    public void SetFirmwareVersion(String FirmwareVersion){this.fwVersion = FirmwareVersion;}
    public String GetDeviceRevision(){return devRevision;}
    public void SetDeviceRevision(String DeviceRevision){this.devRevision = DeviceRevision;}
    public int GetHandle(){return handle;}
    public void SetHandle(int Handle){this.handle = Handle;}
    public boolean GetIsHandleOpened(){return IsHandleOpened;}
    public void SetIsHandleOpened(boolean IsHandleOpened){this.IsHandleOpened = IsHandleOpened;}
    
    /**
     * Joins the fields with CRLF in a fixed order: firmware, revision, interface, product, serial,
     * handle, open flag. A null field prints as "null".
     */
    public String ToString() 
    {
    	return GetFirmwareVersion()+"\r\n"+GetDeviceRevision()+"\r\n"+GetInterfaceType()+"\r\n"+
               GetProductName()+"\r\n"+GetSerialNumber()+"\r\n"+
    		   String.valueOf(GetHandle())+"\r\n"+String.valueOf(GetIsHandleOpened());
    }
}

/*
 * Hosts a demo screen for a fingerprint scanner. Each click handler writes a status or instruction
 * line and then calls one method on the shared scanner object. Results come back through the
 * scannerListener callbacks, which update the same two text views or the fingerprint image view.
 * Saved-image requests take their index from the same spinner, and raw grey segmented images are
 * turned into a displayable bitmap here. onCreate must run first, since every handler uses the
 * scanner and views it sets up.
 */
package com.lanmelin.identifi_demo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lanmelin.identifi.scanner;
import com.lanmelin.identifi.scannerListener;

import java.nio.ByteBuffer;

public class MainActivity extends AppCompatActivity implements scannerListener {

    /**
     * Built in onCreate with this activity, which implements scannerListener, as its argument; it
     * stays null if that construction throws.
     */
    private scanner capture = null;
    private TextView textLinkStatus = null;
    private TextView textResponseInstruction = null;
    private ImageView viewFP = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // If construction throws, capture stays null and no button can work, so the activity
        // shows the error and closes.
        try {
            //Create the class which communicates with the IdentiFI
            this.capture = new scanner(this);
        }
        catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Scanner failed: " + e, Toast.LENGTH_LONG).show();
            finish();
        }
        // finish() does not end onCreate, so these view lookups still run after a failed scanner
        // construction.
        textResponseInstruction = findViewById(R.id.Response_Instruction);
        textLinkStatus = findViewById(R.id.Link_status);
        viewFP = findViewById(R.id.imageView);
    }

    /**
     * Shows an interim status only; the final link text is written later by onConnection or
     * onConnectionTimeOut.
     */
    public void ConnectClick(View v)
    {
        textLinkStatus.setText("Connecting");
        textResponseInstruction.setText("");
        this.capture.Connect();
    }

    public void DisconnectClick(View v)
    {
        textLinkStatus.setText("Disconnecting");
        textResponseInstruction.setText("");
        this.capture.Disconnect();
    }

    public void GetLibraryVersionClick(View v)
    {
        textResponseInstruction.setText("Library: " + this.capture.GetLibraryVersion());
    }

    public void StartCaptureOneFingerClick(View v)
    {
        textResponseInstruction.setText("Place one finger on the sensor");
        this.capture.StartCaptureOneFinger();
    }

    public void StartCaptureTwoFingerClick(View v)
    {
        textResponseInstruction.setText("Place two finger on the sensor");
        this.capture.StartCaptureTwoFinger();
    }

    public void StartCaptureFourFingerClick(View v)
    {
        textResponseInstruction.setText("Place four finger on the sensor ");
        this.capture.StartCaptureFourFinger();
    }

    public void StartCaptureRollFingerClick(View v)
    {
        textResponseInstruction.setText("Place one finger on the sensor and then start rolling");
        this.capture.StartCaptureRollFinger();
    }

    /**
     * The spinner's selected text is parsed as an int and narrowed to a byte, so 5 is sent as 5
     * but 200 would become -56; text that is not a number throws NumberFormatException.
     */
    public void GetWSQEncodedFpImageFromImageSavedAtClick(View v)
    {
        Spinner ImageIndex = findViewById(R.id.spinner1);
        textResponseInstruction.setText("Retrieving WSQ fp image saved at index:" + ImageIndex.getSelectedItem());
        this.capture.GetWSQEncodedFpImageFromImageSavedAt((byte) Integer.parseInt(ImageIndex.getSelectedItem().toString()));
    }

    public void ClearSavedFpImagesClick(View v)
    {
        textResponseInstruction.setText("Clearing saved fp images from IdentiFI.");
        this.capture.ClearSavedFpImage();
    }

    public void CancelClick(View v)
    {
        textResponseInstruction.setText("Cancelling capture ...");
        this.capture.CancelCapture();
    }

    /**
     * Blanks the instruction line so that the reply written later by a listener callback is not
     * mixed with older text.
     */
    public void GetFirmwareVersionClick(View v)
    {
        textResponseInstruction.setText("");
        this.capture.GetFirmwareVersion();
    }

    public void GetModelNumberClick(View v)
    {
        textResponseInstruction.setText("");
        this.capture.GetModelNumber();
    }

    public void GetBatteryPercentageClick(View v)
    {
        textResponseInstruction.setText("");
        this.capture.GetBatteryPercentage();
    }

    public void GetDeviceSerialNumberClick(View v)
    {
        textResponseInstruction.setText("");
        this.capture.GetDeviceSerialNumber();
    }
    public void GetFpPowerStatusClick(View v)
    {
        textResponseInstruction.setText("Getting Fp Power Status ...");
        this.capture.GetFpPowerStatus();
    }

    public void SetFpPowerOffClick(View v)
    {
        textResponseInstruction.setText("Powering OFF fingerprint sensor...");
        this.capture.SetFpPowerOff();
    }

    public void SetFpPowerOnClick(View v)
    {
        textResponseInstruction.setText("Setting fingerprint sensor port to On ...");
        this.capture.SetFpPowerOn();
    }

    /**
     * Uses the same spinner index and byte narrowing as the WSQ request; the answer is shown by
     * onGetSegmentedFpImage_RAW.
     */
    public void GetSegmentedFpImageClick(View v)
    {
        Spinner ImageIndex = findViewById(R.id.spinner1);
        textResponseInstruction.setText("Retrieving Segmented fp image saved at index:" + ImageIndex.getSelectedItem());
        this.capture.GetSegmentedFpImageSavedAt((byte) Integer.parseInt(ImageIndex.getSelectedItem().toString()));
    }

    public void GetNfiqScoreClick(View v)
    {
        Spinner ImageIndex = findViewById(R.id.spinner1);
        textResponseInstruction.setText("Retrieving NFIQ score from fp image saved at index:" + ImageIndex.getSelectedItem());
        this.capture.GetNfiqScoreFromImageSavedAt((byte) Integer.parseInt(ImageIndex.getSelectedItem().toString()));
    }

    /**
     * Each streamed frame replaces the previous one in the image view, so only the latest frame is
     * visible.
     */
    @Override
    public void onStreaming(Bitmap bm) {
        viewFP.setImageBitmap(bm);
    }

    @Override
    public void onGetWSQEncodedFpImage(byte[] wsqImage, int SavedIndex) {
        textResponseInstruction.setText("Received " + wsqImage.length + " bytes from WSQ image saved in IdentiFI at index: " + SavedIndex);
    }

    @Override
    public void onConnection() {
        textLinkStatus.setText("Connected");
    }

    @Override
    public void onConnectionTimeOut() {
        textLinkStatus.setText("Connection timed out.");
    }

    @Override
    public void onDisconnection() {
        textLinkStatus.setText("Disconnected");
    }

    @Override
    public void onCancelCapture() {
        textResponseInstruction.setText("Capture canceled by user.");
        // A resource id of 0 removes the current image from the view.
        viewFP.setImageResource(0);
    }

    @Override
    public void onGetFirmwareVersion(String version) {
        textResponseInstruction.setText("Firmware Version " + version);
    }

    @Override
    public void onGetReaderDescription(String ReaderDescription) {
        textResponseInstruction.setText("Reader Description: " + ReaderDescription);
    }

    @Override
    public void onGetBatteryPercentage(int level){
        // The percent sign is appended after formatting because a bare % inside the format string
        // would be read as a format specifier; a level of 85 shows as "Battery: 85 %".
        textResponseInstruction.setText(String.format("Battery: %d ", level)+"%");
    }

    @Override
    public void onGetDeviceSerialNumber(String serial){
        textResponseInstruction.setText("S/N: " + serial);
    }

    @Override
    public void onGetModelNumber(String model){
        textResponseInstruction.setText("Model: " + model);
    }

    @Override
    public void onSetFpPowerOff(){
        textResponseInstruction.setText("Set fingerprint sensor power to Off.");
    }

    @Override
    public void onSavedFpImagesCleared() {
        textResponseInstruction.setText("All saved fingerprint images have been cleared from the IdentiFI memory.");
    }

    @Override
    public void onSetFpPowerOn(int FpPowerStatus){
        // Only a status of 1 counts as success; any other value is reported as a failure to power
        // the sensor.
        if(FpPowerStatus == 1)
            textResponseInstruction.setText("Set fingerprint sensor power to On succeeded.");
        else
            textResponseInstruction.setText("Failed to power and wake up FP sensor.");
    }

    @Override
    public void onGetFpPowerStatus(int FpPowerStatus){
        if(FpPowerStatus == 1)
            textResponseInstruction.setText("Fingerprint sensor power is On.");
        else
            textResponseInstruction.setText("Fingerprint sensor power is Off.");
    }

    @Override
    public void onStreamingRolledFp(Bitmap bm, int currentRollingState, int currentXPosition) {
        // The canvas draws straight into the bitmap passed in, so the marker line changes that
        // frame in place; Canvas requires the bitmap to be mutable.
        Canvas canvas = new Canvas(bm /*BITMAP which is drawn on*/);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Rolling state 1 draws a red vertical line and state 2 a green one, at currentXPosition
        // across the full height; any other state shows the frame without a marker.
        switch (currentRollingState)
        {
            case 1: paint.setColor(Color.RED);
                canvas.drawLine(currentXPosition, 0,currentXPosition, bm.getHeight(),paint);
                break;
            case 2:paint.setColor(Color.GREEN);
                canvas.drawLine(currentXPosition, 0,currentXPosition, bm.getHeight(),paint);
                break;
            default: break;
        }
        viewFP.setImageBitmap(bm);
    }

    @Override
    public void onLastFrame(Bitmap bm, int SavedIndex) {
        textResponseInstruction.setText("Finger(s) capture completed."+ "Last RAW fp image saved in IdentiFI at index: " + SavedIndex);
        viewFP.setImageBitmap(bm);
    }

    /**
     * The raw byte copy of the last frame is ignored; the display uses the Bitmap delivered to
     * onLastFrame.
     */
    @Override
    public void onLastFrame_RAW(byte[] RAWImage, int SavedIndex) {
    }

    @Override
    public void onLastFrameRolledFp(Bitmap bm, int SavedIndex) {
        textResponseInstruction.setText("Finger capture completed. RAW fp image saved in IdentiFI at index: " + SavedIndex);
        viewFP.setImageBitmap(bm);
    }

    /**
     * As with onLastFrame_RAW, the raw bytes are ignored and onLastFrameRolledFp supplies the
     * displayed image.
     */
    @Override
    public void onLastFrameRolledFp_RAW(byte[] RAWImage, int SavedIndex) {
    }

    @Override
    public void onGetNfiqScore(int NFIQ_Score, int ImageIndex) {
        textResponseInstruction.setText("NFIQ Score:" + NFIQ_Score + " for image saved at index " + ImageIndex);
    }

    @Override
    public void onGetSegmentedFpImage_RAW(byte[] RAWImage, int SavedIndex) {
        // 600000 is exactly 800 × 750 one-byte grey pixels, matching the bitmap built below; a
        // buffer of any other length is reported as no image at that index.
        if(RAWImage.length == 600000) {
            textResponseInstruction.setText("Received " + RAWImage.length + " bytes from RAW fp image saved in IdentiFI at index: " + SavedIndex);

            // Each grey byte expands to four bytes because ARGB_8888 pixels are copied as R, G, B,
            // A in memory order. The three colour bytes repeat the grey value and alpha is 0xFF
            // for full opacity. 600000 × 4 = 2,400,000 bytes, which fills all 800 × 750 × 4 bytes
            // of the bitmap.
            byte[] bits = new byte[(RAWImage.length) * 4];
            for (int i = 0; i < RAWImage.length; i++) {
                bits[(i * 4) + 2] = RAWImage[i];
                bits[(i * 4) + 1] = RAWImage[i];
                bits[(i * 4)] = RAWImage[i];
                bits[(i * 4) + 3] = (byte) 0xFF;
            }

            // The bitmap is 800 wide and 750 high, so the source bytes are read as 750 rows of 800
            // pixels, top row first.
            Bitmap bm = Bitmap.createBitmap(800, 750, Bitmap.Config.ARGB_8888);
            bm.copyPixelsFromBuffer(ByteBuffer.wrap(bits));
            //This line flips the image vertically
            Matrix matrix = new Matrix();
            // A y-scale of -1 mirrors rows top to bottom, so the first source row ends up at the
            // bottom of the shown image.
            matrix.preScale(1.0f, -1.0f);

            // Creating a new bitmap with the matrix applies the flip; the last argument turns on
            // filtering while it is transformed.
            Bitmap bOutput = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);

            viewFP.setImageBitmap(bOutput);
        }else{
            textResponseInstruction.setText("No RAW fp image saved in IdentiFI at index : " + SavedIndex);
            // Clears any earlier fingerprint so a stale image is not shown beside the no-image
            // message.
            viewFP.setImageResource(0);
        }
    }
}

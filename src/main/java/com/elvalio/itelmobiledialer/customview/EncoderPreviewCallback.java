/*
 * Camera preview callback that hands each frame to the owner's encoder while the owner's recording
 * flag is set. A null encoder or a null frame buffer is logged and the frame is dropped.
 */
package com.elvalio.itelmobiledialer.customview;

import android.hardware.Camera;
import android.util.Log;

final class EncoderPreviewCallback implements Camera.PreviewCallback {

	final CameraIdProvider owner;
	
	EncoderPreviewCallback(CameraIdProvider owner) {
		this.owner = owner;
	}
	
	@Override
	public final void onPreviewFrame(byte[] data, Camera camera) {
		
    	if(owner.encoder == null)
    	{
    		Log.e("MyCamera", "encoder is null");
    		return;
    	}
    	if(data == null)
    	{
    		Log.e("MyCamera", "data is null");
    		return;
    	}
    	
    	// Frames that arrive while not recording are discarded without any log.
    	if(owner.recording)
		{
			owner.encoder.encodeFrame(data);
		}
	}

}

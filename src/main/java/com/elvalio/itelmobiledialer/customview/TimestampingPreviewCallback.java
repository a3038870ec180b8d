/*
 * Camera preview callback that sends each frame to the owner's encoder while recording, logging
 * and dropping frames when the encoder or data is null. After each encoded frame it stamps
 * CameraIdProvider.lastFrameTime.
 */
package com.elvalio.itelmobiledialer.customview;

import android.hardware.Camera;
import android.util.Log;

final class TimestampingPreviewCallback implements Camera.PreviewCallback {
	
	final CameraIdProvider owner;
	
	TimestampingPreviewCallback(CameraIdProvider owner) {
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
		
    	if(owner.recording)
		{
			owner.encoder.encodeFrame(data);
			// The field is static, so it is shared by all instances. It is stamped after
			// encodeFrame returns.
			CameraIdProvider.lastFrameTime = System.currentTimeMillis();
		}
	}

}

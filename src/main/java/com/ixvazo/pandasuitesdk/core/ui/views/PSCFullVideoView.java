/*
 * Opens and closes a full-screen video activity for a local video file. Initialization picks the
 * file from the "ressourceVideo" resource entries. open starts PSCVideoViewActivity from the
 * project folder activity with the file path, and close finishes the running instance. Both post
 * their work to the UI thread, and the activity's static instance decides whether one is open.
 */
package com.ixvazo.pandasuitesdk.core.ui.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ixvazo.pandasuitesdk.core.ui.activity.video.PSCVideoViewActivity;
import com.ixvazo.pandasuitesdk.core.ui.manager.IPSCManager;
import com.ixvazo.pandasuitesdk.core.ui.views.protocol.IPSCFullScreenView;
import com.ixvazo.pandasuitesdk.core.utils.PSCActivityUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCAssetsUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCThreadUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.jdeferred.Promise;

public class PSCFullVideoView extends PSCPObjectView implements IPSCFullScreenView {
	
	private File videoFile = null;
	
	public PSCFullVideoView(Context context) {
		super(context);
	}
	
	@Override
	public Promise initializePoolObject(IPSCManager manager, String id, HashMap data) {
		super.initializePoolObject(manager, id, data);
		
		// Resolve the video file from the resources
		LinkedHashMap resources = (LinkedHashMap) data.get("resources");
		// Each entry's "data" is resolved to a file, and when several resolve, the last one wins.
		// With missing keys videoFile stays null.
		if (resources != null) {
			ArrayList ressourceVideoList = (ArrayList) resources.get("ressourceVideo");
			if (ressourceVideoList != null) {
				for (LinkedHashMap ressourceVideo : (ArrayList<LinkedHashMap>) ressourceVideoList) {
					File f = PSCAssetsUtil.getFile((String) ressourceVideo.get("data"));
					if (f != null)
						videoFile = f;
				}
			}
		}
		
		return null;
	}
	
	@Override
	public boolean isAttached() {
		// Attached means some video activity instance exists, whichever view opened it.
		return (PSCVideoViewActivity.getInstance() != null);
	}
	
	@Override
	public void open() {
		
		PSCThreadUtil.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Avoid opening another instance of this activity
				
				Activity currentActivity = PSCActivityUtil.getProjectFolderActivity();
				if (currentActivity != null) {
					
					// At most one instance is started; if one exists, open does nothing. The path
					// extra is null when no file was resolved.
					if (PSCVideoViewActivity.getInstance() == null) {
						
						String videoUrl = (videoFile != null) ? videoFile.getPath() : null;
						Intent i = new Intent(currentActivity, PSCVideoViewActivity.class);
						i.putExtra(PSCVideoViewActivity.EXTRA_PATH, videoUrl);
						currentActivity.startActivity(i);
						
					}
				}
				
			}
		});
		
	}
	
	@Override
	public void close() {
		PSCThreadUtil.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Finishes whatever instance is running, even one opened by another view.
				Activity videoFullscreenActivity = PSCVideoViewActivity.getInstance();
				if (videoFullscreenActivity != null) {
					videoFullscreenActivity.finish();
				}
			}
		});
	}
}

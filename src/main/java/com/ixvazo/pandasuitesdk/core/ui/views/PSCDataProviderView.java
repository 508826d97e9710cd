/*
 * Keeps a data provider's schema in local persistence in step with the data it was initialized
 * with and with a remote copy, and reports each change to the JavaScript core. Initialization
 * compares the stored "updated_at" with the incoming "updatedAt". It then either seeds storage,
 * replays a pending "update" and stored resources, or refreshes the schema. refresh fetches the
 * provider JSON over HTTP and feeds the same updateSchemaAndNotify path. That path stores the new
 * base, calls remoteSchemaUpdated with the new and old schemas, downloads a project zip and
 * finally calls notifyUnits. The persisted entry keyed by proxyId is shared state that every step
 * reads and rewrites.
 */
package com.ixvazo.pandasuitesdk.core.ui.views;

import android.content.Context;

import com.ixvazo.pandasuitesdk.core.misc.PSCPersistence;
import com.ixvazo.pandasuitesdk.core.projects.PSCProject;
import com.ixvazo.pandasuitesdk.core.projects.download.PSCDownloadZipManager;
import com.ixvazo.pandasuitesdk.core.projects.download.callback.PSCDownloadProjectCallBack;
import com.ixvazo.pandasuitesdk.core.projects.download.zip.PSCDownloadZip;
import com.ixvazo.pandasuitesdk.core.ui.manager.IPSCManager;
import com.ixvazo.pandasuitesdk.core.ui.manager.PSCManager;
import com.ixvazo.pandasuitesdk.core.utils.PSCApplicationUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCDateUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCObjectMapperUtil;
import com.ixvazo.pandasuitesdk.core.ws.PSCWebServices;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.TreeSet;

import org.jdeferred.Promise;

public class PSCDataProviderView extends PSCPObjectView {
	public PSCDataProviderView(Context context) {
		super(context);
	}
	
	@Override
	public Promise initializePoolObject(IPSCManager manager, String id, HashMap data) {
		super.initializePoolObject(manager, id, data);
		
		// Update schema
		TreeMap<String, Object> storedData = PSCPersistence.getInstance().getDataProvider(id);
		// When nothing is stored but the data carries a schema, storage is seeded directly. When
		// neither holds, nothing is persisted and no JavaScript is called.
		if (storedData == null && data.containsKey("schema")) {
			// create a schema and store it,
			// no webservices required
			storedData = new TreeMap<String, Object>();
			// "base" holds the current schema and "updated_at" the timestamp it belongs to. Later
			// initializations compare against this timestamp.
			storedData.put("base", data.get("schema"));
			storedData.put("updated_at", data.get("updatedAt"));
			PSCPersistence.getInstance().persistDataProvider(id, storedData);
		} else if (storedData != null) {
			// pre-existing data, might have pending updates,
			// or it might not need to update
			
			// Apply a pending update
			if (storedData.containsKey("update")) {
				// A schema saved by onSchemaUpdated is sent back to the core on each
				// initialization while the "update" key stays in storage. Nothing in this class
				// removes it.
				String js = "window.core.triggerFunction('" + id + "', 'setUpdatedSchema', [" + PSCObjectMapperUtil.writeValueAsJavaScriptString(storedData.get("update")) + "])";
				manager.callJavascript(js);
			}
			
			// Up to date means the incoming updatedAt is less than or equal to the stored one. For
			// example, incoming 1500 against stored 1500 keeps the stored schema, while 1600
			// against 1500 takes the refresh branch, as does an entry with no "updated_at". In
			// that branch production applies the incoming schema at once with an empty resource
			// list. Other environments instead rewrite this.data's updatedAt to the stored
			// timestamp, and that is the u= value buildDataProviderUrl later uses.
			if (
				// data already up to date
				storedData.containsKey("updated_at") &&
				((Number)data.get("updatedAt")).longValue() <= ((Number)storedData.get("updated_at")).longValue()
			) {
				// Resources saved by an earlier updateSchemaAndNotify are handed to the core, so
				// they are instantiated without a network call.
				Object resources = storedData.get("resources");
				if (resources != null) {
					String js = "window.core.triggerFunction('" + id + "', 'instantiateDPResources', [" + PSCObjectMapperUtil.writeValueAsJavaScriptString(resources) + "])";
					manager.callJavascript(js);
				}
			} else {
				// Persisted data is outdated, let's refresh!
				
				if (PSCApplicationUtil.getEnvironmentType() == PSCApplicationUtil.PSCEnvironmentType.Production) {
					// update immediately without fanfare
					updateSchemaAndNotify(data.get("schema"), (Number)data.get("updatedAt"), new ArrayList());
				} else {
					// set updatedAt back to the persisted value
					this.data.put("updatedAt", storedData.get("updated_at"));
				}
			}
		}
		
		return null;
	}
	
	
	// Public
	public void onSchemaUpdated(Object newSchema) {
		// Only records the new schema as a pending "update" beside the existing entry, to be
		// replayed on the next initialization. Without a stored entry the schema is dropped.
		TreeMap<String, Object> storedData = PSCPersistence.getInstance().getDataProvider(proxyId);
		if (storedData != null) {
			// Save in persistence
			storedData.put("update", newSchema);
			PSCPersistence.getInstance().persistDataProvider(proxyId, storedData);
		}
	}
	
	public void refresh() {
		// The URL reads this.data's updatedAt, so a timestamp reset during initialization is the
		// one the request asks for.
		String url = buildDataProviderUrl(proxyId);
		AsyncHttpGet request = new AsyncHttpGet(url);
		AsyncHttpClient.getDefaultInstance().executeString(request, new AsyncHttpClient.StringCallback() {
			@SuppressWarnings("unchecked")
			@Override
			public void onCompleted(Exception e, AsyncHttpResponse source, String result) {
				// Only a 200 response is handled; a null response, another status or an exception
				// is ignored without any callback. The parsed "updated_at" date is divided by
				// 1000, so for example a parsed 1700000000000 becomes 1700000000.
				if (source != null && source.code() == 200) {
					// read the response
					HashMap dpData = PSCObjectMapperUtil.readValue(result, HashMap.class);
					// set updated at
					Long updatedAt = PSCDateUtil.getDateLong((String) dpData.get("updated_at")) / 1000L;
					
					// get the data provider resources if any
					Object resources = dpData.get("resources");
					if (resources != null) {
						String js = "window.core.triggerFunction('" + proxyId + "', 'instantiateDPResources', [" + PSCObjectMapperUtil.writeValueAsJavaScriptString(resources) + "])";
						manager.callJavascript(js);
					} else {
						// Without resources an empty list is stored, so on this path "resources"
						// in persistence always holds a list.
						resources = new ArrayList();
					}
					
					// set the new stuff
					data.put("updatedAt", updatedAt);
					// this.data's updatedAt is set first, so a later refresh builds its URL with
					// the new timestamp. The schema itself is read from the response's "data"
					// object.
					updateSchemaAndNotify(((HashMap)dpData.get("data")).get("schema"), updatedAt, (ArrayList)resources);
				}
			}
		});
	}
	
	
	// Private
	private void updateSchemaAndNotify(Object schema, final Number updatedAt, ArrayList resources) {
		// Update data persistence
		TreeMap<String, Object> storedData = PSCPersistence.getInstance().getDataProvider(proxyId);
		// Stays null when nothing is stored, and the core then receives null as the previous
		// schema.
		Object oldSchema = null;
		
		if (storedData != null) {
			// get old schema
			oldSchema = storedData.get("base");
			// HashMap and ArrayList clone are shallow, so nested values are still shared with the
			// old stored object.
			if (oldSchema instanceof HashMap) {
				oldSchema = ((HashMap)oldSchema).clone();
			} else if (oldSchema instanceof ArrayList) {
				oldSchema = ((ArrayList)oldSchema).clone();
			}
			
			// set new schema
			storedData.put("base", schema);
			// With the stored timestamp moved forward, a later initialization with the same or an
			// older updatedAt takes the up-to-date branch.
			storedData.put("updated_at", updatedAt);
			storedData.put("resources", resources);
			
			// Save in persistence
			PSCPersistence.getInstance().persistDataProvider(proxyId, storedData);
		}
		
		// Notify core
		String jsCallback = 
			"window.core.triggerFunction('" + proxyId + "', 'remoteSchemaUpdated', [" + 
				PSCObjectMapperUtil.writeValueAsJavaScriptString(schema) +
				", " +
				PSCObjectMapperUtil.writeValueAsJavaScriptString(oldSchema) +
			"])";
		
		// The zip download starts only after the core has finished remoteSchemaUpdated, and
		// notifyUnits runs only from the download callback. The order is therefore: store, notify
		// core, download, notify units.
		manager.callJavascript(jsCallback, new PSCManager.PSCManagerJavascriptCallback() {
			@Override
			public void onComplete(String result) {
				// Trigger project download for the new base
				downloadProjectZip(new PSCDownloadProjectCallBack() {
					@Override
					public void onProjectDownloadComplete() {
						// Notify units
						String js = "window.core.triggerFunction('" + proxyId + "', 'notifyUnits')";
						manager.callJavascript(js);
					}
				}, updatedAt);
			}
		});
	}
	
	/**
	 * Starts a download only when none is registered under the computed uid and a project is
	 * available. Otherwise nothing happens, and the given callback, and with it notifyUnits, is
	 * not attached here.
	 */
	private void downloadProjectZip(PSCDownloadProjectCallBack downloadCallback, Number updatedAt) {
		// Trigger project download for the new base
		List modulesInBase = Arrays.asList(proxyId);
		long updatedTime = updatedAt.longValue();
		// The lookup key is computed from a single-element module list holding this provider's id,
		// a null second argument and the timestamp.
		String uid = PSCDownloadZip.getUid(modulesInBase, null, updatedTime);
		PSCDownloadZip downloadZip = PSCDownloadZipManager.getInstance().getDownloadZip(uid);
		if (downloadZip == null) {
			PSCProject project = manager.getProjectFolderActivity().getProject();
			if (project != null) {
				downloadZip = new PSCDownloadZip(uid,
						project.getProjectId(), project.getProjectTimestamp(), false);
				PSCDownloadZipManager.getInstance().addDownloadZip(downloadZip);
				// The callback is attached after registering the download and before
				// project.download starts it.
				downloadZip.downloadCallback = downloadCallback;
				
				// Module ids persisted for this project id and timestamp are passed as the extra
				// modules. An empty or missing set passes null.
				TreeSet<String> moduleZips = PSCPersistence.getInstance().getModuleIds(project.getProjectId(), project.getProjectTimestamp());
				ArrayList modulesNotInBase = null;
				if (moduleZips != null && moduleZips.size() > 0) {
					modulesNotInBase = new ArrayList<>(moduleZips);
				}
				project.download(modulesNotInBase, downloadZip);
			}
		}
	}
	
	private String buildDataProviderUrl(String id) {
		String url = "";
		
		// An explicit "url" in the data wins over a built one. Otherwise production uses the data
		// host and other environments use the main host with dev=1. For example, id "dp1" with
		// updatedAt 1500 in production gives "<data
		// host>/assets/dataproviders/get/dp1.json?u=1500". Locale.ENGLISH keeps the %d digits
		// ASCII on any device locale.
		if (data.containsKey("url")) {
			url = (String) data.get("url");
		} else {
			if (PSCApplicationUtil.getEnvironmentType() == PSCApplicationUtil.PSCEnvironmentType.Production) {
				url = String.format(Locale.ENGLISH, "%s/assets/dataproviders/get/%s.json?u=%d",
						PSCWebServices.PSC_DATA_HOST(), id, ((Number)data.get("updatedAt")).longValue());
			} else {
				url = String.format(Locale.ENGLISH, "%s/assets/dataproviders/get/%s.json?dev=1&u=%d",
						PSCWebServices.PSC_HOST(), id, ((Number)data.get("updatedAt")).longValue());
			}
		}
		
		return url;
	}
}

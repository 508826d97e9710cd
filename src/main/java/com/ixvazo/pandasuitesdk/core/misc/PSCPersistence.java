/*
 * Holds the SDK's stored state in one in-memory map and mirrors it to disk as one JSON file per
 * top-level key in the app's files directory. Each project version key maps publication ids to
 * entries that hold metadata, resource paths and module ids. The global key holds the user, the
 * sealed password, the publication and channel lists and the garbage list, and data-provider keys
 * hold provider properties. Most mutators change the map and then call synchronize, which writes
 * at most once per two-second interval and turns earlier requests into one scheduled background
 * run. init loads the stored state, and until it runs the map is empty.
 */
package com.ixvazo.pandasuitesdk.core.misc;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.ixvazo.pandasuitesdk.core.channels.PSCChannelModel;
import com.ixvazo.pandasuitesdk.core.channels.PSCChannelsManager;
import com.ixvazo.pandasuitesdk.core.misc.debug.PSCDebug;
import com.ixvazo.pandasuitesdk.core.publications.PSCPublicationModel;
import com.ixvazo.pandasuitesdk.core.publications.PSCPublicationsManager;
import com.ixvazo.pandasuitesdk.core.users.PSCUserModel;
import com.ixvazo.pandasuitesdk.core.utils.PSCActivityUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCAssetsUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCFileUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCPreferencesUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCThreadUtil;
import com.ixvazo.pandasuitesdk.external.IPSCChannel;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.apache.commons.io.FileUtils;

public class PSCPersistence {
	/**
	 * Minimum gap in milliseconds between two disk writes in synchronize.
	 */
	private static final long PSC_SYNCHRO_INTERVAL_TIME = 2 * 1000;

	private static final String PSC_PREFIX_FILE_PATH = ".__ps_";
	/**
	 * Single file in the older format that holds the whole map; loadFromDiskRetry reads it only
	 * when no per-key file loaded, and deletes it otherwise.
	 */
	private static final String PSC_FILE_PATH = "._com.ixvazo.pandasuitesdk.psc_DS_Store";

	/**
	 * Keys inside a publication entry (resources, metadata, module ids) or inside the global map
	 * (garbage, user, publications, channels, password).
	 */
	private static final String PSC_RESOURCES_KEY = "_com.ixvazo.pandasuitesdk.psc_resources";
	private static final String PSC_GARBAGE_KEY = "_com.ixvazo.pandasuitesdk.psc_projects_garbage";
	private static final String PSC_USER_KEY = "_com.ixvazo.pandasuitesdk.psc_user";
	private static final String PSC_PUBLICATIONS_KEY = "_com.ixvazo.pandasuitesdk.psc_publications";
	private static final String PSC_CHANNELS_KEY = "_com.ixvazo.pandasuitesdk.psc_channels";
	private static final String PSC_METADATA_KEY = "_com.ixvazo.pandasuitesdk.psc_metadata";
	private static final String PSC_PASSWORD_KEY = "_com.ixvazo.pandasuitesdk.psc_password";
	private static final String PSC_MODULE_IDS_KEY = "_com.ixvazo.pandasuitesdk.psc_modules_ids";
	/**
	 * Like the data-provider prefix, this starts with an underscore, which is how getAllResources
	 * and loadFromDiskRetry tell these maps apart from project version keys.
	 */
	private static final String PSC_GLOBAL_KEY = "_com.ixvazo.pandasuitesdk.psc_global";
	private static final String PSC_DP_PREFIX = "_dp_";
	private static final String PSC_PASSWORD_KEY_ALIAS = "com.ixvazo.pandasuitesdk.psc_password";
	private static final String PSC_SEALED_PASSWORD_PREFIX = "sealed:";

	/**
	 * A version key holds a TreeMap from Long id to a HashMap entry; the global and data-provider
	 * keys hold TreeMaps from String to values.
	 */
	private HashMap<String, TreeMap> cacheByKey = null;
	private ObjectMapper objectMapper = null;
	/**
	 * Time in ms of the last actual write, or -1 before the first one, which lets the first
	 * synchronize write at once.
	 */
	private long lastSyncTime = -1;
	/**
	 * True while a deferred full sync is pending, so repeated early calls schedule only one.
	 */
	private Boolean syncScheduled = false;

	private static PSCPersistence instance = null;

	/**
	 * Creates the shared instance on the first call; the constructor is public too, and any other
	 * instance keeps its own map.
	 */
	public static PSCPersistence getInstance() {
		if (PSCPersistence.instance == null) {
			PSCPersistence.instance = new PSCPersistence();
		}
		return PSCPersistence.instance;
	}

	public void init() {
		// Stored format version; it is 0 when absent, so a fresh install takes the wipe branch.
		int ver = PSCPreferencesUtil.getInt("com.ixvazo.pandasuitesdk.sdk_version", 0);

		// Below 5 the old data is discarded: the files directory is emptied, PSCAssetsUtil.init
		// runs and the still-empty map is written.
		if (ver < 5) {
			try {
				try {
					// A failure to empty the directory is only logged, so init and the write still
					// go ahead.
					FileUtils.cleanDirectory(new File(PSCFileUtil.getFilesDirPath()));
				} catch (Throwable t) {
					PSCDebug.log().e(t);
				}

				PSCAssetsUtil.init();
				synchronize();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// A null result means every load attempt failed, and the empty map from the
			// constructor is kept.
			HashMap temp = this.loadFromDisk(PSCActivityUtil.getGlobalContext());
			if (temp != null) {
				this.cacheByKey = temp;
			}
		}


		// Any other stored value, including one above 5, is overwritten with 5, so the next launch
		// loads from disk.
		if (ver != 5) {
			// update to sdk_version = 5
			PSCPreferencesUtil.setInt("com.ixvazo.pandasuitesdk.sdk_version", 5);
		}
	}

	public PSCPersistence() {
		this.objectMapper = new ObjectMapper();
		// Stops Jackson from closing the output target it writes to.
		this.objectMapper.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);

		this.cacheByKey = new HashMap();
	}

	private Boolean hasResources(String version, long id) {
		TreeMap map = this.getTimeMap(version, false);
		// True only when the id's entry exists and has a resource collection; a missing version or
		// id gives false.
		return map != null && map.get(id) != null ? ((HashMap) map.get(id)).get(PSC_RESOURCES_KEY) != null : false;
	}

	private ArrayList<String> getGarbageList() {
		TreeMap global = this.getGlobalMap();
		// Returns the live list, so changing it changes the stored map; null when no project was
		// ever put in the garbage.
		return global.containsKey(PSC_GARBAGE_KEY) ? (ArrayList) global.get(PSC_GARBAGE_KEY) : null;
	}

	public synchronized void persistMetadata(String version, long id, String metadata) {
		// Unlike the other setters, this creates the version map and the id entry, so storing
		// metadata is what makes a publication exist here.
		TreeMap map = this.getTimeMap(version, true);
		HashMap concrete = (HashMap) map.get(id);
		if (concrete == null) {
			concrete = new HashMap();
			map.put(id, concrete);
		}

		concrete.put(PSC_METADATA_KEY, metadata);
		this.synchronize();
	}

	public synchronized void persistResources(String version, long id, TreeSet<String> resources) {
		this.persistResources(version, id, resources, false);
	}

	public synchronized void persistResources(String version, long id, TreeSet<String> resources, boolean forceUpdate) {
		// Does nothing unless persistMetadata has already created the version and the id entry.
		TreeMap map = this.getTimeMap(version, false);
		if (map != null) {
			HashMap concrete = (HashMap) map.get(id);
			if (concrete != null) {
				boolean updated = true;
				Object merge = concrete.get(PSC_RESOURCES_KEY);
				// When forced or empty, the caller's set itself is stored, not a copy.
				if (forceUpdate || merge == null) {
					concrete.put(PSC_RESOURCES_KEY, resources);
				} else {
					// Values read back from JSON arrive as an ArrayList; they are turned into a
					// TreeSet so the merge drops duplicates.
					if (merge instanceof ArrayList) {
						merge = new TreeSet((ArrayList) merge);
					}
					int size = ((Collection) merge).size();
					((Collection) merge).addAll(resources);
					concrete.put(PSC_RESOURCES_KEY, merge);
					// Syncs only if the merge added a path: stored {a,b} plus {b,c} grows from 2
					// to 3 and syncs, while plus {a} stays at 2 and does not.
					updated = size != ((Collection) merge).size();
				}

				if (updated) {
					this.synchronize();
				}
			}
		}
	}

	public synchronized void persistDataProvider(String name, TreeMap<String, Object> properties) {
		TreeMap map = this.getDataProviderMap(name, true);
		map.putAll(properties);
		// Only this provider's file is named, but a throttled call still ends in the deferred full
		// sync.
		this.synchronize(new HashSet(Arrays.asList(PSC_DP_PREFIX + name)));
	}

	public synchronized void persistUserModel(PSCUserModel model, String password) {
		TreeMap global = this.getGlobalMap();
		global.put(PSC_USER_KEY, model);
		if (password != null) {
			// sealPassword can return null when sealing fails, and then no password is stored.
			global.put(PSC_PASSWORD_KEY, sealPassword(password));
		} else {
			// A null password clears any password stored before.
			global.put(PSC_PASSWORD_KEY, null);
		}

		this.synchronize();
	}

	/**
	 * Leaves the stored password untouched.
	 */
	public synchronized void persistUserModel(PSCUserModel model) {
		TreeMap global = this.getGlobalMap();
		global.put(PSC_USER_KEY, model);
		this.synchronize();
	}

	public PSCUserModel getUserModel() {
		TreeMap global = this.getGlobalMap();
		if (global.containsKey(PSC_USER_KEY)) {
			Object obj = global.get(PSC_USER_KEY);
			if (obj instanceof PSCUserModel) {
				return (PSCUserModel) obj;
			}

			// Covers a user map that Jackson left as a raw LinkedHashMap instead of a model.
			if (obj instanceof LinkedHashMap) {
				return new PSCUserModel((LinkedHashMap) obj);
			}
		}

		return null;
	}

	public String getUserPassword() {
		TreeMap global = this.getGlobalMap();
		// The password is returned only while a user is stored; openPassword gives null when
		// opening fails.
		return (global.containsKey(PSC_USER_KEY) ? openPassword((String) global.get(PSC_PASSWORD_KEY)) : null);
	}

	/**
	 * The password is stored sealed with an AES key that the device's key store holds (API 23 and
	 * later): the prefix, then the GCM IV and cipher text in Base64. Where it cannot be sealed,
	 * nothing is stored.
	 */
	private static String sealPassword(String password) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return password;
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, getPasswordKey());
			byte[] iv = cipher.getIV();
			// openPassword reads the first 12 bytes as the IV and expects a 128-bit tag, so the
			// layout is the IV, then cipher text with its tag; e.g. a 3-byte password gives 12 +
			// 19 = 31 bytes, which are 44 Base64 characters after the prefix.
			byte[] sealed = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
			byte[] stored = Arrays.copyOf(iv, iv.length + sealed.length);
			System.arraycopy(sealed, 0, stored, iv.length, sealed.length);
			return PSC_SEALED_PASSWORD_PREFIX + Base64.encodeToString(stored, Base64.NO_WRAP);
		} catch (Exception e) {
			PSCDebug.log().e(e);
			return null;
		}
	}

	/**
	 * A password stored before sealing (no prefix) is read as it is; it is sealed at the next sign in.
	 */
	private static String openPassword(String stored) {
		if (stored == null || !stored.startsWith(PSC_SEALED_PASSWORD_PREFIX)) {
			return stored;
		}
		try {
			// Strips the prefix, then splits the bytes: the first 12 are the IV, and the rest is
			// cipher text with its tag.
			byte[] bytes = Base64.decode(stored.substring(PSC_SEALED_PASSWORD_PREFIX.length()), Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, getPasswordKey(), new GCMParameterSpec(128, bytes, 0, 12));
			// A wrong key or altered data makes doFinal throw, which is logged and yields null.
			return new String(cipher.doFinal(bytes, 12, bytes.length - 12), StandardCharsets.UTF_8);
		} catch (Exception e) {
			PSCDebug.log().e(e);
			return null;
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	private static SecretKey getPasswordKey() throws Exception {
		// The key stays inside the Android key store: it is looked up by alias and generated only
		// on first use, so every later seal and open uses the same key.
		KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
		keyStore.load(null);
		Key key = keyStore.getKey(PSC_PASSWORD_KEY_ALIAS, null);
		if (key == null) {
			KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
			generator.init(new KeyGenParameterSpec.Builder(PSC_PASSWORD_KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
					.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
					.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
					.build());
			key = generator.generateKey();
		}
		return (SecretKey) key;
	}

	public synchronized void persistPublicationModels(ArrayList<PSCPublicationModel> saveValue) {
		TreeMap global = this.getGlobalMap();
		// Replaces the whole list; the channel setter below works the same way.
		global.put(PSC_PUBLICATIONS_KEY, saveValue);
		this.synchronize();
	}

	public synchronized void persistChannelModels(ArrayList<PSCChannelModel> saveValue) {
		TreeMap global = this.getGlobalMap();
		global.put(PSC_CHANNELS_KEY, saveValue);
		this.synchronize();
	}

	public synchronized void addProjectInGarbage(String version) {
		ArrayList<String> list = this.getGarbageList();
		if (list == null) {
			list = new ArrayList<>();
		}
		// A version already listed is not added twice. No synchronize runs here, so the change
		// reaches disk with the next write.
		if (!list.contains(version)) {
			TreeMap global = this.getGlobalMap();
			list.add(version);
			global.put(PSC_GARBAGE_KEY, list);
		}

	}

	/**
	 * Drops every garbage version except the current one, then trims the current version to its
	 * one publication; returns whether the map changed and leaves the write to the caller.
	 */
	public boolean cleanUnusedResources(String currentProjectVersion, long currentPublicationId) {
		ArrayList<String> list = this.getGarbageList();
		boolean updated = false;
		if (list != null && list.size() > 0) {
			ArrayList toRemove = new ArrayList();
			Iterator iterator = list.iterator();

			while (iterator.hasNext()) {
				String version = (String) iterator.next();
				if (!version.equals(currentProjectVersion)) {
					removeResources(version);
					toRemove.add(version);
				}
			}
			list.removeAll(toRemove);
			// Set whenever the list was non-empty, even if only the current version stayed:
			// garbage [v1, v2] with current v2 removes v1 and leaves [v2].
			updated = true;
		}
		updated = trimResources(currentProjectVersion, currentPublicationId) || updated;
		return updated;
	}

	public long getResourcesLength(String version, long id) {
		long totalLength = 0;
		TreeSet resources = this.getResources(version, id);
		if (resources != null) {
			Iterator it = resources.iterator();
			while (it.hasNext()) {
				String path = (String) it.next();
				File resource;
				// Paths such as x/extracts/name.zip or x/textures/name.zip are measured as
				// folders; other paths count their file length, and missing files add nothing.
				if (Pattern.compile(".*(extracts|textures)/(.+)\\.zip").matcher(path).matches()) {
					resource = PSCAssetsUtil.getFile(path);
					if (resource == null || !resource.exists()) {
						continue;
					}

					totalLength += PSCFileUtil.getFolderSize(resource);
				} else {
					resource = PSCAssetsUtil.getFile(path);
					if (resource == null || !resource.exists()) {
						continue;
					}

					totalLength += resource.length();
				}
			}
		}

		return totalLength;
	}

	public TreeSet<String> getAllResources() {
		TreeSet allResources = new TreeSet();
		Iterator entryIterator = this.cacheByKey.entrySet().iterator();

		while (entryIterator.hasNext()) {
			Map.Entry entry = (Map.Entry) entryIterator.next();
			// Underscore keys hold the global and data-provider maps, not publication entries.
			if (((String) entry.getKey()).startsWith("_")) {
				continue;
			}

			Iterator timeIterator = ((TreeMap) entry.getValue()).entrySet().iterator();

			while (timeIterator.hasNext()) {
				Map.Entry e = (Map.Entry) timeIterator.next();
				HashMap map = (HashMap) e.getValue();
				// An entry can be null when trimResources kept an id that the version did not
				// have.
				if (map != null) {
					Collection resources = (Collection) map.get(PSC_RESOURCES_KEY);
					if (resources != null) {
						allResources.addAll(resources);
					}
				}
			}
		}

		return allResources;
	}

	/**
	 * Returns the given paths that no stored entry references; the clone leaves the caller's set
	 * unchanged.
	 */
	public TreeSet<String> getMissingResources(TreeSet<String> resources) {
		TreeSet allResources = this.getAllResources();
		TreeSet missingResources = (TreeSet) resources.clone();
		missingResources.removeAll(allResources);
		return missingResources;
	}

	public void removeResourceUrls(TreeSet<String> resources) {
		if (resources != null && resources.size() > 0) {
			Iterator iterator = resources.iterator();

			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				// Matching paths are deleted as directories, and an IOException on one is printed
				// while the loop goes on.
				if (Pattern.compile(".*(extracts|textures)/(.+)\\.zip").matcher(key).matches()) {
					try {
						FileUtils.deleteDirectory(PSCAssetsUtil.getFile(key));
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					PSCAssetsUtil.delete(key);
				}
			}
		}

	}

	/**
	 * Keeps only idToKeep in the version, or drops the whole version when idToKeep is -1. It then
	 * deletes the files of dropped entries that nothing left in the map still uses.
	 */
	private synchronized boolean trimResources(String version, long idToKeep) {
		TreeSet resources = new TreeSet();
		boolean updated = false;
		TreeMap versionTime;
		if ((versionTime = this.getTimeMap(version, false)) != null) {
			Iterator it = versionTime.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				long id = ((Long) entry.getKey()).longValue();

				// Collects the paths of every entry that will be dropped.
				if (id != idToKeep && entry.getValue() != null) {
					HashMap map = (HashMap) entry.getValue();
					Collection tempResources = (Collection) map.get(PSC_RESOURCES_KEY);
					if (tempResources != null) {
						resources.addAll(tempResources);
					}
				}
			}

			if (idToKeep != -1L) {
				// A version with a single entry is left as it is; if idToKeep was absent, the new
				// map holds it with a null value.
				if (versionTime.size() > 1) {
					updated = true;
					TreeMap map = new TreeMap();
					map.put(idToKeep, versionTime.get(idToKeep));
					this.cacheByKey.put(version, map);
				}
			} else {
				updated = true;
				this.cacheByKey.remove(version);
			}

			// Must run after the map has changed so the dropped entries no longer count: ids 100
			// {a,b} and 200 {b,c}, keeping 200, collect {a,b} and delete only a.
			this.removeResourceUrls(this.getMissingResources(resources));
		}

		return updated;
	}

	public boolean removeResources(String version) {
		// -1 keeps no id, so the version is removed from the map.
		return this.trimResources(version, -1L);
	}

	public TreeSet<String> getResources(String version, long id) {
		TreeMap map = this.getTimeMap(version, false);
		if (map != null) {
			HashMap concrete = (HashMap) map.get(id);
			if (concrete != null) {
				Object obj = concrete.get(PSC_RESOURCES_KEY);
				if (obj != null) {
					// A list read from disk is copied into a new set, while a stored TreeSet is
					// returned live.
					return obj instanceof ArrayList ? new TreeSet((ArrayList) obj) : (TreeSet) obj;
				}
			}
		}

		return null;
	}

	public synchronized void removeModuleIds(String version, long id, TreeSet<String> moduleIds, boolean forceUpdate) {
		TreeMap map = this.getTimeMap(version, false);
		if (map != null) {
			HashMap concrete = (HashMap) map.get(id);
			// Nothing happens unless the entry exists, already has module ids and the set to
			// remove is non-empty.
			if (concrete != null && moduleIds != null && moduleIds.size() > 0 && concrete.containsKey(PSC_MODULE_IDS_KEY)) {
				Object obj = concrete.get(PSC_MODULE_IDS_KEY);
				if (obj != null && obj instanceof ArrayList) {
					obj = new TreeSet((ArrayList) obj);
				}

				if (obj != null) {
					((TreeSet) obj).removeAll(moduleIds);
				}

				// An emptied set removes the key instead of storing an empty set.
				if (obj == null || ((TreeSet) obj).size() <= 0) {
					obj = null;
				}

				if (obj == null) {
					concrete.remove(PSC_MODULE_IDS_KEY);
				} else {
					concrete.put(PSC_MODULE_IDS_KEY, obj);
				}

				// Without forceUpdate the change stays in memory until another write.
				if (forceUpdate) {
					this.synchronize();
				}
			}
		}
	}

	public synchronized void addModuleIds(String version, long id, TreeSet<String> moduleIds, boolean forceUpdate) {
		TreeMap map = this.getTimeMap(version, false);
		if (map != null) {
			HashMap concrete = (HashMap) map.get(id);
			if (concrete != null && moduleIds != null && moduleIds.size() > 0) {
				if (concrete.containsKey(PSC_MODULE_IDS_KEY)) {
					Object merge = concrete.get(PSC_MODULE_IDS_KEY);
					if (merge != null && merge instanceof ArrayList) {
						merge = new TreeSet((ArrayList) merge);
					}

					if (merge != null) {
						// The stored ids are merged into the caller's set, which is then stored,
						// so the caller's set is changed and kept by the map.
						moduleIds.addAll((TreeSet) merge);
					}

				}

				concrete.put(PSC_MODULE_IDS_KEY, moduleIds);
				if (forceUpdate) {
					this.synchronize();
				}
			}
		}
	}

	public synchronized TreeSet<String> getModuleIds(String version, long id) {
		TreeMap map = this.getTimeMap(version, false);
		if (map != null) {
			HashMap concrete = (HashMap) map.get(id);
			if (concrete != null && concrete.containsKey(PSC_MODULE_IDS_KEY)) {
				Object merge = concrete.get(PSC_MODULE_IDS_KEY);
				// Same rule as getResources: copied when it is a list, live when it is a TreeSet.
				return merge != null && merge instanceof ArrayList ? new TreeSet((ArrayList) merge) : (TreeSet) merge;
			}
		}

		return null;
	}

	public TreeMap<String, Object> getDataProvider(String name) {
		return this.getDataProviderMap(name, false);
	}

	public long getLastTime(String version) {
		TreeMap map = this.getTimeMap(version, false);
		// Keys are ordered ids, so lastKey is the highest one; 0 when the version is unknown.
		return map != null ? ((Long) map.lastKey()).longValue() : 0L;
	}

	public String getMetadata(String version, long id) {
		TreeMap map = this.getTimeMap(version, false);
		if (map != null) {
			HashMap concrete = (HashMap) map.get(id);
			if (concrete != null) {
				String metadata = (String) concrete.get(PSC_METADATA_KEY);
				// An empty string is reported as no metadata.
				if (metadata != null && !metadata.isEmpty()) {
					return metadata;
				}
			}
		}

		return null;
	}

	public Boolean isPersisted(String version, long id) {
		return this.isMetadataPersisted(version, id) && this.hasResources(version, id);
	}

	public Boolean isMetadataPersisted(String version, long id) {
		TreeMap map = this.getTimeMap(version, false);
		// Counts any non-null metadata, the empty string included, unlike getMetadata.
		return map != null && map.get(id) != null ? ((HashMap) map.get(id)).get(PSC_METADATA_KEY) != null : false;
	}

	private TreeMap<Long, HashMap> getTimeMap(String key, boolean create) {
		// With create false, an unknown key gives null.
		TreeMap map = this.cacheByKey.get(key);
		if (map == null && create) {
			map = new TreeMap();
			this.cacheByKey.put(key, map);
		}

		return map;
	}

	private TreeMap<String, Object> getGlobalMap() {
		// Created on demand, so callers never get null.
		TreeMap map = this.cacheByKey.get(PSC_GLOBAL_KEY);
		if (map == null) {
			map = new TreeMap();
			this.cacheByKey.put(PSC_GLOBAL_KEY, map);
		}

		return map;
	}

	private TreeMap<String, Object> getDataProviderMap(String name, boolean create) {
		TreeMap map = this.cacheByKey.get(PSC_DP_PREFIX + name);
		if (map == null && create) {
			map = new TreeMap();
			this.cacheByKey.put(PSC_DP_PREFIX + name, map);
		}

		return map;
	}

	public synchronized Boolean synchronize() {
		return this.synchronize(null);
	}

	public synchronized Boolean synchronize(final HashSet<String> keysToSync) {
		long currentDate = (new Date()).getTime();
		// Before the first write, diff is set to 5000, above the interval, so the first call
		// writes at once.
		long diff = this.lastSyncTime != -1L ? currentDate - this.lastSyncTime : 5000L;

		// Too soon after the last write: one background run is scheduled for the end of the
		// interval and false is returned, e.g. last write at 1000 and a call at 1500 give diff 500
		// and a run in 1500 ms.
		if (diff < PSC_SYNCHRO_INTERVAL_TIME) {
			if (!this.syncScheduled) {
				this.syncScheduled = true;
				PSCThreadUtil.runOnBackgroundThread(new Runnable() {
					public void run() {
						// Every key is written, since a full sync may have been asked for while
						// this one waited.
						PSCPersistence.this.synchronize(null);
					}
				}, PSC_SYNCHRO_INTERVAL_TIME - diff);
			}

			return false;
		} else {
			this.lastSyncTime = currentDate;
			this.syncScheduled = false;

			try {
				for (Map.Entry<String, TreeMap> entry : this.cacheByKey.entrySet()) {
					String key = entry.getKey();
					TreeMap value = entry.getValue();
					// With a key set only those keys are written; null writes all of them.
					if (keysToSync != null && !keysToSync.contains(key)) {
						continue;
					}
					String path = PSCFileUtil.getFilesDirPath() + File.separator + PSC_PREFIX_FILE_PATH + key;
					PSCAssetsUtil.nativeStore(path, this.objectMapper.writeValueAsBytes(value));
				}

				Set<String> pendingCleanUp = this.cacheByKey.keySet();
				File pendingCleanUpFile = new File(PSCFileUtil.getFilesDirPath() + File.separator);
				if (pendingCleanUpFile.exists()) {
					File[] list = pendingCleanUpFile.listFiles();

					for (File file : list) {
						String filename = file.getName();
						// Deletes per-key files whose key is no longer in the map, such as a
						// version removed by trimResources.
						if (filename.startsWith(PSC_PREFIX_FILE_PATH) && !pendingCleanUp.contains(filename.replace(PSC_PREFIX_FILE_PATH, ""))) {
							FileUtils.forceDelete(file);
						}
					}
				}

				return true;
			} catch (Exception e) {
				PSCDebug.log().e(e);
				return false;
			}
		}
	}

	private synchronized HashMap loadFromDisk(Context context) {
		// Three retries after the first attempt, so up to four loads in all.
		return this.loadFromDiskRetry(context, 3);
	}

	private synchronized HashMap loadFromDiskRetry(Context context, int retry) {
		try {
			HashMap value;
			HashMap rawMaps = new HashMap();
			File pendingCleanUpFile = new File(PSCFileUtil.getFilesDirPath() + File.separator);
			if (pendingCleanUpFile.exists()) {
				File[] files = pendingCleanUpFile.listFiles();

				for (File file : files) {
					if (file.getName().startsWith(PSC_PREFIX_FILE_PATH)) {
						// A file that cannot be read is skipped, so the others still load.
						try {
							// The file name minus the prefix gives the map key.
							value = this.objectMapper.readValue(FileUtils.readFileToByteArray(file), HashMap.class);
							rawMaps.put(file.getName().replace(PSC_PREFIX_FILE_PATH, ""), value);
						} catch (IOException e) {
							PSCDebug.log().e(e);
						}
					}
				}
			}

			// legacy migration
			File legacyFile = PSCAssetsUtil.nativeGetFile(PSCFileUtil.getFilesDirPath() + File.separator + PSC_FILE_PATH);
			// The old single file is read as the whole map only if no per-key file loaded, and a
			// failure there goes to the retry below; otherwise the old file is deleted.
			if (rawMaps.isEmpty()) {
				rawMaps = this.objectMapper.readValue(FileUtils.readFileToByteArray(legacyFile), HashMap.class);
			} else if (legacyFile.exists()) {
				FileUtils.forceDelete(legacyFile);
			}

			// convert the raw maps into time-keyed maps and typed models
			HashMap result = new HashMap();
			for (Map.Entry entry : (Set<Map.Entry>) rawMaps.entrySet()) {
				TreeMap timeMap = new TreeMap();
				String key = (String) entry.getKey();
				HashMap rawTimeMap = (HashMap) entry.getValue();
				for (Map.Entry elem : (Set<Map.Entry>) rawTimeMap.entrySet()) {
					String timeStamp = (String) elem.getKey();
					Object elemValue = elem.getValue();
					// JSON object keys are strings, so version maps get their ids parsed back to
					// Long; a non-numeric key throws and triggers a retry.
					if (!key.startsWith("_")) {
						timeMap.put(Long.valueOf(timeStamp), elemValue);
						continue;
					}

					switch (timeStamp) {
						// Only the user, publications and channels get typed; other global and
						// data-provider values stay as Jackson read them.
						case PSC_USER_KEY:
							elemValue = new PSCUserModel((LinkedHashMap) elemValue);
							break;
						case PSC_PUBLICATIONS_KEY: {
							ArrayList list = new ArrayList();
							Iterator iterator = ((ArrayList) elemValue).iterator();

							while (iterator.hasNext()) {
								LinkedHashMap obj = (LinkedHashMap) iterator.next();
								PSCPublicationModel model = new PSCPublicationModel(obj);
								// Each publication is also registered with the publications
								// manager while loading.
								PSCPublicationsManager.getInstance().addOrMergePublicationByModel(model);
								list.add(model);
							}
							elemValue = list;
						}
						break;
						case PSC_CHANNELS_KEY: {
							PSCChannelModel currentChannelModel = null;
							ArrayList list = new ArrayList();
							String channelId = PSCPreferencesUtil.getString("_com.ixvazo.pandasuite.PSC_CURRENT_CHANNEL_STORAGE_KEY", null);

							Iterator iterator = ((ArrayList) elemValue).iterator();
							while (iterator.hasNext()) {
								LinkedHashMap obj = (LinkedHashMap) iterator.next();
								PSCChannelModel channelModel = new PSCChannelModel(obj);
								PSCChannelsManager.getInstance().addOrMergeChannelByModel(channelModel);
								// The channel saved in preferences becomes current, and failing
								// that the first one loaded.
								if (channelId != null && channelModel.getId().equals(channelId)) {
									currentChannelModel = channelModel;
								}
								list.add(channelModel);
							}

							if (currentChannelModel == null && list.size() > 0) {
								currentChannelModel = (PSCChannelModel) list.get(0);
							}

							// Only set when the manager has no current channel yet.
							if (PSCChannelsManager.getInstance().getCurrentChannel() == null && currentChannelModel != null) {
								IPSCChannel currentChannel = PSCChannelsManager.getInstance().getChannel(currentChannelModel.getId());
								PSCChannelsManager.getInstance().setCurrentChannel(currentChannel);
							}

							elemValue = list;
						}
					}

					timeMap.put(timeStamp, elemValue);
				}

				result.put(key, timeMap);
			}

			return result;
		} catch (Exception e) {
			// Any exception restarts the whole load; after the last retry the error is logged and
			// null is returned.
			if (retry > 0) {
				return this.loadFromDiskRetry(context, retry - 1);
			} else {
				PSCDebug.log().e(e);
				return null;
			}
		}
	}
}

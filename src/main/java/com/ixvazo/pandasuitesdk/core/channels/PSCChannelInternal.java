/*
 * Wraps one channel record kept by PSCChannelsManager and exposes it through IPSCChannel, reading
 * every attribute from a model that is fetched lazily and then held in a field. The static helpers
 * pass straight through to the manager singleton. Cleaning the cache, removing the channel and
 * synchronizing all check for the main looper thread and, if they are on it, re-run themselves on
 * a new background thread. Synchronizing a non-default channel first synchronizes the default
 * channel silently and then runs internalSynchronize. internalSynchronize calls the web service
 * and reports the result to the PSCDelegate listeners (unless silent) and then to the caller's
 * callback, with the syncing flag preventing overlapping runs.
 */
package com.ixvazo.pandasuitesdk.core.channels;

import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.ixvazo.pandasuitesdk.core.misc.PSCDelegate;
import com.ixvazo.pandasuitesdk.core.misc.debug.PSCDebug;
import com.ixvazo.pandasuitesdk.core.misc.gcm.PSCGCMManager;
import com.ixvazo.pandasuitesdk.core.publications.PSCPublicationModel;
import com.ixvazo.pandasuitesdk.core.publications.PSCPublicationsManager;
import com.ixvazo.pandasuitesdk.core.utils.PSCActivityUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCCryptoUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCUrlUtil;
import com.ixvazo.pandasuitesdk.core.ws.PSCWebServices;
import com.ixvazo.pandasuitesdk.core.ws.channels.PSCChannelsWebServices;
import com.ixvazo.pandasuitesdk.external.IPSCChannel;
import com.ixvazo.pandasuitesdk.external.IPSCPublication;
import com.ixvazo.pandasuitesdk.external.PSCException;
import com.github.underscore.Predicate;
import com.github.underscore.U;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class PSCChannelInternal implements IPSCChannel
{
	/**
	 * A channel type equal to either of these two keys makes getType report Multiple whatever the
	 * publication count.
	 */
	private static final String PSC_CHANNEL_KIOSK_KEY = "single";
	private static final String PSC_CHANNEL_KIOSK_ANNUAL_KEY = "single_annual";
	
	/**
	 * Icon URL built from lastIconId; it is rebuilt only when the model's icon id differs from
	 * lastIconId.
	 */
	private String iconUrl;
	private String lastIconId;
	/**
	 * Filled on first use by getCachedModel; once non-null, this class never reloads it.
	 */
	private PSCChannelModel model;
	/**
	 * Set to true while a synchronization is running; while it is true, synchronize and
	 * internalSynchronize return without doing anything or calling the callback.
	 */
	private Boolean syncing = false;

	public static IPSCChannel getChannel(JSONObject jsonObject)
	{
		return PSCChannelsManager.getInstance().getChannel(jsonObject);
	}

	public static IPSCChannel getChannel(LinkedHashMap linkedHashMap)
	{
		return PSCChannelsManager.getInstance().getChannel(linkedHashMap);
	}

	public static ArrayList<IPSCChannel> getChannels()
	{
		return PSCChannelsManager.getInstance().getChannels();
	}

    public static IPSCChannel getCurrentChannel()
    {
        return PSCChannelsManager.getInstance().getCurrentChannel();
    }
    
	public static IPSCChannel getDefaultChannel()
	{
        // Returns null while no main activity is registered, without asking the manager.
        if(PSCActivityUtil.getMainActivity() == null) return null;
		return PSCChannelsManager.getInstance().getDefaultChannel();
	}
	
	public static void setCurrentChannel(IPSCChannel channel)
	{
		PSCChannelsManager.getInstance().setCurrentChannel(channel);
	}

	/*
		IPSCChannel Protocol
	 */

	@Override
	public void cleanPublicationsCache()
	{
		// On the main thread the method starts a new thread that calls itself; there the check
		// fails and the work branch runs.
		if (Thread.currentThread() == Looper.getMainLooper().getThread())
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					cleanPublicationsCache();
				}
			}).start();
		}
		else
		{
			// Only publications whose download state is Finished are included, so publications
			// that are not downloaded are left untouched.
			ArrayList<IPSCPublication> publications = this.getPublicationsCached();
			if (publications != null)
			{
				Boolean toSync = false;
				for (IPSCPublication publication : publications)
				{
					PSCPublicationModel publicationModel = PSCPublicationsManager.getInstance().getModel(publication);
					if (publicationModel != null)
					{
						toSync = true;
						publicationModel.cleanCache(false);
					}
				}

				// The publications manager is synchronized once after the loop, and only if at
				// least one publication model was found and cleaned.
				if (toSync)
				{
					PSCPublicationsManager.getInstance().synchronize();
				}
			}
		}
	}

	@Override
	public LinkedHashMap getColors()
	{
		LinkedHashMap colors = null;


		PSCChannelModel channelModel = getCachedModel();
		if (channelModel != null && channelModel.getCustom() != null)
		{
			colors = new LinkedHashMap();

			for (Object key : channelModel.getCustom().keySet())
			{
				if (key != null && key instanceof String)
				{
					String keyString = (String) key;
					// Only these four custom keys are read as colors; a string that Color.parseColor
					// cannot parse is skipped.
					if (	keyString.equals("PandaAppearanceColorButtonUpdate") ||
						keyString.equals("PandaAppearanceColorDefault") ||
						keyString.equals("PandaAppearanceColorIcon") ||
						keyString.equals("PandaAppearanceColorNavBarBackground"))
					{
						Object value = channelModel.getCustom().get(key);
						if (value instanceof String)
						{
							String stringVal = (String) value;
							try {
								int color = Color.parseColor(stringVal);
								// Stores the ARGB int from parseColor under the key; for example
								// "#FF0000" becomes 0xFFFF0000.
								colors.put(key, color);
							} catch (IllegalArgumentException e) {
								PSCDebug.log().e(e);
							}
						}
					}
				}
			}
		}

		// A null result replaces an empty map when no custom data exists or no color key parsed.
		if (colors != null && colors.size() > 0)
		{
			return colors;
		}
		return null;
	}

	@Override
	public IPSCPublication getFirstPublication()
	{
		ArrayList<IPSCPublication> publications = this.getPublications();
		if (publications != null && publications.size() > 0)
		{
			// First in the order getPublications builds, which follows the model's publications
			// list or its id list.
			return publications.get(0);
		}

		return null;
	}

	@Override
	public String getIconUrl()
	{
		PSCChannelModel channelModel = getCachedModel();
		if (channelModel != null)
		{
			// The Android-specific icon id takes precedence and iconId is only the fallback; if
			// both are null, the previously built URL, which may be null, is returned unchanged.
			String iconId = channelModel.getAndroidIconId();
			if (iconId == null)
			{
				iconId = channelModel.getIconId();
			}

			// Rebuilds when there is no URL yet or the id changed, e.g. id "abc" gives
			// PSC_DATA_HOST() + "/resource/abc-2x_fill_200_200".
			if (iconId != null && (iconUrl == null || lastIconId == null || (lastIconId != null && !iconId.equals(lastIconId))))
			{
				lastIconId = iconId;
				if (iconId.equals("psc-default"))
				{
					// The "psc-default" marker is returned as-is instead of a URL.
					iconUrl = iconId;
				}
				else
				{
					iconUrl = PSCWebServices.PSC_DATA_HOST() + "/resource/" + iconId + "-2x_fill_200_200";
				}
			}
		}

		return iconUrl;
	}

	@Override
	public String getName()
	{
		PSCChannelModel channelModel = getCachedModel();
		if (channelModel != null)
		{
			return channelModel.getName();
		}
		return null;
	}

	@Override
	public ArrayList<IPSCPublication> getPublications()
	{
		// Always returns a non-null list, empty when there is no model or nothing resolves.
		ArrayList<IPSCPublication> arrayList = new ArrayList<IPSCPublication>();

		PSCChannelModel channelModel = getCachedModel();
		if (channelModel != null)
		{
			// Full publication entries take priority; publicationsIds is read only when the
			// publications list is null, not when it is empty.
			if (channelModel.getPublications() != null)
			{
				for (Object o : channelModel.getPublications())
				{
					if (o != null && o instanceof LinkedHashMap)
					{
						LinkedHashMap h = (LinkedHashMap) o;

						// Each entry's id comes from "publication_id", then "id"; ids that
						// PSCPublicationsManager does not know are skipped.
						String key = (String) h.get("publication_id");
						if (key == null)
						{
							key = (String) h.get("id");
						}

						if (key != null)
						{
							IPSCPublication pub = PSCPublicationsManager.getInstance().getPublication(key);
							if (pub != null)
							{
								arrayList.add(pub);
							}
						}
					}
				}
			}
			else if (channelModel.getPublicationsIds() != null)
			{
 				for (Object o : channelModel.getPublicationsIds())
				{
					if (o != null && o instanceof String)
					{
						IPSCPublication pub = PSCPublicationsManager.getInstance().getPublication((String) o);
						if (pub != null)
						{
							arrayList.add(pub);
						}
					}
				}
			}
		}

		return arrayList;
	}

	@Override
	public ArrayList<IPSCPublication> getPublicationsCached()
	{
		ArrayList<IPSCPublication> publications = this.getPublications();
		ArrayList<IPSCPublication> publicationsFiltered = new ArrayList<IPSCPublication>();
		if (publications != null)
		{
			// Keeps only publications whose download state is Finished; the result is an empty
			// list, not null, when none match.
			publicationsFiltered = (ArrayList<IPSCPublication>) U.filter(publications, new Predicate<IPSCPublication>()
			{
				@Override
				public boolean test(IPSCPublication pub)
				{
					if (pub != null)
					{
						if (pub.getDownloadState() == IPSCPublication.PSCPublicationDownloadState.Finished)
						{
							return true;
						}
					}

					return false;
				}
			});
		}

		return publicationsFiltered;
	}

	@Override
	public LinkedHashMap getStyles()
	{
		LinkedHashMap styles = null;

		PSCChannelModel channelModel = getCachedModel();
		if (channelModel != null && channelModel.getCustom() != null)
		{
			styles = new LinkedHashMap();

			for (Object key : channelModel.getCustom().keySet())
			{
				if (key != null && key instanceof String)
				{
					String keyString = (String) key;
					if (keyString.equals("PandaAppearanceStyleNavBarCenterView"))
					{
						Object value = channelModel.getCustom().get(key);
						if (value != null && value instanceof String)
						{
							String stringVal = (String) value;
							// A value beginning with "http" is stored as a parsed Uri; any other
							// string is stored unchanged.
							if(stringVal.startsWith("http")){
								value = Uri.parse(stringVal);
							}

							styles.put(key, value);
						}
					}
				}
			}
		}

		if (styles != null && styles.size() > 0)
		{
			return styles;
		}

		return null;
	}

	@Override
	public PSCChannelType getType()
	{
		// Stays Unknown when there is no model or the model has no type string.
		PSCChannelType channelType = PSCChannelType.Unknown;

		PSCChannelModel channelModel = getCachedModel();
		if (channelModel != null)
		{
			String type = channelModel.getType();
			if (type != null)
			{
				if (type.equals(PSC_CHANNEL_KIOSK_ANNUAL_KEY) || type.equals(PSC_CHANNEL_KIOSK_KEY))
				{
					channelType = PSCChannelType.Multiple;
				}
				else
				{
					// For other type strings the count decides: more than one publication means
					// Multiple, zero or one means Single.
					ArrayList<IPSCPublication> publications = this.getPublications();
					if (publications != null && publications.size() > 1)
					{
						channelType = PSCChannelType.Multiple;
					}
					else
					{
						channelType = PSCChannelType.Single;
					}
				}
			}
		}

		return channelType;
	}

	@Override
	public String getUniqueID()
	{
		String hashedResultsUniqueValue = null;

		PSCChannelModel channelModel = getCachedModel();
		if (channelModel != null)
		{
			String id = channelModel.getId();
			if (id != null)
			{
				// The exposed unique ID is the MD5 hash of the model id, not the raw id.
				hashedResultsUniqueValue = PSCCryptoUtil.getMD5Hash(id);
			}
		}

		return hashedResultsUniqueValue;
	}

	/**
	 * Performs the web-service synchronization; both result callbacks clear syncing before
	 * notifying anyone, so a listener can start a new sync right away.
	 */
	public void internalSynchronize(final PSCChannelSynchronizeCallback callback, final Boolean silent)
	{
		if(syncing == false){
			syncing = true;

			final PSCChannelInternal channel = this;
			PSCChannelsWebServices.synchronizeChannelPublications(this, new PSCChannelSynchronizeCallback()
			{
				@Override
				public void onComplete()
				{
					syncing = false;
					// silent suppresses only the delegate notification; the caller's callback is
					// still invoked.
					if (silent == false)
					{
						PSCDelegate.getInstance().callChannelDelegates(PSCDelegate.PSCDelegateChannelType.Finish, channel, null);
					}

					if (callback != null)
					{
						callback.onComplete();
					}
				}

				@Override
				public void onError(PSCException error)
				{
					syncing = false;
					if (silent == false)
					{
						PSCDelegate.getInstance().callChannelDelegates(PSCDelegate.PSCDelegateChannelType.Error, channel, error);
					}

					if (callback != null)
					{
						callback.onError(error);
					}
				}
			});
		}
	}

	@Override
	public Boolean isDefault()
	{
		PSCChannelModel channelModel = getCachedModel();
		if (channelModel != null)
		{
			return PSCChannelsManager.getInstance().isDefaultChannel(channelModel);
		}

		return false;
	}

	@Override
	public Boolean isEqual(IPSCChannel channel)
	{
		if (channel != null)
		{
			PSCChannelModel model = getCachedModel();
			PSCChannelModel modelMatching = PSCChannelsManager.getInstance().getModel(channel);

			if (model != null && modelMatching != null)
			{
				// Two channels are equal when their cached models have the same id.
				return model.getId().equals(modelMatching.getId());
			}
		}
		return false;
	}

	@Override
	public Boolean isNew()
	{
		// True exactly when getType is Unknown, i.e. there is no model or the model has no type.
		if (getType() == PSCChannelType.Unknown)
		{
			return true;
		}
		return false;
	}

	@Override
	public Boolean isValid()
	{
		PSCChannelModel channelModel = getCachedModel();
		if (channelModel != null)
		{
			String revokeToken = channelModel.getRevokeToken();
			String revokeTokenStored = channelModel.getRevokeTokenStored();

			ArrayList<String> links = channelModel.getLinks();
			ArrayList<String> linksStored = channelModel.getLinksStored();

			// Works on copies, so adding the revoke tokens below does not change the model's own
			// lists.
			ArrayList<String> linksTmp = links != null ? (ArrayList<String>) links.clone() : new ArrayList<String>();
			ArrayList<String> linksStoredTmp = linksStored != null ? (ArrayList<String>) linksStored.clone() : new ArrayList<String>();
						
			// Revoke tokens join the link lists only when both the current and the stored token
			// are present.
			if (revokeToken != null && revokeTokenStored != null)
			{
				if (linksTmp.contains(revokeToken) == false)
				{
					linksTmp.add(revokeToken);
				}
				
				if (linksStoredTmp.contains(revokeTokenStored) == false)
				{
					linksStoredTmp.add(revokeTokenStored);
				}
			}

			// If either list is empty the channel counts as valid. Otherwise it is valid when some
			// reduced link and reduced stored link contain one another; for example reduced "ab"
			// and "abc" match. If no pair matches, it falls through to false.
			if (linksTmp != null && linksTmp.size() > 0 && linksStoredTmp != null && linksStoredTmp.size() > 0)
			{
				for (String link : linksTmp)
				{
					// Links whose reduced form is null are skipped on both sides.
					String linkReduced = PSCUrlUtil.getReduceUrlString(link);
					if (linkReduced != null)
					{
						for (String linkStored : linksStoredTmp)
						{
							String linkStoredReduced = PSCUrlUtil.getReduceUrlString(linkStored);
							if (linkStoredReduced != null)
							{
								if (linkStoredReduced.contains(linkReduced) || linkReduced.contains(linkStoredReduced))
								{
									return true;
								}
							}
						}
					}
				}
			}
			else
			{
					return true;
			}
		}
		return false;
	}

	@Override
	public void remove()
	{
		if (Thread.currentThread() == Looper.getMainLooper().getThread())
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					remove();
				}
			}).start();

		}
		else
		{

			if (this.getCachedModel() != null)
			{
				// Iterates over a copy of the publication list while publications are removed.
				ArrayList<IPSCPublication> publications = (ArrayList<IPSCPublication>)this.getPublications().clone();
				Boolean needToSyncPublications = false;

				for (IPSCPublication publication : publications)
				{
					// Publications that are also listed in another channel are kept; only those
					// unique to this channel are removed.
					if (PSCChannelsManager.getInstance().isPublicationExistInOtherChannels(this, publication) == false)
					{
						needToSyncPublications = true;
						PSCPublicationsManager.getInstance().removePublication(publication);
					}
				}

				if (needToSyncPublications)
				{
					PSCPublicationsManager.getInstance().synchronize();
				}

				// Push registration for the channel is unloaded before the channel leaves the
				// manager, and then the manager is synchronized.
				PSCGCMManager.getInstance().unloadForChannel(this);
				PSCChannelsManager.getInstance().removeChannel(this);
				PSCChannelsManager.getInstance().synchronize();
			}
		}
	}

	@Override
	public void synchronize()
	{
		// Runs a non-silent synchronization with no callback.
		synchronize(null, false);
	}

	@Override
	public void synchronize(final PSCChannelSynchronizeCallback callback, final Boolean silent)
	{
		if (Thread.currentThread() == Looper.getMainLooper().getThread())
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					synchronize(callback, silent);
				}
			}).start();
		}
		else
		{
			// A call made while a sync is already running returns without invoking the callback.
			if (syncing == false)
			{
				syncing = true;
				final IPSCChannel defaultChannel = PSCChannelInternal.getDefaultChannel();
				// A non-default channel first syncs the default channel silently (the true
				// argument). It then runs its own sync whether that succeeds or fails.
				if (this.isDefault() == false && defaultChannel != null)
				{
					if (silent == false)
					{
						PSCDelegate.getInstance().callChannelDelegates(PSCDelegate.PSCDelegateChannelType.Start, this, null);
					}

					defaultChannel.synchronize(new PSCChannelSynchronizeCallback()
					{
						@Override
						public void onComplete()
						{
							// syncing must be cleared first, because internalSynchronize does
							// nothing while the flag is true.
							syncing = false;
							PSCChannelInternal.this.internalSynchronize(callback, silent);
						}

						@Override
						public void onError(PSCException error)
						{
							syncing = false;
							PSCChannelInternal.this.internalSynchronize(callback, silent);
						}
					}, true);
				}
				else
				{
					// Cleared here for the same reason: internalSynchronize sets the flag itself
					// and would skip if it stayed true.
					syncing = false;
					if (silent == false)
					{
						PSCDelegate.getInstance().callChannelDelegates(PSCDelegate.PSCDelegateChannelType.Start, this, null);
					}
					PSCChannelInternal.this.internalSynchronize(callback, silent);
				}
			}
		}
	}

	private PSCChannelModel getCachedModel()
	{
		// If the manager returns null, it is asked again on the next call.
		if (model == null)
		{
			model = PSCChannelsManager.getInstance().getModel(this);
		}

		return model;
	}
}

/*
 * Holds the data of one channel, built from a map of parsed values. The constructor first turns
 * the "tracked_links" entries into a "links" list, written back into the caller's map. It then
 * fills every declared field by reflection, looking each up by field name through
 * PSCHashMapUtil.getValue. merge overlays another model onto this one: each non-null field
 * replaces the current value, except linksStored, which is combined.
 */
package com.ixvazo.pandasuitesdk.core.channels;

import com.ixvazo.pandasuitesdk.core.utils.PSCHashMapUtil;
import com.github.underscore.U;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class PSCChannelModel
{
	private LinkedHashMap analytics;
	private String androidIconId;
	private LinkedHashMap custom;
	private String iconId;
	private String id;
	private LinkedHashMap inAppPurchases;
	private ArrayList<String> links;
	private ArrayList<String> linksStored;
	private String name;
	private ArrayList publications;
	private ArrayList publicationsIds;
	private LinkedHashMap pushNotifications;
	private String revokeToken;
	private String revokeTokenStored;
	private String token;
	private String type;
	 
	public PSCChannelModel(LinkedHashMap linkedHashMap)
	{
		
		if (linkedHashMap != null)
		{
			ArrayList<String> channelLinksNew = null;
			// Only map entries with a non-null "link" string are kept; other entries are skipped.
			ArrayList<LinkedHashMap> channelTrackedLinks = (ArrayList<LinkedHashMap>)linkedHashMap.get("tracked_links");
			if (channelTrackedLinks != null)
			{
				channelLinksNew = new ArrayList<String>();
				for (Object channelTrackedLinkObject : channelTrackedLinks)
				{
					if (channelTrackedLinkObject instanceof LinkedHashMap)
					{
						LinkedHashMap channelTrackedLink = (LinkedHashMap)channelTrackedLinkObject;
						String channelTrackedLinkLink = (String)channelTrackedLink.get("link");
						if (channelTrackedLinkLink != null)
						{
							channelLinksNew.add(channelTrackedLinkLink);
						}
					}
				}
			}
			
			if (channelLinksNew != null)
			{
				// Overwrites any "links" entry already in the caller's map, so tracked links, when
				// present, decide the links field.
				linkedHashMap.put("links", channelLinksNew);
			}
		}
		
		// Every declared field becomes settable from the map by its name, including any field
		// added later. A value whose type does not match its field makes field.set throw
		// IllegalArgumentException, which is not caught here.
		Field[] fieldList = PSCChannelModel.class.getDeclaredFields();

		for (Field field : fieldList)
		{
			Object value = PSCHashMapUtil.getValue(linkedHashMap, field.getName());
			// Null or absent values leave the field at its default null.
			if (value != null)
			{
				try
				{
					field.set(this, value);
				}
				catch (IllegalAccessException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	public LinkedHashMap getAnalytics()
	{
		return analytics;
	}

	public String getAndroidIconId()
	{
		return androidIconId;
	}

	public LinkedHashMap getCustom()
	{
		return custom;
	}

	public String getIconId()
	{
		return iconId;
	}

	public String getId()
	{
		return id;
	}

	public LinkedHashMap getInAppPurchases()
	{
		return inAppPurchases;
	}

	public ArrayList<String> getLinks()
	{
		return links;
	}

	public ArrayList<String> getLinksStored()
	{
		return linksStored;
	}

	public String getName()
	{
		return name;
	}

	public ArrayList getPublications()
	{
		return publications;
	}

	public ArrayList getPublicationsIds()
	{
		return publicationsIds;
	}

	public LinkedHashMap getPushNotifications()
	{
		return pushNotifications;
	}

	public String getRevokeToken()
	{
		return revokeToken;
	}

	public String getRevokeTokenStored()
	{
		return revokeTokenStored;
	}

	public String getToken()
	{
		return token;
	}

	public String getType()
	{
		return type;
	}
	
	/**
	 * Each non-null field of the argument replaces this model's value; the argument itself must
	 * not be null.
	 */
	public void merge(PSCChannelModel model)
	{
		if (model.id != null) this.id = model.id;
		if (model.token != null) this.token = model.token;
		if (model.revokeToken != null) this.revokeToken = model.revokeToken;
		// links is replaced wholesale, unlike linksStored below.
		if (model.links != null) this.links = model.links;
		if (model.revokeTokenStored != null) this.revokeTokenStored = model.revokeTokenStored;
		if (model.linksStored != null)
		{
			if (this.linksStored != null)
			{
				// New stored links go first, followed by the existing ones in their order. For
				// example, existing ["a","b"] and incoming ["b","c"] give union ["a","b","c"],
				// then ["c"] after removeAll, then ["c","a","b"].
				ArrayList<String> linksStoredUnion = (ArrayList<String>)U.union(this.linksStored, model.linksStored);
				linksStoredUnion.removeAll(this.linksStored);
				linksStoredUnion.addAll(this.linksStored);
				this.linksStored = linksStoredUnion;
			}
			else
			{
				this.linksStored = model.linksStored;
			}
		}
		if (model.name != null) this.name = model.name;
		if (model.iconId != null) this.iconId = model.iconId;
		if (model.androidIconId != null) this.androidIconId = model.androidIconId;
		if (model.type != null) this.type = model.type;
		if (model.custom != null) this.custom = model.custom;
		if (model.publicationsIds != null) this.publicationsIds = model.publicationsIds;
		if (model.publications != null) this.publications = model.publications;
		if (model.analytics != null) this.analytics = model.analytics;
		if (model.pushNotifications != null) this.pushNotifications = model.pushNotifications;
		if (model.inAppPurchases != null) this.inAppPurchases = model.inAppPurchases;
	}
}

/*
 * Keeps one in-memory registry of channel models keyed by id, each paired with a channel object
 * created when the model is first registered. JSON or map data is normalised into a model, merged
 * into any stored model with the same id, and the caller gets back the paired channel. Default
 * channel data is read from resources once, when the singleton is built. setCurrentChannel records
 * the chosen model id in preferences and drives analytics, referrer and push setup for that
 * channel. synchronize hands a snapshot of every model to persistence.
 */
package com.ixvazo.pandasuitesdk.core.channels;

import com.ixvazo.pandasuitesdk.core.misc.PSCPersistence;
import com.ixvazo.pandasuitesdk.core.misc.analytics.PSCAnalyticsManager;
import com.ixvazo.pandasuitesdk.core.misc.gcm.PSCGCMManager;
import com.ixvazo.pandasuitesdk.core.utils.PSCDeviceUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCPreferencesUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCResourceUtil;
import com.ixvazo.pandasuitesdk.external.IPSCChannel;
import com.ixvazo.pandasuitesdk.external.IPSCPublication;
import com.ixvazo.pandasuitesdk.external.PSCChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class PSCChannelsManager {

    /**
     * Created lazily by getInstance on first use; every caller then shares the same two maps and
     * the same current channel.
     */
    private static PSCChannelsManager instance = null;
    /**
     * Preference key under which setCurrentChannel stores the current model's id, and which it
     * removes when the current channel is cleared.
     */
    public static final String PSC_CURRENT_CHANNEL_STORAGE_KEY = "_com.ixvazo.pandasuite.PSC_CURRENT_CHANNEL_STORAGE_KEY";
    /**
     * modelsById and channelsByModel are kept in step by registerModel and removeChannel, so a
     * lookup by id goes id, then model, then channel.
     */
    private HashMap<String, PSCChannelModel> modelsById;
    private IPSCChannel currentChannel;
    /**
     * Stays null unless resources give a non-empty id, token and name; when set, its keys are
     * channel_id, channel_token, channel_name and channel_icon_id in that order.
     */
    private LinkedHashMap<String, String> defaultChannelData;
    /**
     * Keyed by the model object itself, so a lookup finds a channel only through the model's
     * equals and hashCode, not through its id.
     */
    private HashMap<PSCChannelModel, IPSCChannel> channelsByModel;

    private PSCChannelsManager() {

        // An empty or missing channel_id resource leaves defaultChannelData null, so
        // getDefaultChannel returns null and isDefaultChannel returns false.
        String channelId = PSCResourceUtil.getString("channel_id");
        if(channelId != null && channelId.length() > 0) {
            String channelToken = PSCResourceUtil.getString("channel_token");
            String channelName = PSCResourceUtil.getString("channel_name");
            String channelIconId = PSCResourceUtil.getString("channel_icon_id");

            // On mobile, the mobile id and token replace the general pair only when both are
            // non-empty; a mobile id without a mobile token keeps the general id and token.
            if(PSCDeviceUtil.isMobile()) {
                String mobileChannelId = PSCResourceUtil.getString("mobile_channel_id");
                String mobileChannelToken = PSCResourceUtil.getString("mobile_channel_token");

                if(mobileChannelId != null && mobileChannelId.length() > 0 && mobileChannelToken != null && mobileChannelToken.length() > 0) {
                    channelId = mobileChannelId;
                    channelToken = mobileChannelToken;
                }
            }

            // The icon is optional and becomes an empty string, so the stored map never holds a
            // null icon.
            if(channelToken != null && channelToken.length() > 0 && channelName != null && channelName.length() > 0) {
                if(channelIconId == null) {
                    channelIconId = "";
                }

                defaultChannelData = new LinkedHashMap<>();
                defaultChannelData.put("channel_id", channelId);
                defaultChannelData.put("channel_token", channelToken);
                defaultChannelData.put("channel_name", channelName);
                defaultChannelData.put("channel_icon_id", channelIconId);
            }
        }

        // Both maps are created whether or not default data was found.
        channelsByModel = new HashMap<>();
        modelsById = new HashMap<>();
    }

    /**
     * Each newly registered model gets a fresh PSCChannel; nothing from the model is copied into
     * it here.
     */
    private void registerModel(PSCChannelModel model) {
        PSCChannel channel = new PSCChannel();
        modelsById.put(model.getId(), model);
        channelsByModel.put(model, channel);
    }

    public static PSCChannelsManager getInstance() {
        if(instance == null) {
            instance = new PSCChannelsManager();
        }
        return(instance);
    }

    /**
     * A model whose id is already registered is merged into the stored model and the incoming
     * instance is then dropped, so the channel already paired with that id stays the same object.
     * A null model is ignored.
     */
    public void addOrMergeChannelByModel(PSCChannelModel model) {
        if(model != null) {
            PSCChannelModel modelRetrieved = getModel(model.getId());
            if(modelRetrieved != null) {
                modelRetrieved.merge(model);
            } else {
                registerModel(model);
            }
        }
    }

    public void clean() {
        if(modelsById != null) {
            // Iterates over a clone of modelsById, so the map may change while each paired
            // channel's remove() runs without disturbing the loop.
            HashMap<String, PSCChannelModel> modelsByIdCopy = (HashMap<String, PSCChannelModel>)modelsById.clone();
            for(PSCChannelModel model: modelsByIdCopy.values()) {
                IPSCChannel channel = channelsByModel.get(model);
                channel.remove();
            }
        }
    }

    /**
     * For each field the plain key wins over its colon-prefixed form, and ~referring_link is read
     * only in plain form. For example, {":channel_id":"a","channel_token":"t"} becomes
     * {channel_id:a, channel_token:t}. Any exception, including a non-String value failing the
     * cast in the map overload, yields null.
     */
    public IPSCChannel getChannel(JSONObject data) {
        IPSCChannel channel;
        LinkedHashMap options = new LinkedHashMap<>();

        if(data != null) {
            try {
                if(data.has("channel_id")) {
                    options.put("channel_id", data.get("channel_id"));
                } else if(data.has(":channel_id")) {
                    options.put("channel_id", data.get(":channel_id"));
                }

                if(data.has("channel_token")) {
                    options.put("channel_token", data.get("channel_token"));
                } else if(data.has(":channel_token")) {
                    options.put("channel_token", data.get(":channel_token"));
                }

                if(data.has("channel_name")) {
                    options.put("channel_name", data.get("channel_name"));
                } else if(data.has(":channel_name")) {
                    options.put("channel_name", data.get(":channel_name"));
                }

                if(data.has("channel_icon_id")) {
                    options.put("channel_icon_id", data.get("channel_icon_id"));
                } else if(data.has(":channel_icon_id")) {
                    options.put("channel_icon_id", data.get(":channel_icon_id"));
                }

                if(data.has("~referring_link")) {
                    options.put("~referring_link", data.get("~referring_link"));
                }

                if(data.has("revoke_token")) {
                    options.put("revoke_token", data.get("revoke_token"));
                } else if(data.has(":revoke_token")) {
                    options.put("revoke_token", data.get(":revoke_token"));
                }

                channel = getChannel(options);
            } catch (Exception ex) {
                channel = null;
            }
        } else {
            channel = null;
        }

        return channel;
    }

    /**
     * Returns a new list on each call, so callers may change it without touching the registry.
     */
    public ArrayList<IPSCChannel> getChannels() {
        ArrayList<IPSCChannel> channels = null;
        if(channelsByModel != null) {
            channels = new ArrayList<>(channelsByModel.values());
        }
        return(channels);
    }

    public IPSCChannel getCurrentChannel() {
        return currentChannel;
    }

    public IPSCChannel getDefaultChannel() {
        IPSCChannel channel = null;

        // An already registered channel for the default id is preferred. Otherwise one is built
        // and registered from the resource data, which always has both the id and the token the
        // map overload needs.
        if(defaultChannelData != null) {
            String defaultChannelId = defaultChannelData.get("channel_id");
            if(defaultChannelId != null) {
                channel = getChannel(defaultChannelId);
                if(channel == null) {
                    channel = getChannel(defaultChannelData);
                }
            }
        }

        return channel;
    }

    /**
     * A linear scan that compares channels by reference, not with isEqual. It returns null when no
     * model is paired with the given channel.
     */
    public PSCChannelModel getModel(IPSCChannel channel) {
        PSCChannelModel modelRetrieved;

        if(modelsById != null) {
            for(PSCChannelModel channelModel: modelsById.values()) {
                IPSCChannel currentChannel = channelsByModel.get(channelModel);
                if(currentChannel == channel) {
                    return channelModel;
                }
            }
        }

        modelRetrieved = null;

        return(modelRetrieved);
    }

    public Boolean isDefaultChannel(PSCChannelModel channelModel) {
        Boolean result = false;

        // Matches only on model id against the id chosen from resources, which on mobile may be
        // the mobile id.
        if(defaultChannelData != null && channelModel != null) {
            String defaultChannelId = defaultChannelData.get("channel_id");
            if(defaultChannelId != null && channelModel.getId().equals(defaultChannelId)) {
                result = true;
            }
        }

        return result;
    }

    public Boolean isPublicationExistInOtherChannels(IPSCChannel channel, IPSCPublication publication) {
        Boolean result = false;

        if(channel != null && publication != null) {
            // getChannels gives a fresh copy, so removing the given channel only excludes it from
            // this search.
            ArrayList<IPSCChannel> channels = getChannels();

            if(channels != null) {
                if(channels.contains(channel)) {
                    channels.remove(channel);
                }

                for(IPSCChannel currentChannel: channels) {
                    // Returns true on the first publication in another channel that isEqual to the
                    // given one.
                    for(IPSCPublication currentPublication: currentChannel.getPublications()) {
                        if(currentPublication.isEqual(publication)) {
                            return true;
                        }
                    }
                }
            }
        }

        return result;
    }

    public void removeChannel(IPSCChannel channel) {
        if(channel != null) {
            IPSCChannel currentIPSCChannel = getCurrentChannel();
            PSCChannelModel channelModel = getModel(channel);

            // The current channel is cleared first, through setCurrentChannel, so analytics and
            // preferences are reset before the model leaves both maps.
            if(currentIPSCChannel != null && currentIPSCChannel.isEqual(channel)) {
                setCurrentChannel(null);
            }

            if(modelsById != null) {
                modelsById.remove(channelModel.getId());
            }

            if(channelsByModel != null) {
                channelsByModel.remove(channelModel);
            }
        }
    }

    public void setCurrentChannel(IPSCChannel channel) {
        IPSCChannel previousCurrentChannel = currentChannel;

        // The full reset runs only when the reference actually changes. Re-setting the same
        // channel re-initialises analytics only if the analytics manager reports a change for it.
        if(previousCurrentChannel != channel) {
            currentChannel = channel;

            PSCAnalyticsManager.getInstance().clearAll();

            if(currentChannel != null) {
                PSCChannelModel pscModel = getModel(currentChannel);
                // For a channel with no registered model, analytics has already been cleared but
                // nothing is stored and analytics is not initialised.
                if(pscModel != null) {
                    PSCPreferencesUtil.setString(PSC_CURRENT_CHANNEL_STORAGE_KEY, pscModel.getId());
                    PSCAnalyticsManager.getInstance().initForChannel(currentChannel);
                }
            } else {
                PSCPreferencesUtil.remove(PSC_CURRENT_CHANNEL_STORAGE_KEY);
            }
        } else if (previousCurrentChannel != null && PSCAnalyticsManager.getInstance().hasChangedForChannel(currentChannel)) {
            PSCAnalyticsManager.getInstance().clearAll();
            PSCAnalyticsManager.getInstance().initForChannel(currentChannel);
        }

        // These two calls run on every call, including when the current channel is null or
        // unchanged.
        PSCAnalyticsManager.getInstance().initReferrerForChannel(currentChannel);
        PSCGCMManager.getInstance().loadForChannel(currentChannel);
    }

    public void synchronize() {
        ArrayList<PSCChannelModel> channelModels = getModels();
        if(channelModels != null) {
            // Persists a snapshot list of all models; it does nothing if the map is null.
            PSCPersistence.getInstance().persistChannelModels(channelModels);
        }
    }

    private ArrayList<PSCChannelModel> getModels() {
        ArrayList<PSCChannelModel> models = null;
        if(modelsById != null) {
            models = new ArrayList<>(modelsById.values());
        }
        return(models);
    }

    public PSCChannelModel getModel(String id) {
        PSCChannelModel modelRetrieved = null;

        if(modelsById != null) {
            modelRetrieved = modelsById.get(id);
        }

        return(modelRetrieved);
    }

    /**
     * For id, token and name, the plain key is read first and the colon-prefixed key is the
     * fallback; a missing name becomes "". Both id and token are required, otherwise the result is
     * null. Values are cast to String, so other types throw.
     */
    public IPSCChannel getChannel(LinkedHashMap data) {
        IPSCChannel channel;
        String channelId;
        String channelToken;
        String channelName;
        String revokeToken;

        if(data != null) {
            channelId = (String) data.get("channel_id");
            channelToken = (String) data.get("channel_token");
            channelName = (String) data.get("channel_name");

            // Example: {channel_id:"42", ":channel_token":"t"} gives channelData {id:42, token:t,
            // name:""}; the model is merged or registered, and the channel for "42" is returned.
            if(channelId == null) {
                channelId = (String) data.get(":channel_id");
            }

            if(channelToken == null) {
                channelToken = (String) data.get(":channel_token");
            }

            if(channelName == null) {
                channelName = (String) data.get(":channel_name");
            }

            if(channelName == null) {
                channelName = "";
            }

            if(channelId != null && channelToken != null) {
                LinkedHashMap<String, Object> channelData = new LinkedHashMap<>();
                String referringLink = (String) data.get("~referring_link");
                revokeToken = (String) data.get("revoke_token");
                String channelIconId = (String) data.get("channel_icon_id");

                if(revokeToken == null) {
                    revokeToken = (String) data.get(":revoke_token");
                }

                if(channelIconId == null) {
                    channelIconId = (String) data.get(":channel_icon_id");
                }

                channelData.put("id", channelId);
                channelData.put("token", channelToken);
                channelData.put("name", channelName);

                if(revokeToken != null) {
                    channelData.put("revokeTokenStored", revokeToken);
                }

                // A referring link is stored as a one-element linksStored list, which the model
                // merge can combine with links already stored.
                if(referringLink != null) {
                    ArrayList<String> linksStored = new ArrayList<>();
                    linksStored.add(referringLink);
                    channelData.put("linksStored", linksStored);
                }

                if(channelIconId != null) {
                    channelData.put("iconId", channelIconId);
                }

                PSCChannelModel model = new PSCChannelModel(channelData);
                addOrMergeChannelByModel(model);

                // Looks up by id rather than by this model, because after a merge the registered
                // object is the older model and this one is not in the maps.
                channel = getChannel(model.getId());
            } else {
                channel = null;
            }
        } else {
            channel = null;
        }

        return(channel);
    }

    /**
     * Returns null when no model has that id.
     */
    public IPSCChannel getChannel(String id) {
        IPSCChannel channel;
        PSCChannelModel model = getModel(id);

        if(channelsByModel != null && model != null) {
            channel = channelsByModel.get(model);
        } else {
            channel = null;
        }

        return(channel);
    }

}

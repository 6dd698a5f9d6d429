/*
 * Holds the settings for one ad placement, filled from a JSON object, and answers per-channel
 * questions for the facebook and admob channels. parse picks request scenes, show scenes and
 * channels from entries that match the device country, then reads ids, retry settings and banner
 * sizes for each channel. The per-channel getters first require the channel to be in the parsed
 * channels list, so a channel missing from the JSON yields false, 0 or null. initAds sets a static
 * flag shared by every instance, and isChannelReady reads that flag for admob.
 */
package obnerel.ads.config;

import android.text.TextUtils;

import com.facebook.ads.AdSize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import obnerel.ads.AdRegistrySecondary;
import obnerel.li.ad.api.AdConfigContract;
import obnerel.li.ad.util.AdMobInitializer;
import obnerel.li.util.AppUtils;
import obnerel.li.util.JsonUtils;

public class AdConfig implements AdConfigContract {
    /**
     * parse never reads this field; only setPlacementId sets it. It is the sole input to equals
     * and hashCode.
     */
    private String placementId = null;
    private String adType = "unknown";
    /**
     * parse passes the current value as the default for cache_count, so a JSON without that key
     * leaves this at 1.
     */
    private int cacheCount = 1;
    private List<String> requestScenes = null;
    private List<String> showScenes = null;
    private List<String> channels = null;
    /**
     * Filled by parse from the channels list. Each value is a one-element list: 1000 for facebook
     * and 2 for admob.
     */
    private Map<String, List<Integer>> channelPriorities = null;

    //facebook
    private String facebookId = null;
    private int facebookRetryCount = 1;
    private long facebookRetryDelay = 0;
    /**
     * parse never sets this. It starts at 0 and changes only through setShownCount, as does the
     * admob count.
     */
    private int facebookShownCount = 0;
    /**
     * Holds a Facebook AdSize when the JSON names a known size and stays null otherwise. It is
     * typed Object and returned as is by getBannerSize, so callers cast it to the size class of
     * that channel's SDK.
     */
    private Object facebookBannerSize = null;

    //admob
    private String admobId = null;
    private int admobRetryCount = 1;
    private long admobRetryDelay = 0;
    private int admobShownCount = 0;
    private Object admobBannerSize = null;


    /**
     * Static, so one initAds call with a non-empty app id covers every AdConfig. Later calls
     * return at once, even with another id.
     */
    private static boolean initialized = false;


    /**
     * The lists start empty rather than null, so the isEmpty and contains calls in the getters
     * work before parse runs.
     */
    public AdConfig()
    {
        initLists();
    }

    private void initLists()
    {
        requestScenes = new ArrayList<>();
        showScenes = new ArrayList<>();
        channels = new ArrayList<>();
        channelPriorities = new HashMap<>();
    }

    @Override
    public boolean equals(Object obj) {

        if(obj == null || getClass() != obj.getClass())
        {
            return false;
        }

        // Configs are equal when both have the same non-empty placement id. One with an empty id
        // equals only itself.
        if(TextUtils.isEmpty(this.placementId)) return this == obj;

        // Reached only when this id is non-empty. A config whose id is null or empty then compares
        // unequal, which keeps equality symmetric with the identity rule above.
        if(this==obj) return true;

        AdConfig otherConfig = (AdConfig)obj;


        return this.placementId.equals(otherConfig.getPlacementId());
    }

    @Override
    public int hashCode() {
        // Returns 0 for an empty id, which agrees with equals, where such configs match only
        // themselves. Equal configs share an id and so share a hash.
        if(TextUtils.isEmpty(this.placementId)) return 0;

        return this.placementId.hashCode();
    }

    @Override
    public void parse(JSONObject json) {
        // A null object leaves every field unchanged, including the lists.
        if(json==null) return;

        this.adType = JsonUtils.getValue(json,"type","unknown");
        this.cacheCount = JsonUtils.getValue(json,"cache_count",this.cacheCount);

        // The device country selects the country-specific entries in the three scans below.
        String countryCode = AppUtils.getCountryCode();

        //评估request scene
        requestScenes = new ArrayList<>();
        // Entries are scanned in order, and requestScenes itself is the target list. An entry
        // listing default is read and the scan goes on. The first entry listing the device country
        // is read and ends the scan. Example with entries [default], [US], [US] and country US:
        // the first two are read and the third is skipped.
        if(json.has("request_scene_country")) {
            try{
                JSONArray requestSceneArray = json.getJSONArray("request_scene_country");

                for (int i1 = 0; i1 < requestSceneArray.length(); i1++) {
                    JSONObject sceneCountry = requestSceneArray.getJSONObject(i1);
                    List<String> countryList = new ArrayList<>();
                    JsonUtils.parseList(sceneCountry,"country",countryList, String.class,null,null);

                    if (countryList.contains("default")) {
                        JsonUtils.parseList(sceneCountry,"request_scene",requestScenes, String.class,null,null);
                    } else {
                        if (countryList.contains(countryCode)) {
                            JsonUtils.parseList(sceneCountry,"request_scene",requestScenes, String.class,null,null);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //评估show scene
        showScenes = new ArrayList<>();
        // Same scan rule as for request scenes, with show_scene read into showScenes.
        if(json.has("show_scene_country")) {
            try {
                JSONArray showSceneArray = json.getJSONArray("show_scene_country");

                for (int i2 = 0; i2 < showSceneArray.length(); i2++) {
                    JSONObject sceneCountry = showSceneArray.getJSONObject(i2);
                    List<String> countryList = new ArrayList<>();
                    JsonUtils.parseList(sceneCountry,"country",countryList, String.class,null,null);

                    if (countryList.contains("default")) {
                        JsonUtils.parseList(sceneCountry,"show_scene",showScenes, String.class,null,null);
                    } else {
                        if (countryList.contains(countryCode)) {
                            JsonUtils.parseList(sceneCountry,"show_scene",showScenes, String.class,null,null);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //评估channel仓库
        channels = new ArrayList<>();
        // Same scan for channels. This list gates every per-channel getter below.
        if(json.has("channel_country")) {
            try {
                JSONArray channelArray = json.getJSONArray("channel_country");

                for (int i3 = 0; i3 < channelArray.length(); i3++) {
                    JSONObject channelCountry = channelArray.getJSONObject(i3);
                    List<String> countryList = new ArrayList<>();
                    JsonUtils.parseList(channelCountry,"country",countryList,String.class,null,null);

                    if(countryList.contains("default"))
                    {
                        JsonUtils.parseList(channelCountry,"channel",channels,String.class,null,null);
                    }
                    else
                    {
                        if(countryList.contains(countryCode))
                        {
                            JsonUtils.parseList(channelCountry,"channel",channels,String.class,null,null);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        //补齐channel priority
        for (String s : channels) {
            // Only the names facebook and admob get a priority. Any other name stays in channels
            // without one, so getPriorities returns null for it.
            if(TextUtils.isEmpty(s)) continue;

            if("facebook".equals(s))
            {
                List<Integer> pList = new ArrayList<>();
                pList.add(1000);

                channelPriorities.put("facebook",pList);
            }
            else if("admob".equals(s))
            {
                List<Integer> pList = new ArrayList<>();
                pList.add(2);

                channelPriorities.put("admob",pList);
            }
        }

        //facebook id
        this.facebookId = JsonUtils.getValue(json,"facebook_id","");
        // facebookId falls back to an empty string, which hasAnyAdId and isChannelReady treat as
        // no id. The retry count and delay pass their current values, 1 and 0 at first, as
        // defaults.
        this.facebookRetryCount = JsonUtils.getValue(json,"facebook_retry_count",this.facebookRetryCount);
        this.facebookRetryDelay = JsonUtils.getValue(json,"facebook_retry_delay_time",this.facebookRetryDelay);
        // An empty string or a name outside the three listed here leaves the previous size in
        // place, which is null on the first parse.
        if(json.has("facebook_banner_size"))
        {
            String sizeSource = JsonUtils.getValue(json,"facebook_banner_size","");

            if(!TextUtils.isEmpty(sizeSource))
            {
                if("BANNER_50".equals(sizeSource)) this.facebookBannerSize = AdSize.BANNER_HEIGHT_50;
                else if("BANNER_90".equals(sizeSource)) this.facebookBannerSize = AdSize.BANNER_HEIGHT_90;
                else if("RECTANGLE_HEIGHT_250".equals(sizeSource)) this.facebookBannerSize = AdSize.RECTANGLE_HEIGHT_250;
            }
        }


        //admob id
        this.admobId = JsonUtils.getValue(json,"admob_id","");
        this.admobRetryCount = JsonUtils.getValue(json,"admob_retry_count",this.admobRetryCount);
        this.admobRetryDelay = JsonUtils.getValue(json,"admob_retry_delay_time",this.admobRetryDelay);
        // Six names are matched here. Anything else leaves admobBannerSize as it was.
        if(json.has("admob_banner_size"))
        {
            String sizeSource = JsonUtils.getValue(json,"admob_banner_size","");

            if(!TextUtils.isEmpty(sizeSource))
            {
                if("BANNER".equals(sizeSource)) this.admobBannerSize = com.google.android.gms.ads.AdSize.BANNER;
                else if("LARGE_BANNER".equals(sizeSource)) this.admobBannerSize = com.google.android.gms.ads.AdSize.LARGE_BANNER;
                else if("MEDIUM_RECTANGLE".equals(sizeSource)) this.admobBannerSize = com.google.android.gms.ads.AdSize.MEDIUM_RECTANGLE;
                else if("FULL_BANNER".equals(sizeSource)) this.admobBannerSize = com.google.android.gms.ads.AdSize.LARGE_BANNER;
                else if("LEADERBOARD".equals(sizeSource)) this.admobBannerSize = com.google.android.gms.ads.AdSize.LEADERBOARD;
                else if("SMART_BANNER".equals(sizeSource)) this.admobBannerSize = com.google.android.gms.ads.AdSize.SMART_BANNER;
            }
        }
    }

    /**
     * Runs the SDK initialization at most once for all instances. An empty appId returns before
     * the flag is set, so a later call with a real id still runs.
     */
    public void initAds(String appId) {
        //初始化
        if(initialized) return;
        if(TextUtils.isEmpty(appId)) return;
        
        initialized = true;

        // Debug builds use a fixed hard-coded app id instead of appId. Both branches take the
        // Context from AdRegistrySecondary, which must be set first.
        if(AppUtils.isDebugBuild(AdRegistrySecondary.getContext()))
        {
            AdMobInitializer.init(AdRegistrySecondary.getContext(),"ca-app-pub-3940256099942544~3347511713");
        }
        else
        {
            AdMobInitializer.init(AdRegistrySecondary.getContext(),appId);
        }
    }




    @Override
    public String getPlacementId() {
        return placementId;
    }

    @Override
    public String getType() {
        return adType;
    }

    @Override
    public int getCacheCount() {
        return cacheCount;
    }

    @Override
    public boolean isInRequestScene(String scene) {
        // With no matched request_scene entry this list is empty, and every scene is rejected.
        if(requestScenes.isEmpty()) return false;
        if(TextUtils.isEmpty(scene)) return false;

        return requestScenes.contains(scene);
    }

    @Override
    public boolean isInShowScene(String scene) {
        if(showScenes.isEmpty()) return false;
        if(TextUtils.isEmpty(scene)) return false;

        return showScenes.contains(scene);
    }

    @Override
    public boolean hasAnyAdId() {
        // With no channels parsed this is false even when both ids are set. With channels, one
        // non-empty id is enough, whether or not its own channel is listed.
        if(channels.isEmpty()) return false;

        return !TextUtils.isEmpty(facebookId) || !TextUtils.isEmpty(admobId);
    }

    @Override
    public boolean isChannelReady(String channel) {
        if(TextUtils.isEmpty(channel)) return false;
        if(!channels.contains(channel)) return false;

        if("facebook".equals(channel))
        {
            return !TextUtils.isEmpty(facebookId);
        }
        else if("admob".equals(channel))
        {
            // admob also needs the static initialized flag, so it reads false until initAds has
            // run with a non-empty app id. facebook needs only its id.
            return initialized && !TextUtils.isEmpty(admobId);
        }
        else
        {
            return false;
        }
    }

    @Override
    public List<String> getChannels() {
        // Returns the field itself, so a caller who changes the list also changes every channel
        // check in this config.
        return channels;
    }

    @Override
    public String getChannelId(String channel) {
        if(TextUtils.isEmpty(channel)) return null;
        if(!channels.contains(channel)) return null;

        if("facebook".equals(channel))
        {
            // Debug builds put a fixed tag and a # separator in front of the facebook id.
            if(AppUtils.isDebugBuild(AdRegistrySecondary.getContext()))
            {
                return "IMG_16_9_APP_INSTALL#" + facebookId;
            }
            else
            {
                return facebookId;
            }
        }
        else if("admob".equals(channel))
        {
            if(AppUtils.isDebugBuild(AdRegistrySecondary.getContext()))
            {
                // In debug builds the admob id depends on the ad type. native, interstitial and
                // banner each have a fixed unit id, and any other type returns null even when
                // admobId is set.
                if(adType.equals("native")) {
                    return "ca-app-pub-3940256099942544/2177258514";
                }
                else if(adType.equals("interstitial")) {
                    return "ca-app-pub-3940256099942544/1033173712";
                }
                else if(adType.equals("banner")) {
                    return "ca-app-pub-3940256099942544/6300978111";
                }
                else {
                    return null;
                }
            }
            else
            {
                return admobId;
            }
        }
        else
        {
            return null;
        }
    }

    @Override
    public int getRetryCount(String channel) {
        // A missing or unlisted channel gets 0, not the default of 1, so callers see no retries
        // for it.
        if(TextUtils.isEmpty(channel)) return 0;
        if(!channels.contains(channel)) return 0;

        if("facebook".equals(channel))
        {
            return facebookRetryCount;
        }
        else if("admob".equals(channel))
        {
            return admobRetryCount;
        }
        else
        {
            return 0;
        }
    }

    @Override
    public long getRetryDelay(String channel) {
        if(TextUtils.isEmpty(channel)) return 0;
        if(!channels.contains(channel)) return 0;

        if("facebook".equals(channel))
        {
            return facebookRetryDelay;
        }
        else if("admob".equals(channel))
        {
            return admobRetryDelay;
        }
        else
        {
            return 0;
        }
    }

    @Override
    public int getShownCount(String channel) {
        if(TextUtils.isEmpty(channel)) return 0;
        // Counts are kept per channel only, so every scene shares them.
        if(!channels.contains(channel)) return 0;

        if("facebook".equals(channel))
        {
            return facebookShownCount;
        }
        else if("admob".equals(channel))
        {
            return admobShownCount;
        }
        else
        {
            return 0;
        }
    }

    @Override
    public void setShownCount(String channel, int count) {
        if(TextUtils.isEmpty(channel)) return;
        // Writes for an empty or unlisted channel are dropped, so a count can be stored only after
        // parse has listed the channel.
        if(!channels.contains(channel)) return;

        if("facebook".equals(channel))
        {
            this.facebookShownCount = count;
        }
        else if("admob".equals(channel))
        {
            this.admobShownCount = count;
        }
        else
        {
            return;
        }
    }

    @Override
    public List<Integer> getPriorities(String channel) {
        if(TextUtils.isEmpty(channel)) return null;
        if(!channels.contains(channel)) return null;
        // Returns null, not an empty list, both for an unlisted channel and for a listed channel
        // other than facebook and admob.
        if(!channelPriorities.containsKey(channel)) return null;

        return channelPriorities.get(channel);
    }

    @Override
    public Object getBannerSize(String channel) {
        if(TextUtils.isEmpty(channel)) return null;
        // Also returns null for a listed channel whose size was missing or unknown in the JSON.
        if(!channels.contains(channel)) return null;

        if("facebook".equals(channel))
        {
            return facebookBannerSize;
        }
        else if("admob".equals(channel))
        {
            return admobBannerSize;
        }
        else
        {
            return null;
        }
    }

    @Override
    public JSONObject toJson() {
        return null;
    }

    /**
     * Until this is called, equals falls back to identity and hashCode returns 0.
     */
    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

}

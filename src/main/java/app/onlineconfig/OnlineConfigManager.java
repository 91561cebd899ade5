/*
 * Keeps a remote key/value configuration up to date: a background schedule posts device and app
 * parameters to a config server, stores the decrypted reply in shared preferences and optional
 * downloaded files, and serves values from an in-memory map built from both. init must run before
 * start or startSync, since the scheduled task uses the context and request queue it stores. Each
 * SyncTask run blocks on the request, hands the reply to parseResponse, and on success reschedules
 * itself 30 minutes later; failures retry every 5 s until ten in a row, then wait 30 minutes.
 * Load-state codes reach the game at once or after onFirstFrame. Server-listed callback events are
 * posted back with up to three retries.
 */
package app.onlineconfig;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ThreadPriorityEnum;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.common.common.AppType;
import com.common.common.BaseActivityHelper;
import com.common.common.ConstantReader;
import com.common.common.HostConstants;
import com.common.common.UserAppHelper;
import com.common.common.net.NetChecker;
import com.common.common.net.RequestMonitor;
import com.common.common.utils.ChannelFlagHelper;
import com.common.common.utils.CryptoUtils;
import com.common.common.utils.DevicesUtils;
import com.common.common.utils.EncodeUtils;
import com.common.common.utils.LocaleUtils;
import com.common.common.utils.Logger;
import com.common.common.utils.SdkInfoUtils;
import com.common.common.utils.SharedPreferencesUtil;
import com.common.common.utils.UserStatsHelper;
import com.common.common.utils.VersionHelper;
import com.common.common.workmanager.ExecutorFactory;
import com.common.route.UserGameHelperRoute;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import analytics.EventFilterManager;
import analytics.EventReporter;
import analytics.NetworkEventTracker;
import analytics.UserPropertyHelper;
import privacy.PrivacyManager;
import trace.StartupTracker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Periodically fetches the remote online parameters and keeps them cached locally.
 */
class OnlineConfigManager {
    /**
     * Preference key, under prefGroup, holding the full config JSON; getConfigValue and
     * getConfigCopy read it to build configMap when no map exists yet in this process.
     */
    public static String jsonKey = "onlineJson2";
    public static String prefGroup = "onlineSp2";
    /**
     * Preference key for the last resultHashCode, which is sent back as cache_code so the server
     * can answer that nothing changed.
     */
    private static String requestHashKey = "REQUEST_HASH_KEY";
    /**
     * Monitor used only by getInstance to create the singleton once.
     */
    private static final Object lock = new Object();
    private static volatile OnlineConfigManager instance;
    /**
     * SystemClock.elapsedRealtime taken when serverTime was last set; null until read from
     * preferences, and 0 means no usable anchor.
     */
    public Long dynamicServerTime;
    /**
     * True only while SyncTask.run executes; set at its start and cleared in its finally block.
     */
    boolean fetching;
    /**
     * Keys of the last abValueMap in arrival order; reportPendingEvents walks it, and entries
     * leave it when their callback succeeds or runs out of retries.
     */
    private List<String> eventNames;
    /**
     * Request UUID of the latest config request, copied into every OSS tracking event so those
     * downloads can be tied to it.
     */
    private String relationId;
    /**
     * Request parameters built once in start and reused by every scheduled run; saveCacheCode
     * writes the new hash into it so later runs send it without a rebuild.
     */
    private Map<String, Object> params;
    private RequestQueue requestQueue;
    private Context context;
    /**
     * -1 means no code is waiting; otherwise the last load state produced before the first frame,
     * delivered by onFirstFrame.
     */
    private int pendingCode;
    private String cacheCode;
    private String baseUrl;
    /**
     * Last unixTimeStamp from the server; null until lazily read from preferences, 0 when unknown.
     */
    private Long serverTime;
    private String serverTimeZone;
    boolean gameReady;
    /**
     * Null until loadConfigMap first runs; readers build it on demand from the stored JSON, so
     * values are available before any sync in this process.
     */
    private ConcurrentHashMap<String, String> configMap;
    /**
     * Holds each callback event's payload and, under "<event>_RETRY_COUNT", its retry counter in
     * the same map.
     */
    private ConcurrentHashMap<String, String> callbackMap;
    /**
     * Set by parseResponse when the server reports an unchanged config; SyncTask then sends load
     * state 2 instead of 1.
     */
    private boolean cacheHit;
    /**
     * Volatile because it is set on the scheduler thread and read from callers on other threads.
     */
    private volatile boolean fetched;
    /**
     * Executor of the most recent schedule call; each reschedule replaces it with a new one.
     */
    ScheduledExecutorService scheduler;

    private OnlineConfigManager() {
        this.eventNames = new ArrayList<>(4);
        this.relationId = "";
        this.pendingCode = -1;
        this.gameReady = false;
        this.cacheHit = false;
        this.fetched = false;
        this.fetching = false;
        // Same default that buildUrl and SyncTask.onError fall back to.
        this.baseUrl = "https://remotecfg.example:8608";
    }

    /**
     * Returns "" for an unknown key, or when any exception occurs while loading or reading; the
     * lazy load means a stored config works even before the first sync of this run.
     */
    public static String getConfigValue(String k) {
        String v = "";
        try {
            if (getInstance().configMap == null) {
                String saveJson = SharedPreferencesUtil.getInstance().getStringWithTag(OnlineConfigManager.prefGroup, OnlineConfigManager.jsonKey, "");
                getInstance().loadConfigMap(saveJson);
            }

            if (getInstance().configMap.containsKey(k)) {
                v = getInstance().configMap.get(k);
            }
        } catch (Exception e) {
        }
        // Recorded for every lookup, including misses and failures.
        ConfigAccessTracker.getInstance().onKeyAccessed(k);
        return v;
    }

    public void markFetched() {
        this.fetched = true;
    }

    /**
     * Stores the context and queue the schedule needs, and loads the saved hash first so the very
     * first request can already carry cache_code.
     */
    public static OnlineConfigManager init(Context context, RequestQueue requestQueue) {
        instance = getInstance();
        instance.requestQueue = requestQueue;
        instance.context = context;
        instance.loadCachedHash();
        instance.requestQueue.setThreadPriority(ThreadPriorityEnum.SLIGHT_HIGH);
        return instance;
    }

    /**
     * All three report methods are gated by this constant, which defaults to false when not
     * configured.
     */
    public boolean isReportEnabled() {
        return ConstantReader.getAdsContantValueBool("isReportDBTOnlineConfigSyncResult", false);
    }

    /**
     * count is SyncTask.runCount at success time, i.e. the failures since the cycle began; two
     * failed runs then a success report count 2.
     */
    private void reportSuccess(int count) {
        if (isReportEnabled()) {
            Logger.LogD("COM-NewOnlineParams_gameCallback", "在线参数拉取成功，上报打点DBTOnlineConfig2");

            Map<String, Object> params = new HashMap<>();
            params.put("result", "success");
            params.put("count", count);
            EventReporter.reportEvent("DBTOnlineConfig2", params, 1);
        }

    }

    private void reportFailure() {
        if (isReportEnabled()) {
            Logger.LogD("COM-NewOnlineParams_gameCallback", "在线参数拉取失败，上报打点DBTOnlineConfig2");

            Map<String, Object> params = new HashMap<>();
            params.put("result", "failed");
            EventReporter.reportEvent("DBTOnlineConfig2", params, 1);
        }

    }

    /**
     * SyncTask calls this only when runCount is 0, so once at the start of each sync cycle and
     * after each successful one.
     */
    private void reportStart() {
        if (isReportEnabled()) {
            Map<String, Object> params = new HashMap<>();
            params.put("name", "start");
            EventReporter.reportEvent("DBTOnlineConfig2", params, 1);
        }

    }

    // Last server time plus the realtime elapsed since it was received; 0 when unknown.
    public long getCurrentServerTime() {
        long serverTime = this.getServerTime();
        if (serverTime == 0L) {
            return 0L;
        } else {
            long elapsedRealtime = SystemClock.elapsedRealtime();
            long dynamicServerTime = this.getDynamicServerTime();
            // The anchor must be set and not later than now; a larger anchor means the uptime
            // clock restarted. Example: serverTime 1000000, anchor 5000, now 65000 gives 1000000 +
            // 60000 = 1060000. Otherwise both values are wiped so later calls return 0 until the
            // next response.
            if (dynamicServerTime != 0L && dynamicServerTime <= elapsedRealtime) {
                serverTime += elapsedRealtime - dynamicServerTime;
                return serverTime;
            } else {
                this.clearServerTime();
                return 0L;
            }
        }
    }

    /**
     * Zeroes both values in memory and in preferences, so later calls report 0 instead of
     * rebuilding from a stale anchor.
     */
    private void clearServerTime() {
        this.serverTime = this.dynamicServerTime = 0L;
        SharedPreferencesUtil.getInstance().setLong(UserAppHelper.curApp(), "DBT_ServerTimeKey", this.serverTime);
        SharedPreferencesUtil.getInstance().setLong(UserAppHelper.curApp(), "DBT_DynamicServerTimeKey", this.dynamicServerTime);
    }

    /**
     * Loaded from preferences once per process; afterwards the field is the source.
     */
    private long getServerTime() {
        if (this.serverTime == null) {
            this.serverTime = SharedPreferencesUtil.getInstance().getLong(UserAppHelper.curApp(), "DBT_ServerTimeKey", 0L);
        }

        return this.serverTime;
    }

    /**
     * Saves the boot count with the anchor so getDynamicServerTime can discard an anchor taken
     * before a reboot.
     */
    private void setServerTime(long time) {
        this.serverTime = time;
        this.dynamicServerTime = SystemClock.elapsedRealtime();
        SharedPreferencesUtil.getInstance().setLong(UserAppHelper.curApp(), "DBT_ServerTimeKey", this.serverTime);
        SharedPreferencesUtil.getInstance().setLong(UserAppHelper.curApp(), "DBT_DynamicServerTimeKey", this.dynamicServerTime);
        SharedPreferencesUtil.getInstance().setLong(UserAppHelper.curApp(), "DBT_BootCountKey", this.getBootCount());
    }

    /**
     * The preference read and boot-count check happen only on the first call per process; later
     * calls return the cached field.
     */
    private long getDynamicServerTime() {
        if (this.dynamicServerTime == null) {
            this.dynamicServerTime = SharedPreferencesUtil.getInstance().getLong(UserAppHelper.curApp(), "DBT_DynamicServerTimeKey", 0L);
            // The stored anchor is an uptime, so it means nothing once the device has rebooted.
            if (SharedPreferencesUtil.getInstance().getLong(UserAppHelper.curApp(), "DBT_BootCountKey", 0L) != this.getBootCount()) {
                this.dynamicServerTime = 0L;
            }
        }

        return this.dynamicServerTime;
    }

    /**
     * Returns 0 when the setting is not available.
     */
    private long getBootCount() {
        return Settings.Global.getInt(UserAppHelper.curApp().getContentResolver(), Settings.Global.BOOT_COUNT, 0);
    }

    /**
     * An empty stored value is cached as "" and reported as null, meaning no zone has been
     * received.
     */
    public String getServerTimeZone() {
        if (this.serverTimeZone == null) {
            this.serverTimeZone = SharedPreferencesUtil.getInstance().getString(UserAppHelper.curApp(), "DBT_ServerTimeZoneKey", "");
        }

        return TextUtils.isEmpty(this.serverTimeZone) ? null : this.serverTimeZone;
    }

    /**
     * A null zone is ignored, keeping the previous value.
     */
    void setServerTimeZone(String timeZone) {
        if (timeZone != null) {
            this.serverTimeZone = timeZone;
            SharedPreferencesUtil.getInstance().setString(UserAppHelper.curApp(), "DBT_ServerTimeZoneKey", timeZone);
        }

    }

    /**
     * Leaves cacheCode null when nothing is stored, which makes buildParams omit cache_code.
     */
    void loadCachedHash() {
        Logger.LogD("COM-NewOnlineParams", "getCachedRequestHash begin...");
        String hash = SharedPreferencesUtil.getInstance().getStringWithTag(prefGroup, requestHashKey, "");
        if (!TextUtils.isEmpty(hash)) {
            Logger.LogD("COM-NewOnlineParams", "getCachedRequestHash " + hash);
            this.cacheCode = hash;
        }

    }

    /**
     * Empty hashes are ignored. Writing into params matters because the scheduled task keeps
     * reusing that same map, so the next request carries the new hash.
     */
    void saveCacheCode(String hashCode) {
        if (!TextUtils.isEmpty(hashCode)) {
            this.cacheCode = hashCode;
            this.params.put("cache_code", hashCode);
            SharedPreferencesUtil.getInstance().setStringWithTag(prefGroup, requestHashKey, hashCode);
        }

    }

    public String getCacheCode() {
        return this.cacheCode;
    }

    /**
     * True for a launch count of 0 or 1.
     */
    public boolean isNewUser() {
        int num = UserStatsHelper.getInstance().getLaunchCount(UserAppHelper.curApp());
        return num < 2;
    }

    // Delivers the load state now if the game is ready, otherwise keeps it for the first frame.
    private synchronized void notifyLoadState(int code) {
        if (this.gameReady) {
            Logger.LogD("COM-NewOnlineParams_gameCallback", "游戏已初始化，直接上报事件，code = " + code);

            UserGameHelperRoute.getInstance().onlineParamLoadStateCallBack(code);
        } else {
            Logger.LogD("COM-NewOnlineParams_gameCallback", "游戏还未初始化，添加事件，code = " + code);

            // Only the latest code is kept; an earlier pending code is overwritten.
            this.pendingCode = code;
        }

    }

    /**
     * Both this and notifyLoadState are synchronized, so a code cannot slip between the gameReady
     * check and the flag being set; after this, codes go straight to the game.
     */
    public synchronized void onFirstFrame() {
        this.gameReady = true;
        if (this.pendingCode != -1) {
            Logger.LogD("COM-NewOnlineParams_gameCallback", "首帧到达，回调结果：" + this.pendingCode);

            UserGameHelperRoute.getInstance().onlineParamLoadStateCallBack(this.pendingCode);
        }

    }

    void startFetching() {
        this.fetching = true;
    }

    void stopFetching() {
        this.fetching = false;
    }

    public boolean isFetched() {
        return this.fetched;
    }

    /**
     * Restores the default when baseUrl is empty; api is appended verbatim, so it may already
     * contain the query string.
     */
    private String buildUrl(String api) {
        if (TextUtils.isEmpty(this.baseUrl)) {
            this.baseUrl = "https://remotecfg.example:8608";
        }

        UserAppHelper.LogD("COM-NewOnlineParams", "getFullUrl  curBaseUrl:" + this.baseUrl);
        return this.baseUrl + api;
    }

    /**
     * Builds the request body once per start. Empty overrides fall back: testKey to the app key,
     * testChannel to the app channel, sdkChannel to the version name. For the SDK app type,
     * _dbt_id comes from SdkInfoUtils instead of testKey.
     */
    private Map<String, Object> buildParams(Context context, String testKey, String testChannel, String sdkChannel) {
        try {
            String appKey = UserAppHelper.getUmengAppKey();
            String versionName = UserAppHelper.getVersionName(context);
            String channel = UserAppHelper.getAppChannelStatic();
            if (TextUtils.isEmpty(testKey)) {
                testKey = appKey;
            }

            if (TextUtils.isEmpty(testChannel)) {
                testChannel = channel;
            }

            if (TextUtils.isEmpty(sdkChannel)) {
                sdkChannel = versionName;
            }

            String dbtId = testKey;
            if (AppType.SDK.equals(UserAppHelper.getAppType())) {
                dbtId = SdkInfoUtils.getDbtId(UserAppHelper.curApp());
            }

            // The install time is always formatted as "yyyy-MM-dd HH:mm:ss" in the fixed
            // Asia/Shanghai zone, whatever the device zone.
            TimeZone oldZone = TimeZone.getTimeZone("Asia/Shanghai");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            long firstInstallTime = UserAppHelper.getFirstInstallTime();
            sdf.setTimeZone(oldZone);
            String date = sdf.format(new Date(firstInstallTime));
            int debug = BaseActivityHelper.getAppDebugStatic();
            Map<String, Object> param = new HashMap<>();
            param.put("_pkg", UserAppHelper.getAppPkgName(context));
            param.put("_manufacturer", Build.MANUFACTURER == null ? "UNKNOWN" : Build.MANUFACTURER);
            param.put("_brand", Build.BRAND == null ? "UNKNOWN" : Build.BRAND);
            param.put("zone", UserAppHelper.getOsTimeZone(context));
            param.put("_ad_id", BaseActivityHelper.getAdzConfigAppId());
            param.put("_dev_model", Build.MODEL == null ? "UNKNOWN" : Build.MODEL);
            param.put("_inst_time", date);
            param.put("_inst_ver", BaseActivityHelper.getInstallVersion(context));
            param.put("_ori_chnl", UserAppHelper.getUmengChannel());
            param.put("_os_version", Build.VERSION.SDK_INT);
            param.put("_chnl_flag", ChannelFlagHelper.getInstance().getChannelFlag());
            param.put("_chnl2_flag", ChannelFlagHelper.getInstance().getChannel2Flag());
            param.put("_chnl_country", ChannelFlagHelper.getInstance().getChannelCountry());
            param.put("_chnl_azb", ChannelFlagHelper.getInstance().getChannelAzb());
            param.put("_chnl_ab", ChannelFlagHelper.getInstance().getChannelAb());
            param.put("_dbt_id", dbtId);
            // The device id is sent only after privacy consent; otherwise the field is an empty
            // string.
            param.put("_dev_id", PrivacyManager.isAgreed() ? UserAppHelper.getDeviceId(false) : "");
            param.put("_chnl", testChannel);
            param.put("lang", LocaleUtils.getInstance().getLanguage(context));
            param.put("_app_version", sdkChannel);
            param.put("is_new", this.isNewUser());
            param.put("_region", DevicesUtils.getRegion(context));
            param.put("client_callback", true);
            // Present only once a hash was loaded by loadCachedHash or saved by saveCacheCode.
            if (this.getCacheCode() != null) {
                param.put("cache_code", this.getCacheCode());
            }

            // Any nonzero debug status marks the request as a test.
            if (debug != 0) {
                param.put("is_test", true);
            }

            if (AppType.SDK.equals(UserAppHelper.getAppType())) {
                param.put("proxy", "1");
            }

            if (!TextUtils.isEmpty(SdkInfoUtils.getCompanyName())) {
                param.put("_company_name", SdkInfoUtils.getCompanyName());
            }

            param.put("api_ver", 1.2);

            // User properties are merged last, so a property with the same name as a field above
            // overwrites it; a null result leaves the map unchanged.
            try {
                Map userAttrs = UserPropertyHelper.getUserProperties();
                if (userAttrs == null) {
                    Logger.LogE("COM-NewOnlineParams", "注意，用户设置的用户属性获取不到");
                } else {
                    Logger.LogI("COM-NewOnlineParams", "用户设置的用户属性为 = " + userAttrs.toString());
                    Iterator iterator = userAttrs.keySet().iterator();

                    while (iterator.hasNext()) {
                        String key = (String) iterator.next();
                        param.put(key, userAttrs.get(key));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return param;
        } catch (Exception e) {
            throw new RuntimeException("没有UMENG_APPKEY");
        }
    }

    /**
     * Serializes params to JSON, encodes and signs it into the query string, posts it, and blocks
     * the scheduler thread on the future; a timeout or Volley error surfaces as an exception that
     * SyncTask.run handles. The reply is decrypted before being returned.
     */
    private String requestConfig(Context context, RequestQueue requestQueue, Map<String, Object> params) throws Exception {
        RequestFuture<String> future = RequestFuture.newFuture();
        String paramsJson = (new Gson()).toJson(params);
        UserAppHelper.LogD("COM-NewOnlineParams", "请求参数为 == " + paramsJson);
        String enData = EncodeUtils.encode(paramsJson);
        String sign = EncodeUtils.sign(paramsJson);
        String scVer = "1.1";
        String apiUrl = String.format(Locale.ENGLISH, "?ENCODE_DATA=%s&sign=%s&scVer=%s", enData, sign, scVer);
        String url = this.buildUrl("/DbtRemoteConfig/getParameter/obtain" + apiUrl);
        StringRequest request = new StringRequest(Request.Method.POST, url, future, future) {
            public String getBizName() {
                return HostConstants.REMOTECFG.getBizName();
            }

            protected boolean useFrameworkEncryption() {
                return true;
            }
        };
        // Captured so the OSS download events of this sync can carry it as relation_id.
        this.relationId = request.getRequestUUID();
        request.setTag("OnlineConfigNewThread");
        // Not cached, so every run reaches the server.
        request.setShouldCache(false);
        // 5000 ms timeout with zero retries; the future below waits 10000 ms, longer than that
        // timeout.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(5000, 0, 0.0F);
        request.setRetryPolicy(retryPolicy);
        requestQueue.add(request);
        String response = future.get(10000L, TimeUnit.MILLISECONDS);
        String jsonDecData = CryptoUtils.decrypt(response, "<CONFIG_AES_KEY>", "0000000000000000");
        UserAppHelper.LogD("COM-NewOnlineParams", "json解密成功：" + jsonDecData);
        return jsonDecData;
    }

    private void saveConfig(String key, String value) {
        SharedPreferencesUtil.getInstance().setStringWithTag(prefGroup, key, value);
    }

    /**
     * Returns "0000" when a config is in place and "-1" otherwise, including on any parse
     * exception. Server time, zone and abValueMap are stored before the code is checked, so they
     * are kept even when the code is not "0000"; a missing "code" ends in the catch and gives
     * "-1".
     */
    private String parseResponse(Context context, String response) {
        try {
            JsonParser parser = new JsonParser();
            JsonObject mainObject = parser.parse(response).getAsJsonObject();
            JsonElement codeEl = mainObject.get("code");
            JsonElement unixTimeStampEl = mainObject.get("unixTimeStamp");
            if (unixTimeStampEl != null) {
                this.setServerTime(unixTimeStampEl.getAsLong());
            }

            JsonElement zoneTimeEl = mainObject.get("zoneTime");
            if (zoneTimeEl != null) {
                this.setServerTimeZone(zoneTimeEl.getAsString());
            }

            JsonElement abValueMapElement = mainObject.get("abValueMap");
            if (abValueMapElement != null) {
                Logger.LogD("COM-NewOnlineParams", "解析到abValueMap");
                JsonObject abValueMap = abValueMapElement.getAsJsonObject();
                if (abValueMap != null) {
                    // Each response with abValueMap replaces the map and the event list wholesale,
                    // so retry counters of earlier events are dropped with them.
                    this.callbackMap = new ConcurrentHashMap<>();
                    this.eventNames.clear();
                    Set<String> keys = abValueMap.keySet();
                    Iterator<String> iterator = keys.iterator();

                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        this.eventNames.add(key);
                        this.callbackMap.put(key, abValueMap.get(key).getAsString());
                    }

                    Logger.LogD("COM-NewOnlineParams", this.callbackMap.toString());
                }
            }

            // A non-primitive code, or any code other than "0000", falls through to "-1".
            if (codeEl.isJsonPrimitive()) {
                JsonPrimitive jPrim = codeEl.getAsJsonPrimitive();
                if ("0000".equals(jPrim.getAsString())) {
                    // A missing paramValueMap makes obj null, and the has call below throws into
                    // the catch, giving "-1".
                    JsonObject obj = (JsonObject) mainObject.get("paramValueMap");
                    this.cacheHit = false;
                    if (obj.has("resultCache")) {
                        String resultCache = obj.get("resultCache").getAsString();
                        if ("same".equals(resultCache)) {
                            // Server reports an unchanged config: reuse the stored one.
                            this.cacheHit = true;
                            String saveJson = SharedPreferencesUtil.getInstance().getStringWithTag(prefGroup, jsonKey, "");

                            try {
                                // If the stored JSON cannot be re-read as an object, the stamp and
                                // reload are skipped and the run still counts as a success.
                                obj = (JsonObject) (new JsonParser()).parse(saveJson);
                                String verCode = VersionHelper.getInstance().getVersionCode(context);
                                obj.addProperty("_cur_req_ver", verCode);
                                saveJson = obj.toString();
                                this.saveConfig(jsonKey, saveJson);
                                this.loadConfigMap(saveJson);
                                Logger.LogD("COM-NewOnlineParams", "请求缓存生效中，缓存参数配置 = " + saveJson);
                            } catch (Exception e) {
                                Logger.LogD("COM-NewOnlineParams", "请求缓存生效中，本地配置合并版本号失败");
                            }

                            Logger.LogD("COM-NewOnlineParams", "请求缓存生效中，忽略下发的参数配置");
                            return "0000";
                        }
                    }

                    // Stamps the app version code that made this request into the stored config as
                    // _cur_req_ver.
                    String verCode = VersionHelper.getInstance().getVersionCode(context);
                    obj.addProperty("_cur_req_ver", verCode);
                    // The new config and hash are stored only after all OSS files arrive; if they
                    // fail, nothing is saved, cacheCode stays as it was, and "-1" makes SyncTask
                    // retry.
                    if (this.downloadOssFiles(context, mainObject)) {
                        String saveJson = obj.toString();
                        // Without resultHashCode the old hash stays, and the next request sends it
                        // again.
                        if (mainObject.has("resultHashCode")) {
                            String hash = mainObject.get("resultHashCode").getAsString();
                            this.saveCacheCode(hash);
                            Logger.LogD("COM-NewOnlineParams", "保存下发的参数配置，hash = " + hash);
                        }

                        this.saveConfig(jsonKey, saveJson);
                        this.loadConfigMap(saveJson);
                        Logger.LogD("COM-NewOnlineParams", "请求缓存不生效，保存下发的参数配置");
                        return "0000";
                    }

                    Logger.LogD("COM-NewOnlineParams", "请求OSS过程出现异常，本次请求不生效。");
                    return "-1";
                }
            }
        } catch (Exception e) {
            UserAppHelper.LogD("COM-NewOnlineParams", "同步程序异常，返回数据解析异常:" + e);
        }

        return "-1";
    }

    /**
     * Returns true when the reply lists no OSS files (after removing any old mapping file so
     * loadConfigMap stops overriding values) or when every listed file was saved; returns false on
     * any failure. ossUrlParam names keys of paramValueMap whose values are CDN paths; names
     * absent from paramValueMap are skipped.
     */
    boolean downloadOssFiles(Context context, JsonObject mainObject) {
        if (mainObject.has("ossUrlParam")) {
            try {
                JsonArray ossUrlParam = mainObject.getAsJsonArray("ossUrlParam");
                JsonObject ossUrlEncryption = mainObject.getAsJsonObject("ossUrlEncryption");
                String remoteOssSecretKey = null;
                JsonElement remoteOssSecretKeyJsonElement = mainObject.get("remoteOssSecretKey");
                if (remoteOssSecretKeyJsonElement != null) {
                    remoteOssSecretKey = remoteOssSecretKeyJsonElement.getAsString();
                }

                boolean downSuccess = false;
                Map<String, String> ossUrlParamMap = new HashMap<>();
                JsonObject paramValueMap = mainObject.getAsJsonObject("paramValueMap");
                Iterator<JsonElement> iterator = ossUrlParam.iterator();

                while (iterator.hasNext()) {
                    JsonElement key = iterator.next();
                    String s = key.getAsString();
                    if (paramValueMap.has(s)) {
                        ossUrlParamMap.put(s, paramValueMap.get(s).getAsString());
                    }
                }

                Logger.LogD("COM-NewOnlineParams", "【OSS】ossUrlParamMap = " + ossUrlParamMap.toString());

                String url = "";
                JsonObject ossPath = new JsonObject();
                // retryNum + 1 gives attempt numbers 1 to 5 in the tracking events.
                int[] retryArr = new int[]{0, 1, 2, 3, 4};
                boolean encrypted = false;
                int count = retryArr.length;

                // Up to five attempts; stops after the first attempt that downloads every file.
                for (int index = 0; index < count && !downSuccess; ++index) {
                    int retryNum = retryArr[index];
                    String requestUUID = UUID.randomUUID().toString();
                    long startTime = System.currentTimeMillis();

                    try {
                        Iterator<String> keyIterator = ossUrlParamMap.keySet().iterator();

                        // Reaching the end of the keys means the whole set downloaded; the success
                        // event reports the last file's url, or "" when there were no files.
                        while (true) {
                            if (!keyIterator.hasNext()) {
                                long duration = System.currentTimeMillis() - startTime;
                                downSuccess = true;
                                trackOssEvent(downSuccess, url, requestUUID, retryNum + 1, (int) duration);
                                break;
                            }

                            String pathKey = keyIterator.next();
                            // A file is decrypted only when ossUrlEncryption maps its key to true;
                            // a missing object or key means plain text.
                            JsonElement encryptionEl = ossUrlEncryption == null ? null : ossUrlEncryption.get(pathKey);
                            encrypted = encryptionEl != null && encryptionEl.getAsBoolean();
                            // The local file name is the signature of the full URL, so each
                            // distinct URL gets its own file and the same URL reuses its name.
                            url = "https://cdn.remotecfg.example" + ossUrlParamMap.get(pathKey);
                            String generatedName = EncodeUtils.sign(url);
                            if (!this.downloadFile(context, url, generatedName, encrypted, remoteOssSecretKey)) {
                                Logger.LogD("COM-NewOnlineParams", "【OSS】OSS文件下载失败" + url);
                                // Aborts only this attempt; the catch below records the failure
                                // and the loop starts the whole set again, rewriting files already
                                // saved.
                                throw new RuntimeException("文件下载失败");
                            }

                            ossPath.add(pathKey, new JsonPrimitive(generatedName));
                        }
                    } catch (Exception e) {
                        Logger.LogD("COM-NewOnlineParams", "【OSS】下载文件内容出现异常" + url);
                        long duration = System.currentTimeMillis() - startTime;
                        this.trackOssEvent(false, url, requestUUID, retryNum + 1, (int) duration);
                    }
                }

                // After five failed attempts this throw reaches the outer catch, which returns
                // false.
                if (!downSuccess) {
                    Logger.LogD("COM-NewOnlineParams", "【OSS】OSS文件整体下载失败");
                    throw new RuntimeException("文件下载失败");
                }

                // The mapping file records config key to local file name; loadConfigMap reads it
                // to override inline values.
                this.writeFile(context, "RCFOSSConfigMapper", ossPath.toString());
                Logger.LogD("COM-NewOnlineParams", "【OSS】OSS文件 全部下载成功！");
            } catch (Exception e) {
                Logger.LogD("COM-NewOnlineParams", "【OSS】解析OSS配置出现异常");
                return false;
            }
        } else {
            // With no OSS files in this config, an old mapping would keep overriding values, so it
            // is deleted; a failed delete is only logged.
            if (this.fileExists(context, "RCFOSSConfigMapper")) {
                Logger.LogD("COM-NewOnlineParams", "【OSS】ossLocalFileName existed, delete it");
                if (this.deleteLocalFile(context, "RCFOSSConfigMapper")) {
                    Logger.LogD("COM-NewOnlineParams", "【OSS】ossLocalFileName delete success.");
                } else {
                    Logger.LogD("COM-NewOnlineParams", "【OSS】ossLocalFileName delete fail.");
                }
            }

            Logger.LogD("COM-NewOnlineParams", "【OSS】没有找到ossUrlParam字段");
        }

        return true;
    }

    /**
     * Fails without a request when the file is marked encrypted but no key came with the reply. A
     * timeout or HTTP error is thrown to the attempt loop in downloadOssFiles; otherwise the
     * content is written under ossLocalFileName.
     */
    boolean downloadFile(Context context, String url, String ossLocalFileName, boolean ossUrlEncryption, String remoteOssSecretKey) throws Exception {
        if (ossUrlEncryption && TextUtils.isEmpty(remoteOssSecretKey)) {
            Logger.LogD("COM-NewOnlineParams", "【OSS】文件加密 但密钥为空，失败");
            return false;
        } else {
            String jsonDecData;
            RequestFuture<String> future = RequestFuture.newFuture();
            StringRequest request = new StringRequest(Request.Method.GET, url, future, future) {
                public String getBizName() {
                    return HostConstants.CDN.getBizName();
                }

                protected boolean useFrameworkEncryption() {
                    return false;
                }
            };
            request.setTag("OnlineConfigNewThread");
            DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(5000, 0, 0.0F);
            request.setRetryPolicy(retryPolicy);
            this.requestQueue.add(request);
            String response = future.get(10000L, TimeUnit.MILLISECONDS);
            Logger.LogD("COM-NewOnlineParams", "【OSS】下载文件内容 = " + url);

            // An empty response is not decrypted and is written as an empty file, which still
            // counts as a success.
            if (!TextUtils.isEmpty(response) && ossUrlEncryption) {
                jsonDecData = CryptoUtils.decrypt(response, remoteOssSecretKey, "0000000000000000");
            } else {
                jsonDecData = response;
            }

            // False is returned only when decryption yields null.
            if (jsonDecData != null) {
                this.writeFile(context, ossLocalFileName, jsonDecData);
                return true;
            } else {
                Logger.LogD("COM-NewOnlineParams", "【OSS】下载文件内容出现异常");

                return false;
            }
        }
    }

    /**
     * Double-checked locking; instance is volatile, so a thread that sees it non-null also sees it
     * fully constructed.
     */
    public static OnlineConfigManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new OnlineConfigManager();
                }
            }
        }

        return instance;
    }

    /**
     * An empty or "{}" JSON leaves existing entries untouched; otherwise the map is cleared and
     * refilled, and a parse failure leaves it empty. Either way, OSS file values are then applied
     * on top.
     */
    private void loadConfigMap(String saveJson) {
        if (instance.configMap == null) {
            instance.configMap = new ConcurrentHashMap<>();
        }

        if (!TextUtils.isEmpty(saveJson) && !"{}".equals(saveJson)) {
            try {
                JsonParser parser = new JsonParser();
                JsonObject mainObject = (JsonObject) parser.parse(saveJson);
                getInstance().configMap.clear();
                Iterator<String> iterator = mainObject.keySet().iterator();

                while (iterator.hasNext()) {
                    String s = iterator.next();
                    String v = "";
                    JsonElement jsonElement = mainObject.get(s);
                    // Primitives are stored as their text and other elements as JSON, e.g.
                    // {"a":1,"b":{"c":2}} gives a="1" and b="{\"c\":2}".
                    if (jsonElement != null && jsonElement.isJsonPrimitive()) {
                        v = jsonElement.getAsString();
                    } else if (jsonElement != null) {
                        v = jsonElement.toString();
                    }

                    if (v != null && s != null) {
                        getInstance().configMap.put(s, v);
                    }
                }

                // Passes the inline nds_event_filter element, which is null when the key is
                // absent.
                EventFilterManager.getInstance().setFilter(mainObject.get("nds_event_filter"));
            } catch (Exception e) {
                getInstance().configMap.clear();
            }
        }

        // Values delivered as OSS files override the inline ones.
        if (this.fileExists(UserAppHelper.curApp(), "RCFOSSConfigMapper")) {
            String fileContent = this.readFile(UserAppHelper.curApp(), "RCFOSSConfigMapper");

            try {
                if (!TextUtils.isEmpty(fileContent)) {
                    Logger.LogD("COM-NewOnlineParams", "OSS配置文件内容 = " + fileContent);
                }

                // Each entry maps a config key to a local file name, and the file's full text
                // becomes that key's value; a failure part-way keeps the entries already applied.
                JsonObject mainObject = (JsonObject) (new JsonParser()).parse(fileContent);
                Iterator<String> iterator = mainObject.keySet().iterator();

                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String fileName = mainObject.get(key).getAsString();
                    String value = this.readFile(UserAppHelper.curApp(), fileName);
                    Logger.LogD("COM-NewOnlineParams", "OSS配置文件内容 key:" + key + " value:" + value);
                    getInstance().configMap.put(key, value);
                    // The file-based filter is passed as a string primitive, unlike the raw
                    // element passed for the inline value.
                    if ("nds_event_filter".equals(key)) {
                        EventFilterManager.getInstance().setFilter(new JsonPrimitive(value));
                    }
                }
            } catch (Exception e) {
                Logger.LogD("COM-NewOnlineParams", "解析OSS配置文件出现异常");
            }
        }

    }

    /**
     * Parameters are built once here; the first run starts at once and later runs follow 5 s after
     * each previous run ends, until a restart changes the delay.
     */
    public OnlineConfigManager start(String testKey, String testChannel, String sdkChannel) {
        this.params = this.buildParams(this.context, testKey, testChannel, sdkChannel);
        this.schedule(this.context, this.requestQueue, this.params, 0L, 5000L);
        return getInstance();
    }

    /**
     * The launcher task is registered only when a network is present; SyncTask marks it complete
     * after a successful sync.
     */
    public OnlineConfigManager startSync() {
        if (NetChecker.hasNetwork(this.context)) {
            UserAppHelper.getInstance().registerLauncherTask("updateOnlineConfig2", false);
        }

        StartupTracker.begin(StartupTracker.ONLINE_CONFIG_TASK);
        RequestMonitor.getInstance().reset();
        return this.start("", "", "");
    }

    /**
     * Creates a new executor on each call; fixed-delay scheduling means runs never overlap, since
     * the next starts 5 s after the previous one finishes.
     */
    private void schedule(Context context, RequestQueue requestQueue, Map<String, Object> params, long delay, long period) {
        ScheduledExecutorService scheduler = ExecutorFactory.newScheduledExecutor("cmwm-OnlineConfigNewThreadPool");
        SyncTask task = new SyncTask(scheduler, context, requestQueue, params);
        scheduler.scheduleWithFixedDelay(task, delay, period, TimeUnit.MILLISECONDS);
        this.scheduler = scheduler;
    }

    private void shutdownService(ScheduledExecutorService scheduledService) {
        if (scheduledService != null) {
            scheduledService.shutdown();
        }

    }

    /**
     * Called from inside a running SyncTask: shutdown lets the current run finish but stops its
     * periodic repeats, and a fresh executor with a fresh task takes over after delay.
     */
    private void restartSchedule(ScheduledExecutorService scheduledService, Context context, RequestQueue requestQueue, Map<String, Object> params, long delay, long period) {
        this.shutdownService(scheduledService);
        this.schedule(context, requestQueue, params, delay, period);
    }

    /**
     * Dropped entirely when network tracking for "remotecfg" is disabled; count is the attempt
     * number from downloadOssFiles.
     */
    void trackOssEvent(boolean success, String host, String uuid, int count, int duration) {
        if (!NetworkEventTracker.getInstance().isEnabled("remotecfg")) {
            Logger.LogD("COM-NewOnlineParams", "OSS EVENT BLOCKED");
            return;
        }

        HashMap<String, Object> event = new HashMap<>();
        event.put("host", host);
        event.put("bizid", "remotecfg_oss");
        event.put("uuid", uuid);
        event.put("count", count);
        event.put("relation_id", this.relationId);
        event.put("request_status", success ? "success" : "fail");
        event.put("_duration_ms", duration);
        NetworkEventTracker.getInstance().track(event);
    }

    boolean fileExists(Context context, String fileName) {
        return new File(context.getFilesDir(), fileName).exists();
    }

    /**
     * Overwrites any existing file of that name in app-private storage using the platform default
     * charset; errors are printed and not rethrown, so callers go on as if the write worked.
     */
    void writeFile(Context context, String fileName, String content) {
        try {
            FileOutputStream stream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            stream.write(content.getBytes());
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    boolean deleteLocalFile(Context context, String fileName) {
        return context.deleteFile(fileName);
    }

    /**
     * Returns "" when the file is missing or unreadable, and otherwise its whole text, read in
     * 4096-char chunks.
     */
    public String readFile(Context context, String fileName) {
        StringBuilder builder = new StringBuilder();
        try (FileInputStream stream = context.openFileInput(fileName);
             InputStreamReader reader = new InputStreamReader(stream);
             BufferedReader bufferedReader = new BufferedReader(reader)) {
            char[] buffer = new char[4096];
            while (true) {
                int count = bufferedReader.read(buffer);
                if (count == -1) {
                    break;
                }
                builder.append(buffer, 0, count);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

    /**
     * Sends the stored payload for eventName back to the server; an event without a payload sends
     * nothing. A decrypted reply with code "0000" counts as success; a null decryption, bad JSON,
     * another code or a network error counts as failure and goes to scheduleRetry.
     */
    void reportCallback(final String eventName) {
        String eventData = this.callbackMap.get(eventName);
        if (eventData != null) {
            String callbackUrl = this.buildUrl("/DbtRemoteConfig/getParameter/callback");
            String enData = EncodeUtils.encode(eventData);
            String sign = null;

            try {
                sign = EncodeUtils.sign(eventData);
            } catch (Exception e) {
                e.printStackTrace();
            }

            String apiUrl = String.format(Locale.ENGLISH, "?ENCODE_DATA=%s&sign=%s", enData, sign);
            callbackUrl = callbackUrl + apiUrl;
            Logger.LogD("COM-NewOnlineParams", "【callback】上报事件名称 = " + eventName + " 上报数据 = " + eventData + " 上报地址 = " + callbackUrl);
            StringRequest request = new StringRequest(Request.Method.POST, callbackUrl, new Response.Listener<String>() {
                public void onResponse(String response) {
                    String jsonDecData = CryptoUtils.decrypt(response, "<CONFIG_AES_KEY>", "0000000000000000");
                    Logger.LogD("COM-NewOnlineParams", "【callback】json解密成功：" + jsonDecData);
                    if (jsonDecData != null) {
                        try {
                            JSONObject object = new JSONObject(jsonDecData);
                            if ("0000".equals(object.getString("code"))) {
                                OnlineConfigManager.this.handleCallbackResult(true, eventName);
                            } else {
                                OnlineConfigManager.this.handleCallbackResult(false, eventName);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            OnlineConfigManager.this.handleCallbackResult(false, eventName);
                        }
                    } else {
                        OnlineConfigManager.this.handleCallbackResult(false, eventName);
                    }

                }
            }, new Response.ErrorListener() {
                public void onErrorResponse(VolleyError error) {
                    OnlineConfigManager.this.handleCallbackResult(false, eventName);
                }
            }) {
                public String getBizName() {
                    return HostConstants.REMOTECFG.getBizName();
                }

                protected boolean useFrameworkEncryption() {
                    return true;
                }
            };
            // Tagged apart from the config and OSS requests.
            request.setTag("OnlineConfigNewCallbackThread");
            this.requestQueue.add(request);
        }

    }

    /**
     * Success removes the payload, the list entry and the counter, so triggerEvent ignores the
     * event from then on.
     */
    void handleCallbackResult(boolean success, String eventName) {
        if (success) {
            this.callbackMap.remove(eventName);
            this.eventNames.remove(eventName);
            this.callbackMap.remove(eventName + "_RETRY_COUNT");
            Logger.LogD("COM-NewOnlineParams", "【callback】" + eventName + " 上报成功，移除缓存。");
        } else {
            Logger.LogD("COM-NewOnlineParams", "【callback】" + eventName + " 10s 后重试上报。");
            this.scheduleRetry(eventName);
        }

    }

    // Retries a failed callback every 10 seconds, at most three times.
    void scheduleRetry(final String eventName) {
        String retryCountKey = eventName + "_RETRY_COUNT";
        String retryCountStr = this.callbackMap.get(retryCountKey);
        // triggerEvent sets the counter to "0" before the first post, so a missing counter (e.g.
        // after a newer response replaced the map) means no retry. Counter 0, 1 and 2 each allow
        // one more post; after the fourth failed post it is 3 and the event is dropped.
        if (retryCountStr != null) {
            int retryCount = Integer.parseInt(retryCountStr);
            if (retryCount < 3) {
                this.callbackMap.put(retryCountKey, String.valueOf(retryCount + 1));
                (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
                    public void run() {
                        OnlineConfigManager.this.reportCallback(eventName);
                    }
                }, 10000L);
            } else {
                this.callbackMap.remove(eventName);
                this.eventNames.remove(eventName);
                this.callbackMap.remove(retryCountKey);
            }
        }

    }

    /**
     * Only events in the current callbackMap are reported. An existing counter means a post or
     * retry for this event is already under way, so no second post starts.
     */
    public void triggerEvent(String eventName) {
        if (this.callbackMap != null && this.callbackMap.containsKey(eventName)) {
            Logger.LogD("COM-NewOnlineParams", "【callback】匹配到事件名称 = " + eventName);
            String retryCountKey = eventName + "_RETRY_COUNT";
            if (this.callbackMap.containsKey(retryCountKey)) {
                Logger.LogD("COM-NewOnlineParams", "匹配到事件名称 = " + eventName + " 当前重试次数 = " + this.callbackMap.get(retryCountKey));
            } else {
                Logger.LogD("COM-NewOnlineParams", "【callback】上报事件名称 = " + eventName);
                this.callbackMap.put(retryCountKey, "0");
                this.reportCallback(eventName);
            }
        }

    }

    /**
     * Triggers every event from the last abValueMap that has not yet succeeded or used up its
     * retries; ones already in flight are skipped by triggerEvent.
     */
    public void reportPendingEvents() {
        if (!this.eventNames.isEmpty()) {
            Logger.LogD("COM-NewOnlineParams", "【callback】 通知事件上报,所有abValueMap事件");
            Iterator<String> iterator = this.eventNames.iterator();

            while (iterator.hasNext()) {
                String eventName = iterator.next();
                this.triggerEvent(eventName);
            }
        }

    }

    /**
     * Builds the map from stored JSON when needed and returns a copy, so later updates do not
     * change the result.
     */
    HashMap<String, String> getConfigCopy() {
        if (getInstance().configMap == null) {
            String saveJson = SharedPreferencesUtil.getInstance().getStringWithTag(OnlineConfigManager.prefGroup, OnlineConfigManager.jsonKey, "");
            this.loadConfigMap(saveJson);
        }

        return new HashMap<>(this.configMap);
    }

    /**
     * Scheduled as a Runnable on the executor passed in, which it keeps so retry and success can
     * shut down the executor it runs on. runCount counts consecutive failed runs; each reschedule
     * creates a new task starting at 0.
     */
    class SyncTask extends TimerTask {
        private Map<String, Object> params;
        private Context context;
        private RequestQueue queue;
        private int runCount;
        private ScheduledExecutorService scheduler;

        public SyncTask(ScheduledExecutorService scheduler, Context context, RequestQueue queue, Map<String, Object> params) {
            this.context = context;
            this.scheduler = scheduler;
            this.queue = queue;
            this.params = params;
        }

        /**
         * Reached when parseResponse returns anything but "0000".
         */
        private void onParseEmpty() {
            UserAppHelper.LogD("COM-NewOnlineParams", "json解析数据为空，准备重试");
            this.retry();
        }

        /**
         * Network errors and timeouts also reset baseUrl to the default before the failure is
         * counted.
         */
        private void onError(Exception e) {
            if (e != null) {
                UserAppHelper.LogD("COM-NewOnlineParams", "同步失败，err:" + e.getMessage());
            }

            OnlineConfigManager.this.baseUrl = "https://remotecfg.example:8608";
            this.retry();
        }

        // After ten failed runs, reports failure and waits 30 minutes before syncing again.
        private void retry() {
            ++this.runCount;
            UserAppHelper.LogD("COM-NewOnlineParams", "同步失败，重试runCount:" + this.runCount + "--当前时间:" + System.currentTimeMillis());
            // Runs 1 to 9 only log and let the next run follow 5 s later; the tenth sends load
            // state 0 to the game, reports failure and restarts with a 1800000 ms delay.
            if (this.runCount >= 10) {
                UserAppHelper.LogD("COM-NewOnlineParams", "同步失败，重复" + this.runCount + "次，然后间隔1800000毫秒在开始同步");
                OnlineConfigManager.this.notifyLoadState(0);
                OnlineConfigManager.this.reportFailure();
                this.runCount = 0;
                OnlineConfigManager.this.restartSchedule(this.scheduler, this.context, this.queue, this.params, 1800000L, 5000L);
            }

        }

        /**
         * One sync attempt. On success it reports, sends load state 2 for an unchanged config or 1
         * otherwise, ends the startup trace, completes the launcher task, reschedules with a
         * 30-minute delay and marks the config fetched.
         */
        public void run() {
            OnlineConfigManager.this.startFetching();

            try {
                if (this.runCount == 0) {
                    // Only the first run of a cycle reports the start.
                    OnlineConfigManager.this.reportStart();
                }

                String json = OnlineConfigManager.this.requestConfig(this.context, this.queue, this.params);
                String ret = OnlineConfigManager.this.parseResponse(this.context, json);
                if ("0000".equals(ret)) {
                    OnlineConfigManager.this.reportSuccess(this.runCount);
                    OnlineConfigManager.this.notifyLoadState(OnlineConfigManager.this.cacheHit ? 2 : 1);
                    StartupTracker.end(StartupTracker.ONLINE_CONFIG_TASK);
                    UserAppHelper.LogD("COM-NewOnlineParams", "同步成功,30分钟后再次同步,数据=" + json);
                    this.runCount = 0;
                    UserAppHelper.getInstance().notifyComplateLauncherTask("updateOnlineConfig2", false);
                    OnlineConfigManager.this.restartSchedule(this.scheduler, this.context, this.queue, this.params, 1800000L, 5000L);
                    OnlineConfigManager.this.markFetched();
                    Logger.LogD("COM-NewOnlineParams", "通知在线参数已经拿到, 结果 " + OnlineConfigManager.this.isFetched());
                } else {
                    this.onParseEmpty();
                }
            } catch (InterruptedException e) {
                this.onError(e);
                // Restores the interrupt flag cleared by catching InterruptedException.
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                this.onError(e);
            } catch (TimeoutException e) {
                this.onError(e);
            } catch (Exception e) {
                UserAppHelper.LogD("COM-NewOnlineParams", "同步程序异常，err:" + e);
                // Any other exception shuts the executor down without rescheduling, so syncing
                // stops until start is called again, and no load state is sent.
                OnlineConfigManager.this.shutdownService(this.scheduler);
            } finally {
                // Clears fetching on every path, including the exception paths.
                OnlineConfigManager.this.stopFetching();
            }

        }
    }
}

/*
 * Keeps each user's state in four private SharedPreferences files (setting, identity, upgraded,
 * sync) and works out plan access, trial days and review schedules from that state. addSyncChanges
 * queues local edits as timestamped JSON in the sync file. syncUp posts that queue and removes
 * what was sent. syncDown runs only when the queue is empty and overwrites the plan, the settings
 * and the my_word table with the server copy. The static synchronizing flag keeps syncUp and
 * syncDown from overlapping across all instances, and each response handler clears it.
 */
package com.dalmetra.StudyChineseVocabulary;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Shared {
    /**
     * Keys into the preference files, fixed plan labels, store product ids and field names of the
     * sync log. DATETIME_FORMAT is the layout stored in upgraded_time, parsed back from it, and
     * used for the sync log keys.
     */
    final static String
            DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss",

            IDENTITY_FIRST_NAME = "first_name",
            IDENTITY_LAST_NAME = "last_name",
            IDENTITY_STATUS = "status",
            IDENTITY_USERNAME = "username",
            IDENTITY_EMAIL = "email",
            IDENTITY_AUTH_KEY = "auth_key",

            SETTING_NATIVE_LANGUAGE_CODE = "native_language_code",
            SETTING_TOPIC_IDS = "topic_ids",
            SETTING_HUMAN_VOICE = "human_voice",
            SETTING_DAILY_NUM_WORDS = "daily_num_words",

            VOICE_US = "US",
            VOICE_UK = "UK",

            PLAN_FREE_LABEL = "FREE",
            PLAN_TRIAL_LABEL = "TRIAL",
            PLAN_MINIMUM_LABEL = "MINIMUM",
            PLAN_MONTHLY_LABEL = "MONTHLY",
            PLAN_QUARTERLY_LABEL = "QUARTERLY",
            PLAN_HALF_YEARLY_LABEL = "HALF YEARLY",
            PLAN_YEARLY_LABEL = "YEARLY",
            PLAN_PREMIUM_LABEL = "PREMIUM",
            PLAN_ULTIMATE_LABEL = "ULTIMATE",
            PLAN_PRO_LABEL = "PRO",

            UPGRADED_TIME = "upgraded_time",
            TRIAL_NUM_DAYS_LAST_CHANGE_TIME = "2019-05-17 00:00:00",
            UPGRADED_PLAN = "plan",
            UPGRADED_BILLING_PAYLOAD = "billing_payload",
            UPGRADED_BILLING_PAYLOAD_MESS = "billing_payload_mess",
            UPGRADED_TODAY_NOTIFIED = "today_notified",

            SKU_PREMIUM = "premium2",
            SKU_ULTIMATE = "ultimate2",
            SKU_PRO = "pro",
            SKU_PRO_50 = "pro_50",
            SKU_PRO_75 = "pro_75",
            SKU_PRO_25 = "pro_25",
            SKU_MONTHLY = "monthly",
            SKU_QUARTERLY = "quarterly",
            SKU_HALF_YEARLY = "half_yearly",
            SKU_YEARLY = "yearly",

            SYNC_CHANGES = "changes",
            SYNC_CHANGES__WORD = "word",
            SYNC_CHANGES__SETTING = "setting",
            SYNC_CHANGES__UPGRADED = "upgraded";

    /**
     * Plan codes stored under UPGRADED_PLAN. Trial and minimum are negative, and an unset plan
     * reads as PLAN_FREE (0). getPlanLabel maps each code to its label and any other value to
     * "UNKNOWN".
     */
    final static int
            TRIAL_NUM_DAYS__OLD = 10,
            TRIAL_NUM_DAYS = 10,

            PLAN_FREE = 0,
            PLAN_TRIAL = -10,
            PLAN_MINIMUM = -5,
            PLAN_MONTHLY = 5,
            PLAN_QUARTERLY = 6,
            PLAN_HALF_YEARLY = 7,
            PLAN_YEARLY = 8,
            PLAN_PREMIUM = 10,
            PLAN_ULTIMATE = 20,
            PLAN_PRO = 30;

    /**
     * Separator for the stored topic id list and for the parts of a word id. A formatted integer
     * never contains a newline, so topic ids split back cleanly.
     */
    private final static String STR_SEP = "\n";

    /**
     * Only entranceTested has an initializer, so isNewUser starts false. Both are static, so every
     * Shared instance sees the same values.
     */
    static boolean isNewUser,
            entranceTested = true;

    static boolean preventAdsForNewTrial;

    /**
     * Static, so two Shared objects built from different contexts still share one guard. It is set
     * just before a request is built and reset in both the success and the error listener.
     */
    private static boolean synchronizing = false;

    static String todaySkuPro;

    Context context;
    SharedPreferences
            setting,
            identity,
            upgraded,
            sync;

    /**
     * Every instance opens the same four named files, so a value written through one instance can
     * be read through any other.
     */
    Shared(Context ctx) {
        context = ctx;
        setting = ctx.getSharedPreferences("setting", Context.MODE_PRIVATE);
        identity = ctx.getSharedPreferences("identity", Context.MODE_PRIVATE);
        upgraded = ctx.getSharedPreferences("upgraded", Context.MODE_PRIVATE);
        sync = ctx.getSharedPreferences("sync", Context.MODE_PRIVATE);
    }

    /**
     * Changes the JVM default locale and the resources of this context. On API 17 and later it
     * uses setLocale; on older versions it sets the public locale field.
     */
    void setLocale(Locale lang) {
        Locale.setDefault(lang);
        Resources res = context.getResources();
        Configuration conf = res.getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            conf.setLocale(lang);
        else conf.locale = lang;
        res.updateConfiguration(conf, res.getDisplayMetrics());
    }

    /**
     * This and the other edit overloads write with apply. apply updates the in-memory preferences
     * at once and writes to disk in the background, so a read right after sees the new value.
     */
    void editSetting(String k, String v) {
        SharedPreferences.Editor editor = setting.edit();
        if(editor == null) return;
        editor.putString(k, v);
        editor.apply();
    }

    void editSetting(String k, int v) {
        SharedPreferences.Editor editor = setting.edit();
        if(editor == null) return;
        editor.putInt(k, v);
        editor.apply();
    }

    void editSetting(String k, boolean v) {
        SharedPreferences.Editor editor = setting.edit();
        if(editor == null) return;
        editor.putBoolean(k, v);
        editor.apply();
    }

    void editIdentity(String k, String v) {
        SharedPreferences.Editor editor = identity.edit();
        if(editor == null) return;
        editor.putString(k, v);
        editor.apply();
    }

    void editIdentity(String k, int v) {
        SharedPreferences.Editor editor = identity.edit();
        if(editor == null) return;
        editor.putInt(k, v);
        editor.apply();
    }

    void editIdentity(String k, boolean v) {
        SharedPreferences.Editor editor = identity.edit();
        if(editor == null) return;
        editor.putBoolean(k, v);
        editor.apply();
    }

    void editUpgraded(String k, String v) {
        SharedPreferences.Editor editor = upgraded.edit();
        if(editor == null) return;
        editor.putString(k, v);
        editor.apply();
    }

    void editUpgraded(String k, int v) {
        SharedPreferences.Editor editor = upgraded.edit();
        if(editor == null) return;
        editor.putInt(k, v);
        editor.apply();
    }

    void editUpgraded(String k, boolean v) {
        SharedPreferences.Editor editor = upgraded.edit();
        if(editor == null) return;
        editor.putBoolean(k, v);
        editor.apply();
    }

    void setNativeLanguageCode(String v) {
        editSetting(SETTING_NATIVE_LANGUAGE_CODE, v);
    }

    void setDailyNumWords(int v) {
        editSetting(SETTING_DAILY_NUM_WORDS, v);
    }

    void setUpgradedPlan(int v) {
        editUpgraded(UPGRADED_PLAN, v);
    }

    void setUpgradedTodayNotified(boolean v) {
        editUpgraded(UPGRADED_TODAY_NOTIFIED, v);
    }

    /**
     * Ads show only on FREE and MINIMUM. getUpgradedPlan defaults to PLAN_FREE, so a user with no
     * stored plan sees ads.
     */
    boolean isAdEnabled() {
        int plan = getUpgradedPlan();
        return plan == PLAN_MINIMUM || plan == PLAN_FREE;
    }

    /**
     * Defaults to true, so until something is stored the day counts as already notified.
     */
    boolean getUpgradedTodayNotified() {
        return upgraded.getBoolean(UPGRADED_TODAY_NOTIFIED, true);
    }

    int getUpgradedPlan() {
        return upgraded.getInt(UPGRADED_PLAN, PLAN_FREE);
    }

    /**
     * Brackets make contains() in setUpgradedBillingPayload match whole items: "ab" becomes
     * "[ab]", which is not found inside "[xab]".
     */
    String upgradedBillingPayloadToMessItem(String v) {
        return "["+v+"]";
    }

    /**
     * The mess string collects every distinct non-empty payload, newest first, while
     * UPGRADED_BILLING_PAYLOAD holds only the latest. Example: mess "[b]" with v "a" becomes
     * "[a][b]", and a later call with "b" leaves it unchanged. An empty v sets the current payload
     * to "" but adds nothing to mess.
     */
    void setUpgradedBillingPayload(String v) {
        String mess = getUpgradedBillingPayloadMess();
        String menssItem = upgradedBillingPayloadToMessItem(v);

        if(!v.isEmpty() && !mess.contains(menssItem)) {
            mess = menssItem + mess;
            setUpgradedBillingPayloadMess(mess);
        }

        editUpgraded(UPGRADED_BILLING_PAYLOAD, v);
    }

    String getUpgradedBillingPayload() {
        return upgraded.getString(UPGRADED_BILLING_PAYLOAD, "");
    }

    void setUpgradedBillingPayloadMess(String v) {
        editUpgraded(UPGRADED_BILLING_PAYLOAD_MESS, v);
    }

    String getUpgradedBillingPayloadMess() {
        return upgraded.getString(UPGRADED_BILLING_PAYLOAD_MESS, "");
    }

    void removeUpgradedTime() {
        SharedPreferences.Editor editor = upgraded.edit();
        if(editor == null) return;
        editor.remove(UPGRADED_TIME);
        editor.apply();
    }

    /**
     * getTrialNumDays and the elapsed-day checks parse this value, so it is expected in
     * DATETIME_FORMAT.
     */
    void setUpgradedTime(String v) {
        Log.wtf("set_upgraded_time", v);
        editUpgraded(UPGRADED_TIME, v);
    }

    /**
     * null means no time is stored. The trial and period checks then count zero elapsed days.
     */
    String getUpgradedTime() {
        return upgraded.getString(UPGRADED_TIME, null);
    }

    /**
     * Matches only when the plan codes are equal and the times agree. Both times null counts as
     * agreeing; one null and one set is a mismatch.
     */
    boolean checkIsCurrentPlan(int plan, String upgradedTime) {
        int currentPlan = getUpgradedPlan();
        String currentUpgradedTime = getUpgradedTime();
        return currentPlan == plan && ((currentUpgradedTime == null && upgradedTime == null) || (
                currentUpgradedTime != null && upgradedTime != null
                        && currentUpgradedTime.equals(upgradedTime)
        ));
    }

    /**
     * Picks the trial length from when the plan was recorded: a time before
     * TRIAL_NUM_DAYS_LAST_CHANGE_TIME gets TRIAL_NUM_DAYS__OLD, and any later time gets
     * TRIAL_NUM_DAYS. With no stored time, or one that fails to parse, the result stays
     * TRIAL_NUM_DAYS. Both strings go through the same formatter and time zone, so the comparison
     * does not depend on the zone.
     */
    int getTrialNumDays() {
        int result = TRIAL_NUM_DAYS;

        SimpleDateFormat formatter = new SimpleDateFormat(DATETIME_FORMAT, Locale.getDefault());
        String upgradedTime = getUpgradedTime();
        if(upgradedTime == null) return result;
        try {
            Date dateUpgradedTime = formatter.parse(upgradedTime);
            Date dateLastChangeTime = formatter.parse(TRIAL_NUM_DAYS_LAST_CHANGE_TIME);
            long tUpgradedTime = dateUpgradedTime.getTime();
            long tLastChangeTime = dateLastChangeTime.getTime();

            result = tUpgradedTime < tLastChangeTime ? TRIAL_NUM_DAYS__OLD : TRIAL_NUM_DAYS;

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return result;

    }

    /**
     * Trial length minus the days Util.getNumDaysElapsed counts since upgraded_time. With a 10-day
     * trial and 3 elapsed days this gives 7, and it turns negative once the trial has run out. A
     * parse failure counts as 0 elapsed days.
     */
    int getTrialNumDaysRemaining() {
        int elapsedNumDays = 0;

        if(getUpgradedTime() == null) return getTrialNumDays();

        try {
            elapsedNumDays = Util.getNumDaysElapsed(getUpgradedTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return getTrialNumDays() - elapsedNumDays;
    }

    /**
     * True for trial, every period plan, PRO and MINIMUM. FREE, PREMIUM, ULTIMATE and unknown
     * codes give false.
     */
    boolean isCompulsoryPaidVersion() {
        int plan = getUpgradedPlan();
        return plan == PLAN_TRIAL
                || plan == PLAN_PRO
                || plan == PLAN_MONTHLY
                || plan == PLAN_QUARTERLY
                || plan == PLAN_HALF_YEARLY
                || plan == PLAN_YEARLY
                || plan == PLAN_MINIMUM;
    }

    /**
     * MINIMUM appears both here and in isCompulsoryPaidVersion, and FREE counts as lifetime here.
     */
    boolean isLifetimeAccess() {
        int plan = getUpgradedPlan();
        return plan == PLAN_PRO || plan == PLAN_ULTIMATE || plan == PLAN_PREMIUM
                || plan == PLAN_FREE || plan == PLAN_MINIMUM;
    }

    /**
     * Needs both the trial plan and at least one remaining day. At exactly 0 remaining days the
     * trial has ended.
     */
    boolean isTrialAccess() {
        return getUpgradedPlan() == PLAN_TRIAL && getTrialNumDaysRemaining() > 0;
    }

    /**
     * A period plan stays active while elapsed days do not exceed its period: a monthly plan (31)
     * passes with 31 elapsed days and fails with 32. With no stored time the elapsed count is 0,
     * so any period plan passes. Other plans fail through isPeriodPlan, not through their period
     * of 0.
     */
    boolean isPeriodAccess() {
        int plan = getUpgradedPlan(),
            planPeriod = getPlanPeriod(plan);

        int elapsedNumDays = 0;
        try {
            if(getUpgradedTime() != null)
                elapsedNumDays = Util.getNumDaysElapsed(getUpgradedTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Log.wtf("elapsed_days", elapsedNumDays+" | "+planPeriod);
        Log.wtf("elapsed_days last", getUpgradedTime());

        return elapsedNumDays <= planPeriod && isPeriodPlan();
    }

    boolean isPeriodPlan() {
        int plan = getUpgradedPlan();
        return plan == PLAN_MONTHLY
                || plan == PLAN_QUARTERLY
                || plan == PLAN_HALF_YEARLY
                || plan == PLAN_YEARLY;
    }

    String generateBillingPayload() {
        return new RandomString(32).nextString();
    }

    void setHumanVoice(String v) {
        editSetting(SETTING_HUMAN_VOICE, v);
    }

    String getNativeLanguageCode() {
        return setting.getString(SETTING_NATIVE_LANGUAGE_CODE, "");
    }

    /**
     * Reads the country from the current resource configuration, which setLocale may have
     * replaced.
     */
    String getCountryCode() {
        return context.getResources().getConfiguration().locale.getCountry();
    }

    /**
     * Splits the newline-joined list written by setTopicIds. An unset value is "", which splits
     * into one blank piece and yields an empty list. Blank pieces are skipped and the rest go
     * through Integer.parseInt.
     */
    ArrayList<Integer> getTopicIds() {
        String topicIds = setting.getString(SETTING_TOPIC_IDS, "");
        String []pieces = topicIds.split(STR_SEP);
        ArrayList<Integer> result = new ArrayList<>();
        for(String topicId : pieces) {
            if(topicId.trim().length() > 0)
                result.add(Integer.parseInt(topicId));
        }
        return result;
    }

    /**
     * Example: [3, 7, 12] is stored as "3\n7\n12". An empty list stores "", which getTopicIds
     * reads back as an empty list.
     */
    void setTopicIds(ArrayList<Integer> topicIdList) {
        String topicIds = "";
        for(int topicId : topicIdList) {
            if(topicIds.length() > 0) topicIds += STR_SEP;
            topicIds += topicId;
        }
        SharedPreferences.Editor editor = setting.edit();
        if(editor == null) return;
        editor.putString(SETTING_TOPIC_IDS, topicIds);
        editor.apply();
    }

    /**
     * 0 means no daily count has been set.
     */
    int getDailyNumWords() {
        return setting.getInt(SETTING_DAILY_NUM_WORDS, 0);
    }

    /**
     * Builds one range of day numbers per practice round, with getEachWordPracticedTarget() rounds
     * keyed from 0 upward. Round k starts at cn*k(k+1)/2 and ends at cn*(k+1)(k+2)/2 - 1, so each
     * range is cn days longer than the one before. With cn = 2 and 6 rounds the ranges are 0-1,
     * 2-5, 6-11, 12-19, 20-29 and 30-41.
     */
    SparseArray<int[]> getDailyNumReviewsInDayNthRanges() {
        SparseArray<int[]> result = new SparseArray<>();

        int cn = getRepetitionUnitDays(); // cn is a shorthand for cycleNum
        int readyDay, readyDayTo;
        int dayNth = 0;
        // The post-increment tests the old value, so the body runs with dayNth from 1 up to the
        // target and stores each range under dayNth-1. The target is read again on every pass.
        while(dayNth++ < getEachWordPracticedTarget()) {
            // ranges are inclusive and follow each other without gaps
            readyDay = 0;
            readyDayTo = -1;
            // Rebuilds both sums from scratch for each round: adding n*cn to a start of 0 and
            // (n+1)*cn to an end of -1 gives the formulas above.
            for (int n = 0; n <= (dayNth-1); n++) {
                readyDay += n * cn;
                readyDayTo += (n + 1) * cn;
            }

            result.put(dayNth-1, new int[]{readyDay, readyDayTo});

            Log.wtf("getDailyNumReviewsInDayNthRanges", (dayNth-1) + " : " + readyDay + " - " + readyDayTo);
        }

        return result;
    }

    /**
     * Returns the key of the range that holds dayNth; with the ranges above, 7 lies in 6-11 and
     * gives 2. If no range holds it (below 0 or above 41), the loop runs to the end and returns
     * the last key, 5.
     */
    int getDailyNumReviewsOfDayNth(int dayNth) {
        SparseArray<int[]> ranges = getDailyNumReviewsInDayNthRanges();

        int result = 0, from, to;
        for(int i=0; i<ranges.size(); i++) {
            result = ranges.keyAt(i);
            int []range = ranges.valueAt(i);
            from = range[0];
            to = range[1];
            if(from <= dayNth && dayNth <= to)
                break;
        }

        return result;
    }

    String getHumanVoice() {
        // VOICE_US is the default when no voice has been chosen.
        return setting.getString(SETTING_HUMAN_VOICE, VOICE_US);
    }

    /**
     * A plain text comparison. It works because an unset queue defaults to "{}" and syncUp writes
     * an emptied JSONObject, which serializes as "{}".
     */
    boolean allChangesSynchronized() {
        return getSyncChanges().equals("{}");
    }

    String getSyncChanges() {
        return sync.getString(SYNC_CHANGES, "{}");
    }

    /**
     * Refuses while any change is queued. Otherwise it removes keys from setting, upgraded and
     * identity in that order, applying each file before the next editor is checked, then empties
     * my_word. The sync file is left alone, since the check above has already found its queue
     * empty.
     */
    boolean logout() {
        if(!allChangesSynchronized()) {
            Toast.makeText(context, "Please sync before you can logout", Toast.LENGTH_SHORT).show();
            return false;
        }

        SharedPreferences.Editor editor = setting.edit();
        if(editor == null) {
            Toast.makeText(context, "ERR: setting editor null", Toast.LENGTH_SHORT).show();
            return false;
        }
        editor.remove(SETTING_TOPIC_IDS);
        editor.remove(SETTING_HUMAN_VOICE);
        editor.remove(SETTING_DAILY_NUM_WORDS);
        editor.remove(SETTING_NATIVE_LANGUAGE_CODE);
        editor.apply();

        editor = upgraded.edit();
        if(editor == null) {
            Toast.makeText(context, "ERR: upgraded editor null", Toast.LENGTH_SHORT).show();
            return false;
        }
        editor.remove(UPGRADED_TODAY_NOTIFIED);
        editor.remove(UPGRADED_TIME);
        editor.remove(UPGRADED_BILLING_PAYLOAD_MESS);
        editor.remove(UPGRADED_BILLING_PAYLOAD);
        editor.remove(UPGRADED_PLAN);
        editor.apply();

        editor = identity.edit();
        if(editor == null) {
            Toast.makeText(context, "ERR: identity editor null", Toast.LENGTH_SHORT).show();
            return false;
        }
        editor.remove(IDENTITY_FIRST_NAME);
        editor.remove(IDENTITY_LAST_NAME);
        editor.remove(IDENTITY_STATUS);
        editor.remove(IDENTITY_EMAIL);
        editor.remove(IDENTITY_USERNAME);
        editor.remove(IDENTITY_AUTH_KEY);
        editor.apply();

        clearMyWords();

        return true;
    }

    /**
     * Callbacks for loginByAuthKey; the Volley listeners below hand them the response or error
     * unchanged.
     */
    interface LoginCallback {
        void onResponse(JSONObject response);
        void onError(VolleyError error);
    }
    /**
     * With no network it returns without calling the callback, so the caller hears nothing in that
     * case. A JSON failure while building the body shows a toast and also skips the callback.
     */
    void loginByAuthKey(Context ctx, String authKey, final LoginCallback callback) {
        if (!Util.getIsNetworkAvailable(ctx))
            return;

        JSONObject requestData = new JSONObject();
        try {
            requestData.put("auth_key", authKey);
            requestData.put("lang", getNativeLanguageCode());
        } catch (JSONException e) {
            Toast.makeText(ctx, e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        String url = "https://api.vocab-service.example/api/user/log-in-by-auth-key/";

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url,
                requestData, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                callback.onResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(error);
            }
        });

        RequestSingleton.getInstance(ctx).addToRequestQueue(jsObjRequest);
    }

    /**
     * Changes are keyed by a timestamp with one-second resolution. A change recorded in a second
     * that already holds one takes the next free second, so none is lost and their order is kept.
     */
    void addSyncChanges(JSONObject change) {
        // Locale.US keeps the digits in the keys the same on every device; wordSync.has() compares
        // the keys as text.
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATETIME_FORMAT, Locale.US);
        long time = System.currentTimeMillis();
        String dateTime = dateFormat.format(new Date(time));

        // If the stored value cannot be parsed, new JSONObject throws, the change is not recorded,
        // and only a toast reports it.
        String data = sync.getString(SYNC_CHANGES, "{}");
        try {
            JSONObject wordSync = new JSONObject(data);
            while(wordSync.has(dateTime)) dateTime = dateFormat.format(new Date(time += 1000));

            // put would replace a value under an existing key, which is why the loop above first
            // moves dateTime past every taken second. Example: three changes in one second get
            // keys ending :05, :06 and :07.
            wordSync.put(dateTime, change);

            SharedPreferences.Editor editor = sync.edit();
            if (editor != null) {
                editor.putString(SYNC_CHANGES, wordSync.toString());
                editor.apply();
            }

            Log.wtf("sync_changes", getSyncChanges());
        } catch (JSONException e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Joins the four fields with newlines into one key. A null field appears as the text "null".
     */
    static String getMyWordUniqueId(String phrase_char, String phrase_pinyin
                                    , String phrase_eng, String phrase_viet) {
        return phrase_char + STR_SEP + phrase_pinyin + STR_SEP + phrase_eng + STR_SEP + phrase_viet;
    }

    /**
     * onError receives the short messages from syncUp, such as "No changes to sync" when the queue
     * is empty.
     */
    interface SyncUpCallback {
        void onSuccess();
        void onError(String errMess);
    }
    /**
     * Each failed precondition reports through onError and sends nothing: a sync already running,
     * no network, no auth key, or an empty queue. Otherwise the whole queue goes out as one JSON
     * object under "changes", together with the auth key and language.
     */
    void syncUp(final SyncUpCallback callback) {
        if(synchronizing) {
            callback.onError("Synchronizing...");
            return;
        }

        if (!Util.getIsNetworkAvailable(context)) {
            callback.onError("No internet connection");
            return;
        }
        String authKey = identity.getString(IDENTITY_AUTH_KEY, "");
        if(authKey.isEmpty()) {
            callback.onError("No auth key");
            return;
        }
        String strSyncChanges = sync.getString(SYNC_CHANGES, "{}");
        if(strSyncChanges.equals("{}")) {
            callback.onError("No changes to sync");
            return;
        }

        try {
            synchronizing = true;

            // Final so the listener later reads exactly the keys that were sent; changes added
            // after this point are not in it.
            final JSONObject syncChanges = new JSONObject(strSyncChanges);
            Log.wtf("sync_changes", syncChanges.toString());

            JSONObject requestData = new JSONObject();
            requestData.put("auth_key", authKey);
            requestData.put("changes", syncChanges);
            requestData.put("lang", getNativeLanguageCode());

            String url = "https://api.vocab-service.example/api/sync/up/";
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url,
                    requestData, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    synchronizing = false;

                    Log.wtf("sync_res", response.toString());

                    try {
                        // getString throws when either key is missing. That lands in the catch
                        // below, which reports a JSON error and leaves the queue as it is.
                        String errCode = response.getString("err_code")
                                , errMess = response.getString("err_msg");
                        // An empty err_code means success. Only then are the sent changes removed
                        // from the log, so a failed upload keeps every queued change for the next
                        // attempt, and a change made while the request was in flight stays queued.
                        if (errCode.length() == 0) {
                            SharedPreferences.Editor sync_editor = sync.edit();
                            if (sync_editor != null) {
                                // Example: keys A and B were sent and the store now holds A, B and
                                // C; only C is written back as the new queue.
                                JSONObject unsentChanges = new JSONObject(getSyncChanges());
                                for (Iterator<String> sent = syncChanges.keys(); sent.hasNext(); )
                                    unsentChanges.remove(sent.next());
                                sync_editor.putString(SYNC_CHANGES, unsentChanges.toString());
                                sync_editor.apply();
                            }

                            callback.onSuccess();
                        } else {
                            Log.wtf("sync_err", errMess);
                            callback.onError(errMess);
                        }
                    } catch (JSONException e) {
                        callback.onError("JSON error: " + e.getMessage());
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    synchronizing = false;

                    callback.onError("request error");
                }
            });

            RequestSingleton.getInstance(context).addToRequestQueue(jsObjRequest);
        } catch (JSONException e) {
            callback.onError("JSON error: " + e.getMessage());
        }
    }

    /**
     * onSuccess receives the number of rows counted as inserted into my_word.
     */
    interface SyncDownCallback {
        void onSuccess(int wordSelectionLength);
        void onError(String errMess);
    }
    /**
     * Downloads the server copy and replaces local state, using the same guard order as syncUp. It
     * is refused while any change is queued, so local edits must be uploaded before they can be
     * overwritten.
     */
    void syncDown(final SyncDownCallback callback) {
        if(synchronizing) {
            callback.onError("Synchronizing...");
            return;
        }

        if (!Util.getIsNetworkAvailable(context)) {
            callback.onError("No internet connection");
            return;
        }
        String authKey = identity.getString(IDENTITY_AUTH_KEY, "");
        if(authKey.length() == 0) {
            callback.onError("No auth key");
            return;
        }
        String strSyncChanges = sync.getString(SYNC_CHANGES, "{}");
        if(!strSyncChanges.equals("{}")) {
            callback.onError("Need to backup  all changes before sync");
            return;
        }

        try {
            synchronizing = true;

            JSONObject requestData = new JSONObject();
            requestData.put("auth_key", authKey);
            requestData.put("lang", getNativeLanguageCode());

            String url = "https://api.vocab-service.example/api/sync/down/";
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url,
                    requestData, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    synchronizing = false;

                    try {
                        final String errCode = response.getString("err_code")
                                , errMess = response.getString("err_msg");
                        // getJSONObject throws when "data" is missing. That happens even on an
                        // error response, so such a response is reported through the JSONException
                        // branch, and my_word is left as it is.
                        JSONObject data = response.getJSONObject("data");
                        if(errCode.isEmpty()) {
                            // get data

                            // USER ==========================
                            JSONObject user = data.getJSONObject("user");
                            Log.wtf("user_data", user.toString());
                            // isNull is true both for a missing key and for a JSON null, so either
                            // one reads as null in these locals.
                            Integer plan = (user.isNull("plan") ? null : user.getInt("plan"));
                            String billingPayload = (user.isNull("billing_payload") ? null : user.getString("billing_payload"));
                            String upgradedTime = (user.isNull("upgraded_time") ? null : user.getString("upgraded_time"));
                            Integer dailyNumWords = (user.isNull("daily_num_words") ? null : user.getInt("daily_num_words"));
                            String humanVoice = (user.isNull("human_voice") ? null : user.getString("human_voice"));
                            String nativeLanguageCode = (user.isNull("native_language_code") ? null : user.getString("native_language_code"));
                            // A null plan resets the user to FREE with no payload and no time.
                            // With a plan, a missing payload or time clears the local one rather
                            // than keeping it.
                            if(plan != null) {
                                setUpgradedPlan(plan);

                                if(billingPayload != null)
                                    setUpgradedBillingPayload(billingPayload);
                                else setUpgradedBillingPayload("");

                                if(upgradedTime != null)
                                    setUpgradedTime(upgradedTime);
                                else removeUpgradedTime();
                            } else {
                                setUpgradedPlan(PLAN_FREE);
                                setUpgradedBillingPayload("");
                                removeUpgradedTime();
                            }

                            // A local setting changes only when the server sends a positive count
                            // or a non-empty string; otherwise the local value stays.
                            if(dailyNumWords != null && dailyNumWords > 0)
                                setDailyNumWords(dailyNumWords);
                            if(humanVoice != null && !humanVoice.isEmpty())
                                setHumanVoice(humanVoice);
                            if(nativeLanguageCode != null && !nativeLanguageCode.isEmpty())
                                setNativeLanguageCode(nativeLanguageCode);

                            // WORD ==========================
                            final int partSize = 10;

                            JSONObject word = data.getJSONObject("word");
                            JSONArray
                                    wordFields = word.getJSONArray("fields"),
                                    wordRows = word.getJSONArray("rows");
                            String fieldsClause = "";
                            for(int i=0; i<wordFields.length(); i++) {
                                if(i > 0) fieldsClause += ",";
                                fieldsClause += quoteIdentifier(wordFields.getString(i));
                            }
                            ArrayList<ArrayList<String[]>> rowsParts = new ArrayList<>();
                            ArrayList<String[]> part = null;
                            for(int i=0; i<wordRows.length(); i++) {
                                JSONArray rowsRow = wordRows.getJSONArray(i);
                                String []record = new String[rowsRow.length()];
                                for(int j=0; j<rowsRow.length(); j++)
                                    record[j] = (rowsRow.isNull(j) ? null : rowsRow.getString(j));
                                // A new part starts when there is none yet or the front one is
                                // full, and new parts go to the front. So 25 rows become parts of
                                // rows 20-24, 10-19 and 0-9, inserted in that order, each keeping
                                // its own row order. The first row always creates a part, so part
                                // is set before it is used.
                                if(rowsParts.size() == 0 || rowsParts.get(0).size() == partSize) {
                                    part = new ArrayList<>();
                                    rowsParts.add(0, part);
                                }
                                part.add(record);
                            }

                            // Local words are replaced only once the server's words have been read.
                            clearMyWords();
                            // Opened after clearMyWords, which has already closed its own handle.
                            SQLiteDatabase sdb = new OpenDbHelper(context).getWritableDatabase();

                            int wordSelectionLength = 0;
                            for(ArrayList<String[]> rowsPart : rowsParts) {
                                ArrayList<String> whereParams = new ArrayList<>();
                                String sqlValues = "";
                                // A null field becomes a literal NULL and any other value a ?
                                // placeholder, added to whereParams in the same order. Example:
                                // fields a,b with rows ["x", null] and ["y", "z"] give INSERT INTO
                                // my_word ("a","b") VALUES (?,NULL),(?,?) with parameters x, y, z.
                                for(String []row : rowsPart) {
                                    String sqlValuesItem = "";
                                    for (String field : row) {
                                        if (sqlValuesItem.length() > 0) sqlValuesItem += ",";
                                        if (field == null) sqlValuesItem += "NULL";
                                        else {
                                            sqlValuesItem += "?";
                                            whereParams.add(field);
                                        }
                                    }
                                    if (sqlValues.length() > 0) sqlValues += ",";
                                    sqlValues += "(" + sqlValuesItem + ")";
                                }

                                String sql = String.format("INSERT INTO %s (%s) VALUES %s", "my_word", fieldsClause, sqlValues);
                                // rawQuery only prepares the statement; moveToFirst steps the
                                // cursor, which runs the INSERT before close. Only parts whose
                                // cursor was non-null add to wordSelectionLength.
                                Cursor cursor = sdb.rawQuery(sql, whereParams.toArray(new String[0]));
                                if (cursor != null) {
                                    cursor.moveToFirst();
                                    cursor.close();
                                    wordSelectionLength += rowsPart.size();
                                }
                            }
                            sdb.close();

                            callback.onSuccess(wordSelectionLength);
                        } else {
                            callback.onError("ERR: res_err, "+errCode);
                        }
                    } catch (JSONException e) {
                        callback.onError("ERR: res_json, "+e.getMessage());
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    synchronizing = false;

                    callback.onError("ERR: http, "+error.getMessage());
                }
            });

            RequestSingleton.getInstance(context).addToRequestQueue(jsObjRequest);
        } catch (JSONException e) {
            callback.onError("ERR: json, "+e.getMessage());
        }
    }

    /**
     * Field names from the server go into the SQL as quoted identifiers, because identifiers
     * cannot be bound as parameters. Inner quotes are doubled, so my"col becomes "my""col".
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Deletes every my_word row, then sets its SQLITE_SEQUENCE entry to 0 so an AUTOINCREMENT key
     * on my_word restarts at 1. Each statement runs through moveToFirst, as in syncDown. The reset
     * runs only when the DELETE returned a non-null cursor.
     */
    void clearMyWords() {
        SQLiteDatabase sdb = new OpenDbHelper(context).getWritableDatabase();
        Cursor cursor = sdb.rawQuery("DELETE FROM my_word", null);
        if (cursor != null) {
            cursor.moveToFirst();
            cursor.close();

            cursor = sdb.rawQuery("UPDATE SQLITE_SEQUENCE SET seq = 0 WHERE name = 'my_word'", null);
            if(cursor != null) {
                cursor.moveToFirst();
                cursor.close();
            }
        }
        sdb.close();
    }

    String getPlanLabel(int plan) {
        switch (plan) {
            case PLAN_FREE:
                return PLAN_FREE_LABEL;
            case PLAN_TRIAL:
                return PLAN_TRIAL_LABEL;
            case PLAN_MINIMUM:
                return PLAN_MINIMUM_LABEL;
            case PLAN_MONTHLY:
                return PLAN_MONTHLY_LABEL;
            case PLAN_QUARTERLY:
                return PLAN_QUARTERLY_LABEL;
            case PLAN_HALF_YEARLY:
                return PLAN_HALF_YEARLY_LABEL;
            case PLAN_YEARLY:
                return PLAN_YEARLY_LABEL;
            case PLAN_PREMIUM:
                return PLAN_PREMIUM_LABEL;
            case PLAN_ULTIMATE:
                return PLAN_ULTIMATE_LABEL;
            case PLAN_PRO:
                return PLAN_PRO_LABEL;
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Allowed days per period plan, at 31 per month: 3 months give 93, 6 give 186 and 12 give 372.
     * Every other plan gives 0.
     */
    int getPlanPeriod(int plan) {
        switch (plan) {
            case PLAN_MONTHLY: return 31;
            case PLAN_QUARTERLY: return 93;
            case PLAN_HALF_YEARLY: return 186;
            case PLAN_YEARLY: return 372;
            default: return 0;
        }
    }

    /**
     * This is cn in getDailyNumReviewsInDayNthRanges; changing it scales the length of every
     * range.
     */
    int getRepetitionUnitDays() {
        return 2;
    }

    String getTodaySkuPro() {
        return SKU_PRO;
    }

    /**
     * The number of ranges getDailyNumReviewsInDayNthRanges builds, so getDailyNumReviewsOfDayNth
     * returns at most this value minus 1.
     */
    int getEachWordPracticedTarget() {
        return 6;
    }
}

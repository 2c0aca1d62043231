/*
 * Runs one synchronization of point-of-sale data with the server as an Android service, then stops
 * itself. onStartCommand checks the network, and startSync posts the first step code to
 * MainHandler. handleSyncMessage hands the matching task to a thread pool; the task uploads local
 * data or requests server data through VolleyApiClient, and its listener stores the result in
 * CacheManager or SharedPreferences. Each finished request calls onTaskDone, which counts
 * completions against expectedCount and posts the next step code only when the current step has
 * reported all of them. A failure only downgrades resultCode, the later steps still run, and
 * finishSync reports the final code through the caller's PendingIntent.
 */
package com.mellelor.pos;

import app.model.Account;
import app.model.BaseModel;
import app.model.CategoryConfig;
import app.model.Client;
import app.model.Company;
import app.model.Document;
import app.model.DocumentItem;
import model.ImagePart;
import app.model.Integration;
import app.model.ItemLink;
import model.ItemPart;
import app.model.OrderItem;
import app.model.Product;
import app.model.Shift;
import app.model.Staff;
import app.model.Store;
import app.model.Supplier;
import app.model.Tax;

import types.DocumentParams;
import types.DocumentType;
import types.ItemKind;
import types.ProductType;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.VolleyError;
import com.mellelor.pos.lib.DeviceMode;
import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.LibHelper;
import com.mellelor.pos.lib.VolleyApiClient;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import analytics.Analytics;
import w0.AppState;
import w0.CacheManager;
import w0.Clock;
import w0.ErrorReporter;
import w0.NumberUtils;
import w0.ProductSort;
import k0.Logger2;

/**
 * Started with an Intent that may carry a PendingIntent under ARG_PENDING_INTENT. That
 * PendingIntent receives each step code as the step starts, MSG_PAYLOAD_UPDATED when an open shift
 * is found, and one RESULT_SYNC_ code when the run ends. Bound clients reach the instance through
 * SyncBinder to cancel the run or poll its progress.
 */
public class ServiceSync extends Service {

    /**
     * Tag attached to every Volley request this service makes, so onDestroy can cancel all
     * outstanding requests with one call. It is also the tag for verbose logging.
     */
    private static final String SERVICE_SYNC_TAG = "ServiceSync";
    /**
     * Intent extra holding the PendingIntent that receives progress and result codes;
     * onStartCommand reads it.
     */
    private static final String ARG_PENDING_INTENT = "arg_pending_intent";

    /**
     * Final result codes that finishSync sends through the PendingIntent. They must stay distinct
     * from the step codes 1 to 20 and 1000, which go through the same PendingIntent as progress.
     * resultCode starts at RESULT_SYNC_OK and is lowered only by a failure or by cancelSync.
     */
    private static final int RESULT_SYNC_CANCELED = 2131363259;
    private static final int RESULT_SYNC_ERROR = 2131363260;
    private static final int RESULT_SYNC_NO_CONNECTION = 2131363261;
    private static final int RESULT_SYNC_OK = 2131363262;

    /**
     * These codes double as step numbers. startSync sends 1, and each completed step sends the
     * next integer. The run therefore goes in numeric order: clients, pending orders, documents,
     * server clients, stores, document search, products, tags, accounts, staff, suppliers, order
     * items, profile, shifts, order categories, groups, integrations, loyalty (20), finish (18,
     * the code the progress dialog ends on).
     */
    private static final int MSG_CLIENT_UPDATED = 1;
    private static final int MSG_ORDER_UPDATED = 2;
    private static final int MSG_DOCUMENT_UPDATED = 3;
    private static final int MSG_CLIENT_ACCOUNT_UPDATED = 4;
    private static final int MSG_STORE_UPDATED = 5;
    private static final int MSG_SEARCH_DOCUMENTS = 6;
    private static final int MSG_PRODUCT_UPDATED = 7;
    private static final int MSG_TAG_UPDATED = 8;
    private static final int MSG_FUND_ACCOUNT_UPDATED = 9;
    private static final int MSG_DISCOUNT_UPDATED = 10;
    private static final int MSG_PRICE_LIST_UPDATED = 11;
    private static final int MSG_IMAGES_UPDATED = 12;
    private static final int MSG_PROFILE_UPDATED = 13;
    private static final int MSG_SHIFT_UPDATED = 14;
    private static final int MSG_CHEQUE_TEMPLATE_UPDATED = 15;
    private static final int MSG_GROUP_UPDATED = 16;
    private static final int MSG_INTEGRATIONS_UPDATED = 17;
    private static final int MSG_FINISH_SYNC = 18;
    private static final int MSG_BONUS_PROGRAM_UPDATED = 20;
    /**
     * Not a step. The shift step posts this code with the open shift as the message object, so the
     * shift is saved on the handler's thread. onTaskDone never produces it, so it cannot be
     * mistaken for the next step.
     */
    private static final int MSG_PAYLOAD_UPDATED = 1000;

    /**
     * The images folder is wiped at the start of a run once it is older than this: 2592000000 ms
     * is 30 days (30 × 24 × 3600 × 1000).
     */
    private static final long IMAGE_CACHE_LIFETIME_MSEC = 2592000000L;
    /**
     * Pause after each pending order is queued for upload. For example, 20 pending orders keep the
     * order step's pool thread in its loop for about 20 seconds.
     */
    private static final long UPLOAD_ORDER_TIMEOUT = 1000L;
    /**
     * Pause after each document upload request. Documents that are not sent skip it, so only
     * uploaded documents cost 5 seconds each.
     */
    private static final long UPLOAD_DOCUMENT_TIMEOUT = 5000L;
    /**
     * Page size for the paged client and product downloads. A page holding exactly this many items
     * makes the listener request the next page.
     */
    private static final int SERVICE_SYNC_COUNT_REQUEST = 5000;
    /**
     * Size of the single document search page. Only offset 0 is requested, so one run fetches at
     * most 500 server documents.
     */
    private static final int DOCUMENTS_SEARCH_PAGE_SIZE = 500;
    /**
     * Number of shifts requested for the current user, starting at offset 0.
     */
    private static final int SERVICES_SYNC_SHIFT_COUNT = 100;

    /**
     * SharedPreferences keys read and written by the profile, store and document search steps.
     * PREF_LOGIN and PREF_PASS also build the key of the cached profile through
     * NumberUtils.profileKey.
     */
    private static final String PREF_LOGIN = "pref_login";
    private static final String PREF_PASS = "pref_pass";
    private static final String PREF_CLIENT = "pref_client";
    private static final String PREF_USER = "pref_user";
    private static final String PREF_NAME = "pref_name";
    private static final String PREF_EMAIL = "pref_email";
    private static final String PREF_PHONE = "pref_phone";
    private static final String PREF_INN = "pref_inn";
    private static final String PREF_ROLE = "pref_role";
    private static final String PREF_REGISTRATION = "pref_registration";
    private static final String PREF_TARIF_TYPE = "pref_tarif_type";
    private static final String PREF_TARIF_PRICE = "pref_tarif_price";
    private static final String PREF_TARIF_PAY_PERIOD = "pref_tarif_pay_period";
    private static final String PREF_TARIF_PERIOD_TYPE = "pref_tarif_period_type";
    private static final String PREF_BILLING_BALANCE = "pref_billing_balance";
    private static final String PREF_INVITED = "pref_invited";
    /**
     * Holds a timestamp. parseProfile copies the server's "stopped" value into it when that value
     * is not null, and a profile response with error "506" overwrites it with Clock.timestamp().
     */
    private static final String PREF_STOPED = "pref_stoped";
    private static final String PREF_CURRENCY = "pref_currency";
    private static final String PREF_COUNTRY = "pref_country";
    private static final String PREF_COMPANY_TAX_NUMBER = "pref_company_tax_number";
    private static final String PREF_TAXES_TYPE = "pref_taxes_type";
    private static final String PREF_PIC = "pref_pic";
    private static final String PREF_COMPANY_NAME = "pref_company_name";
    private static final String PREF_COMPANY_PLUCODE_PREFIX = "pref_company_plucode_prefix";
    private static final String PREF_OWNER_CREATED = "pref_owner_created";
    private static final String PREF_USER_CREATED = "pref_user_created";
    private static final String PREF_COMPANY_CREATED = "pref_company_created";
    private static final String PREF_UDS_API_KEY = "pref_uds_api_key";
    private static final String PREF_UDS_COMPANY_ID = "pref_uds_company_id";
    private static final String PREF_TRUE_SING_TOKEN = "pref_true_sing_token";
    private static final String PREF_BONUS_ENABLED = "pref_bonus_enabled";
    private static final String PREF_BONUS_MAX_RATE = "pref_bonus_max_rate";
    private static final String PREF_BONUS_REDEMPTION_RATE = "pref_bonus_redemption_rate";
    /**
     * The currently chosen store. The store step removes this key and PREF_CURRENT_STORE_ADDRESS
     * when the store is no longer on the server.
     */
    private static final String PREF_STORE_ID = "pref_store_id";
    private static final String PREF_STORE_NAME = "pref_store_name";
    private static final String PREF_CURRENT_STORE_ADDRESS = "pref_current_store_address";

    /**
     * Maps each unsynced local client id to the id its documents should use. The value starts as
     * the default client's id, becomes the server id after a successful create, and becomes an
     * empty string after a network error. The entry "key_def_client_id" holds the default client's
     * id. The map is static and synchronized: it outlives a single run within the process and is
     * written from both Volley callbacks and pool threads.
     */
    private static final Map clientIdCache = Collections.synchronizedMap(new HashMap());

    /**
     * Code of the current step. onTaskDone advances it atomically, and getBatchIndex reads it from
     * a bound client's thread.
     */
    private AtomicInteger batchIndex;
    /**
     * Receiver of progress and result codes. When a start Intent is null, the PendingIntent from
     * an earlier start stays in use. When it is null, nothing is reported.
     */
    private PendingIntent pendingIntent;
    /**
     * Outcome of the current run, read by finishSync and checked by handleSyncMessage before it
     * dispatches a step.
     */
    private int resultCode;
    /**
     * Cached pool that runs each step's task and the parsing lambdas that listeners submit, so
     * JSON parsing and cache writes stay off the thread that delivers responses.
     */
    private ExecutorService executor;
    /**
     * Number of completions the current step needs. It stays 0 for steps that make a single
     * request; the upload steps set it to their item count.
     */
    private AtomicInteger expectedCount;
    /**
     * Calls to onTaskDone since the last resetCounters.
     */
    private AtomicInteger completedCount;
    /**
     * Receives step codes and the shift payload. It is created in onCreate, and every dispatch
     * goes through it.
     */
    private MainHandler handler;

    /**
     * Ends the run. It logs one analytics event per outcome, and only a successful run stores a
     * new sync timestamp and reports the cached counts. The final code goes to the PendingIntent
     * before stopSelf. A cancelled PendingIntent only prints its exception.
     */
    private void finishSync() {
        switch (resultCode) {
            case RESULT_SYNC_CANCELED:
                Analytics.logEvent(
                        "papp_sync_cancel");
                break;
            case RESULT_SYNC_ERROR:
                Analytics.logEvent(
                        "sync_error");
                Analytics.logEvent(
                        "papp_sync_error");
                break;
            case RESULT_SYNC_NO_CONNECTION:
                Analytics.logEvent(
                        "papp_sync_error");
                break;
            case RESULT_SYNC_OK:
                // Only a successful run leaves a timestamp, because startSync cleared the previous
                // one.
                CacheManager.setSyncTimestamp(Clock.now());
                Analytics.logEvent(
                        "sync_ok");
                Analytics.logEvent(
                        "papp_sync_success");
                reportCounts();
                break;
        }
        try {
            if (pendingIntent != null) {
                // resultCode is sent as the PendingIntent's result code, the same channel
                // handleSyncMessage uses for step codes.
                pendingIntent.send(resultCode);
            }
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
        // Stops the service. onDestroy then cancels any Volley requests still tagged with
        // SERVICE_SYNC_TAG.
        stopSelf();
    }

    /**
     * Returned by onBind, so bound clients call getService and then cancelSync or getBatchIndex.
     */
    private final IBinder binder = new SyncBinder();

    /**
     * Called from the shift step's pool thread, before that step's onTaskDone. Both messages go to
     * the same handler in FIFO order, so the shift is saved before the order category step starts.
     */
    private synchronized void postPayload(Shift shift) {
        MainHandler mainHandler = handler;
        mainHandler.sendMessage(mainHandler
                .obtainMessage(MSG_PAYLOAD_UPDATED, shift));
    }

    /**
     * Records one finished request of the current step. It is synchronized because callbacks
     * arrive from Volley and pool threads at the same time. Example: the order step with 3 pending
     * orders sets expectedCount to 3. The third call raises completedCount to 3, which is >= 3, so
     * step 3 is posted. Single-request steps leave expectedCount at 0, so their one call advances
     * at once. A false result marks the run as failed but still advances it.
     */
    private synchronized void onTaskDone(boolean isSuccess) {
        // A failure never overrides a cancel, so a callback that arrives late after cancelSync
        // keeps the canceled outcome.
        if (!isSuccess && resultCode != RESULT_SYNC_CANCELED) {
            resultCode = RESULT_SYNC_ERROR;
        }
        if (completedCount.incrementAndGet() >= expectedCount.get()) {
            // The new batch index is sent as the message code, so the next step is the one whose
            // MSG_ value is one higher, except that the integrations step goes on to the loyalty
            // step and that one to the finish.
            handler.sendEmptyMessage(batchIndex.updateAndGet(i -> i == MSG_INTEGRATIONS_UPDATED ? MSG_BONUS_PROGRAM_UPDATED
                    : i == MSG_BONUS_PROGRAM_UPDATED ? MSG_FINISH_SYNC : i + 1));
        }
    }

    /**
     * Zeroes both counters in place, creating them on first use. Every step task calls it before
     * issuing requests, so a step starts counting from 0 rather than from the previous step's
     * totals.
     */
    private void resetCounters() {
        if (expectedCount == null) {
            expectedCount = new AtomicInteger(0);
        } else {
            expectedCount.set(0);
        }
        if (completedCount == null) {
            completedCount = new AtomicInteger(0);
        } else {
            completedCount.set(0);
        }
    }

    /**
     * Prepares a fresh run: the outcome is OK, both counters are 0, and batchIndex is a new
     * counter at 0. It is called from onCreate and again at each startSync.
     */
    private void markSyncOk() {
        resultCode = RESULT_SYNC_OK;
        resetCounters();
        createBatchCounter();
    }

    private void createBatchCounter() {
        batchIndex = new AtomicInteger(0);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Sets up the shared objects once per service instance: the Volley client, the cache for the
     * stored client id if there is one, the pool, and the handler. CacheManager is initialized
     * only for a non-empty client, and startSync ends the run with an error when it was not.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        VolleyApiClient.getInstance(LibApp.getContext());
        String client = LibHelper.getClient();
        if (!TextUtils.isEmpty(client)) {
            CacheManager.init(LibApp.getContext(), client);
        }
        executor = Executors.newCachedThreadPool();
        // Handler() binds to the Looper of the creating thread. onCreate runs on the main thread,
        // so step dispatch and shift saving happen there.
        handler = new MainHandler(this);
        // Creates the counters before any task can call onTaskDone.
        markSyncOk();
    }

    /**
     * Cancels the requests of this run that are still outstanding, so their callbacks do not run
     * after the service has stopped.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        VolleyApiClient.cancelRequests(SERVICE_SYNC_TAG);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        CacheManager.resetCaches();
    }

    /**
     * Each start begins a new run that reports to the start Intent's PendingIntent.
     * START_NOT_STICKY keeps the system from restarting the service after it is killed, so an
     * interrupted run is not resumed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            pendingIntent = intent.getParcelableExtra(ARG_PENDING_INTENT);
        }
        // Reloads the API host before the first request of the run.
        LibApp.reloadApiHost();
        if (LibHelper.isNetworkAvailable()) {
            startSync();
        } else {
            // Without a network, no step runs: the caller gets RESULT_SYNC_NO_CONNECTION and the
            // service stops.
            resultCode = RESULT_SYNC_NO_CONNECTION;
            finishSync();
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Each syncX method only hands a new task to the pool. The task receives this service and
     * clears its own reference once its requests are issued, and its listener keeps a reference
     * until it reports.
     */
    private void syncClients() {
        executor.submit(new ClientSyncTask(this));
    }

    private void syncDocuments() {
        executor.submit(new DocumentSyncTask(this));
    }

    private void syncPendingOrders() {
        executor.submit(new PendingOrderSyncTask(this));
    }

    /**
     * Starts a run. It clears the previous sync timestamp, resets the outcome and counters, ages
     * out the images folder, and posts step 1. If CacheManager was never initialized because no
     * client was stored at onCreate, the run ends at once with RESULT_SYNC_ERROR.
     */
    private void startSync() {
        Analytics.logEvent(
                "papp_sync_start");
        CacheManager.clearSyncTimestamp();
        markSyncOk();
        if (CacheManager.isInitialized()) {
            File imagesDir = VolleyApiClient.getImagesDir();
            if (imagesDir != null && imagesDir.exists()) {
                // Math.abs also expires a folder dated in the future. Example: a folder last
                // changed 31 days ago gives 2678400000 ms, which is over the 30-day limit, so it
                // is emptied and removed. Step 12 later requests the header and footer images of
                // the order items again.
                if (Math.abs(Clock.now() - imagesDir.lastModified()) > IMAGE_CACHE_LIFETIME_MSEC) {
                    // The contents are deleted first because File.delete removes only an empty
                    // directory.
                    deleteContents(imagesDir);
                    boolean isDeletionSuccess = imagesDir.delete();
                    if (!isDeletionSuccess) {
                        Logger2.warn("Папка с фотографиями не удалилась!");
                    }
                }
            }
            // Step 1 is posted rather than called, so it runs in the handler's turn after
            // onStartCommand returns.
            batchIndex.set(1);
            handler.sendEmptyMessage(batchIndex.get());
        } else {
            resultCode = RESULT_SYNC_ERROR;
            finishSync();
        }
    }

    /**
     * Deletes depth-first, removing a subfolder's files before the subfolder itself. Failed
     * deletions are ignored. listFiles returns null for a folder it cannot read, and that ends the
     * recursion there.
     */
    private static void deleteContents(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteContents(file);
                }
                file.delete();
            }
        }
    }

    /**
     * Sends the cached counts as user properties. Each property is built in its own try block, so
     * one failure does not drop the others. The "staff" value is the size of
     * CacheManager.getStaffWithoutRate().
     */
    private void reportCounts() {
        JSONArray props = new JSONArray();
        try {
            JSONObject prop = new JSONObject();
            prop.put("op", "update_or_create");
            prop.put("key", "catalog");
            prop.put("value", String.valueOf(CacheManager.getProducts().size()));
            props.put(prop);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            JSONObject prop = new JSONObject();
            prop.put("op", "update_or_create");
            prop.put("key", "stores");
            prop.put("value", String.valueOf(CacheManager.getStores().size()));
            props.put(prop);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        try {
            JSONObject prop = new JSONObject();
            prop.put("op", "update_or_create");
            prop.put("key", "staff");
            prop.put("value", String.valueOf(CacheManager.getStaffWithoutRate().size()));
            props.put(prop);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // Sent under the current username with no callback, so the outcome of this request is
        // never checked.
        VolleyApiClient.postUserProps(
                SERVICE_SYNC_TAG,
                LibHelper.getUsername(),
                props,
                null);
    }

    /**
     * Runs on the handler's thread for each code. It starts the matching task, which reports back
     * through onTaskDone, and then forwards the code to the PendingIntent as progress. The order
     * of the cases does not matter, only the code values.
     */
    private void handleSyncMessage(Message message) {
        // After cancelSync, any step message still queued is dropped here instead of starting
        // its task, because cancelSync has already finished the run.
        if (resultCode == RESULT_SYNC_CANCELED) {
            return;
        }
        // A null message ends the run with whatever outcome it has at that point.
        if (message == null) {
            finishSync();
        } else {
            switch (message.what) {
                case MSG_CLIENT_UPDATED:
                    syncClients();
                    break;
                case MSG_ORDER_UPDATED:
                    syncPendingOrders();
                    break;
                case MSG_DOCUMENT_UPDATED:
                    syncDocuments();
                    break;
                case MSG_CLIENT_ACCOUNT_UPDATED:
                    syncCreditClients();
                    break;
                case MSG_STORE_UPDATED:
                    syncStores();
                    break;
                case MSG_SEARCH_DOCUMENTS:
                    searchDocuments();
                    break;
                case MSG_PRODUCT_UPDATED:
                    syncProducts();
                    break;
                case MSG_TAG_UPDATED:
                    syncTags();
                    break;
                case MSG_FUND_ACCOUNT_UPDATED:
                    syncAccounts();
                    break;
                case MSG_DISCOUNT_UPDATED:
                    syncDiscounts();
                    break;
                case MSG_PRICE_LIST_UPDATED:
                    syncPriceLists();
                    break;
                case MSG_IMAGES_UPDATED:
                    syncImages();
                    break;
                case MSG_PROFILE_UPDATED:
                    syncProfile();
                    break;
                case MSG_SHIFT_UPDATED:
                    syncShifts();
                    break;
                case MSG_CHEQUE_TEMPLATE_UPDATED:
                    syncOrderCategories();
                    break;
                case MSG_BONUS_PROGRAM_UPDATED:
                    syncLoyalty();
                    break;
                case MSG_INTEGRATIONS_UPDATED:
                    syncIntegrations();
                    break;
                case MSG_FINISH_SYNC:
                    finishSync();
                    break;
                case MSG_GROUP_UPDATED:
                    syncGroups();
                    break;
                // Saves the open shift found by the shift step. This is not a step: it starts no
                // task and does not move batchIndex.
                case MSG_PAYLOAD_UPDATED:
                    LibHelper.saveShift((Shift) message.obj);
                    break;
                // An unknown code starts no task, so nothing calls onTaskDone and the run does not
                // advance past it.
                default:
                    Logger2.warn(
                            "Неизвестное состояние синхронизации: " + message.what);
            }
            // The finish code is not forwarded because finishSync has already sent the final
            // result. Every other code, including MSG_PAYLOAD_UPDATED, reaches the PendingIntent
            // as progress.
            if (message.what != MSG_FINISH_SYNC) {
                try {
                    if (pendingIntent != null) {
                        pendingIntent.send(message.what);
                    }
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void syncAccounts() {
        executor.submit(new AccountSyncTask(this));
    }

    private void syncTags() {
        executor.submit(new TagSyncTask(this));
    }

    private void syncCreditClients() {
        executor.submit(new CreditClientSyncTask(this));
    }

    private void searchDocuments() {
        executor.submit(new DocumentSearchTask(this));
    }

    private void syncIntegrations() {
        executor.submit(new IntegrationSyncTask(this));
    }

    private void syncLoyalty() {
        executor.submit(new LoyaltySyncTask(this));
    }

    private void syncProducts() {
        executor.submit(new ProductSyncTask(this));
    }

    private void syncProfile() {
        executor.submit(new ProfileSyncTask(this));
    }

    private void syncImages() {
        executor.submit(new ImageSyncTask(this));
    }

    private void syncShifts() {
        executor.submit(new ShiftSyncTask(this));
    }

    private void syncOrderCategories() {
        executor.submit(new OrderCategorySyncTask(this));
    }

    private void syncDiscounts() {
        executor.submit(new DiscountSyncTask(this));
    }

    private void syncStores() {
        executor.submit(new StoreSyncTask(this));
    }

    private void syncPriceLists() {
        executor.submit(new PriceListSyncTask(this));
    }

    private void syncGroups() {
        executor.submit(new GroupSyncTask(this));
    }

    /**
     * Local binder that returns the running service itself, so clients in the same process call
     * its public methods directly.
     */
    public class SyncBinder extends Binder {

        public ServiceSync getService() {
            return ServiceSync.this;
        }
    }

    /**
     * Ends the run at once with RESULT_SYNC_CANCELED. stopSelf leads to onDestroy, which cancels
     * requests in flight, and handleSyncMessage drops any step message still queued.
     */
    public void cancelSync() {
        resultCode = RESULT_SYNC_CANCELED;
        finishSync();
    }

    /**
     * Current step code for a bound client: for example 7 while products sync, 20 during the
     * loyalty step and 18 once the run finishes. It is 0 before a run starts.
     */
    public int getBatchIndex() {
        return batchIndex != null ? batchIndex.get() : 0;
    }

    /**
     * Forwards every message to handleSyncMessage through a weak reference, so queued messages do
     * not keep the service object reachable. Messages that arrive after the service is collected
     * are dropped.
     */
    static private class MainHandler extends Handler {

        private WeakReference serviceRef;

        MainHandler(ServiceSync context) {
            super();
            serviceRef = new WeakReference(context);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ServiceSync ServiceSync = (ServiceSync) serviceRef.get();
            if (ServiceSync != null) {
                ServiceSync.handleSyncMessage(msg);
            }
        }
    }

    /**
     * Step 1. Uploads local clients that are not yet synced and records in clientIdCache which id
     * their documents should use. The whole clients cache is cleared before uploading, and only a
     * client whose request fails at the network level is written back into it.
     */
    static private class ClientSyncTask implements Runnable {

        private ServiceSync syncService;

        ClientSyncTask(ServiceSync service) {
            syncService = service;
        }

        @Override
        public void run() {
            syncService.resetCounters();
            List<Client> clients = CacheManager.getClients();

            CacheManager.clearCache("cache_clients");
            ArrayList<Client> clientsToSend = new ArrayList<>();
            String defClientId = "";
            // Clients with a null or empty id are skipped. A default client counts only if its id
            // is not a temporary local one, and if several qualify, the last one wins.
            for (Client client : clients) {
                if (client != null && !TextUtils.isEmpty(client.getId())) {

                    if (!client.isSynced()) {
                        clientsToSend.add(client);
                    }
                    if (client.isDefault() && !client.getId().contains("prefix_temp_id")) {
                        defClientId = client.getId();
                    }
                }
            }

            for (Client client : clientsToSend) {
                // Each unsynced client first points to the default client's id, which may be
                // empty. Its listener later replaces that value, and step 3 reads the result.
                clientIdCache.put(client.getId(), defClientId);
            }

            clientIdCache.put("key_def_client_id", defClientId);

            // One completion is expected per client to upload. With none, expected and completed
            // are both 0 and the step finishes immediately.
            syncService.expectedCount.set(clientsToSend.size());
            if (syncService.expectedCount.get() == syncService.completedCount.get()) {
                syncService.onTaskDone(true);
            } else {
                // Requests are spaced 100 ms apart on this pool thread.
                for (int i = 0, size = clientsToSend.size(); i < size; ++i) {
                    Client client = clientsToSend.get(i);
                    VolleyApiClient.createClient(
                            SERVICE_SYNC_TAG,
                            client.toJson(),
                            UUID.randomUUID().toString(),
                            new ClientSyncListener(syncService, client));
                    try {
                        TimeUnit.MILLISECONDS.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The task releases the service; each ClientSyncListener keeps its own reference until
            // it reports.
            syncService = null;
        }

        /**
         * Reports exactly one completion per uploaded client, then clears its references.
         */
        private static class ClientSyncListener implements VolleyApiClient.ApiCallback {

            private ServiceSync syncService;
            private Client client;

            ClientSyncListener(ServiceSync service, Client client) {
                syncService = service;
                this.client = client;
            }

            @Override
            public void onResponse(JSONObject response) {
                // A rejected create, meaning status false or a null response, is logged and still
                // counted as success, so it does not fail the run. The client keeps its
                // default-client mapping and is not put back into the cache.
                if (response != null && response.optBoolean("status", false)) {
                    JSONObject dataObj = response.optJSONObject("data");
                    if (dataObj != null) {
                        String id = dataObj.optString("_id", "");
                        if (!TextUtils.isEmpty(id)) {
                            // Maps the temporary id to the server's "_id". A response without an
                            // id leaves the default-client mapping in place.
                            clientIdCache.put(client.getId(), id);
                            Analytics.logEvent(
                                    "papp_client_created",
                                    "name",
                                    client.getName());
                        }
                    }
                } else {
                    ErrorReporter.report(response);
                    String error = "";
                    if (response != null) {
                        error = response.optString("error", "");
                    }
                    Analytics.logEvent(
                            "papp_sync_send_client_error",
                            "name",
                            client.getName(),
                            "response",
                            String.valueOf(response),
                            "error",
                            error);
                }
                syncService.onTaskDone(true);

                release();
            }

            private void release() {
                syncService = null;
                client = null;
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // The empty mapping makes step 3 skip this client's documents in this run.
                // Re-adding the client to the cache keeps it for the next run's upload.
                clientIdCache.put(client.getId(), "");
                CacheManager.addOrUpdateClient(client);
                Logger2.exception(error);
                String errorURL = String.format(
                        Locale.US,
                        VolleyApiClient.clientsUrl,
                        LibHelper.getClient(),
                        "");
                Logger2.log(
                        "Error for [POST] \"" +
                                errorURL +
                                "\" msg: " +
                                error.getMessage());
                syncService.onTaskDone(false);

                release();
            }
        }
    }

    /**
     * Step 2. Replays orders that could not be sent earlier. A stored string that parses as a JSON
     * object is sent as an order with its "uuid". A string that parses as a JSON array is sent as
     * a money operation. The queue is cleared first and refilled only by requests that fail at the
     * network level.
     */
    static private class PendingOrderSyncTask implements Runnable {

        private ServiceSync syncService;

        PendingOrderSyncTask(ServiceSync service) {
            syncService = service;
        }

        @Override
        public void run() {
            syncService.resetCounters();
            Set<String> orders = CacheManager.getNoSendOrders();
            CacheManager.clearCache("cache_nosend_orders");
            // Each stored string yields exactly one onTaskDone call: from its listener, or
            // directly when it is neither an object nor an array.
            syncService.expectedCount.set(orders.size());
            if (syncService.expectedCount.get() == syncService.completedCount.get()) {
                syncService.onTaskDone(true);
            } else {
                for (String order : orders) {
                    try {
                        JSONObject orderObj = new JSONObject(order);
                        VolleyApiClient.createOrder(
                                SERVICE_SYNC_TAG,
                                orderObj,
                                orderObj.optString("uuid", null),
                                new PendingOrderSyncListener(syncService, order));
                        try {
                            TimeUnit.MILLISECONDS.sleep(UPLOAD_ORDER_TIMEOUT);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        try {
                            // не объект, а массив — отправляется как денежная операция
                            new JSONArray(order);
                            VolleyApiClient.postMoneyOperation(SERVICE_SYNC_TAG, order,
                                    new PendingOrderSyncListener(syncService, order));
                            try {
                                TimeUnit.MILLISECONDS.sleep(UPLOAD_ORDER_TIMEOUT);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A string that is neither kind is counted as a failure and lost,
                            // since the queue was already cleared.
                            syncService.onTaskDone(false);
                        }
                    }
                }
            }
            syncService = null;
        }

        private static class PendingOrderSyncListener implements VolleyApiClient.ApiCallback {

            private ServiceSync syncService;
            private String order;

            PendingOrderSyncListener(ServiceSync service, String order) {
                syncService = service;
                this.order = order;
            }

            @Override
            public void onResponse(JSONObject response) {
                // A rejected order is only logged and counts as success; it is not queued again.
                if (response == null || !response.optBoolean("status", false)) {
                    String error = "";
                    if (response != null) {
                        error = response.optString("error", "");
                    }
                    Analytics.logEvent(
                            "papp_sync_send_order_error",
                            "order",
                            order,
                            "response",
                            String.valueOf(response),
                            "error",
                            error);
                }
                syncService.onTaskDone(true);

                release();
            }

            private void release() {
                syncService = null;
                order = null;
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure puts the raw string back into the queue for the next run.
                CacheManager.addNoSendOrder(order);
                Logger2.exception(error);
                String errorURL = String.format(
                        Locale.US,
                        VolleyApiClient.ordersUrl,
                        LibHelper.getClient(),
                        Clock.now());
                Logger2.log(
                        "Error for [POST] \"" +
                                errorURL +
                                "\" msg: " +
                                error.getMessage());
                syncService.onTaskDone(false);

                release();
            }
        }
    }

    /**
     * Step 3. Uploads unsynced sale and return documents after resolving temporary client ids
     * through clientIdCache, and prunes synced documents from the cache. Only documents whose
     * staff id equals the logged-in username are sent. Other users' documents count as done and
     * stay cached.
     */
    static private class DocumentSyncTask implements Runnable {

        private ServiceSync syncService;

        DocumentSyncTask(ServiceSync service) {
            syncService = service;
        }

        @Override
        public void run() {
            syncService.resetCounters();
            List<Document> documents = CacheManager.getDocuments();
            ArrayList<Document> docsToSend = new ArrayList<>();
            String username = LibHelper.getUsername();
            Set<String> deletableIds = new HashSet<>();
            for (Document doc : documents) {
                if (doc == null) {
                    continue;
                }
                if (doc.isSynced()) {
                    deletableIds.add(doc.getUuid());
                } else {
                    docsToSend.add(doc);
                }
            }

            // When there is something to send, only synced documents are removed, so unsent ones
            // stay cached. When there is nothing to send, the whole documents cache is cleared,
            // including null entries.
            if (!docsToSend.isEmpty()) {
                CacheManager.removeDocuments(deletableIds);
            } else {
                CacheManager.clearCache("cache_documents");
            }

            syncService.expectedCount.set(docsToSend.size());
            if (syncService.expectedCount.get() == syncService.completedCount.get()) {
                syncService.onTaskDone(true);
                CacheManager.clearCache("cache_documents");
            } else {
                // Documents are uploaded in ProductSort.DOCUMENTS order, at most one every 5
                // seconds.
                Collections.sort(docsToSend, ProductSort.DOCUMENTS);
                for (int i = 0, size = docsToSend.size(); i < size; ++i) {
                    Document doc = docsToSend.get(i);
                    boolean needSend = false;
                    DocumentType documentType = doc.getParams().getType();
                    // Sets needSend and resolves the client id: a sale keeps its client in the
                    // target, a return in the source. Example for a sale with default client "d1":
                    // an empty target becomes "d1"; a temporary id mapped to "s9" becomes "s9"; a
                    // temporary id mapped to "" is skipped. A temporary id missing from the map
                    // falls back to "d1". Non-temporary ids are kept. Without a default id,
                    // fallbacks are skipped. Other types are logged and not sent.
                    switch (documentType) {
                        case SALE:
                            String clientId = doc.getTarget().getId();
                            if (TextUtils.isEmpty(clientId)) {
                                // клиент не указан — подставляется клиент по умолчанию
                                clientId = (String) clientIdCache.get("key_def_client_id");
                                if (TextUtils.isEmpty(clientId)) {
                                    break;
                                }
                                doc.getTarget().setId(clientId);
                                needSend = true;
                                break;
                            }
                            if (clientId.contains("prefix_temp_id")) {
                                String realClientId = (String) clientIdCache.get(clientId);
                                if (TextUtils.isEmpty(realClientId)) {
                                    // клиент не был создан на сервере — документ не отправляется
                                    if (clientIdCache.containsKey(clientId)) {
                                        break;
                                    }

                                    // The map has no entry for this temporary id, so the document
                                    // is assigned to the default client instead.
                                    clientId = (String) clientIdCache.get("key_def_client_id");
                                    if (TextUtils.isEmpty(clientId)) {
                                        break;
                                    }

                                    doc.getTarget().setId(clientId);
                                } else {
                                    doc.getTarget().setId(realClientId);
                                }
                            }
                            needSend = true;
                            break;
                        case RETURN_SALE:
                            clientId = doc.getSource().getId();
                            if (TextUtils.isEmpty(clientId)) {
                                // клиент не указан — подставляется клиент по умолчанию
                                clientId = (String) clientIdCache.get("key_def_client_id");
                                if (TextUtils.isEmpty(clientId)) {
                                    break;
                                }
                                doc.getSource().setId(clientId);
                                needSend = true;
                                break;
                            }
                            if (clientId.contains("prefix_temp_id")) {

                                String realClientId = (String) clientIdCache.get(clientId);
                                if (TextUtils.isEmpty(realClientId)) {
                                    // клиент не был создан на сервере — документ не отправляется
                                    if (clientIdCache.containsKey(clientId)) {
                                        break;
                                    }
                                    clientId = (String) clientIdCache.get("key_def_client_id");
                                    if (TextUtils.isEmpty(clientId)) {
                                        break;
                                    }
                                    doc.getSource().setId(clientId);
                                    needSend = true;
                                    break;
                                }
                                doc.getSource().setId(realClientId);
                            }
                            needSend = true;
                            break;
                        default:
                            Logger2.warn(
                                    "default: " + documentType);
                    }

                    Logger2.verbose("TEST", "from SendDocsRunnable");
                    JSONObject jsonDoc = doc.toDataJson();
                    // A document is uploaded only when its client id was resolved and toDataJson
                    // returned a body. Otherwise it counts as a failed completion and stays
                    // cached.
                    boolean isCorrect = needSend && jsonDoc != null;
                    if (isCorrect) {
                        // Documents whose staff id differs from the current username count as done
                        // without a request and without the 5-second pause.
                        boolean needSendToServer = TextUtils.equals(doc.getStaffId(), username);
                        if (needSendToServer) {
                            VolleyApiClient.createDocument(
                                    SERVICE_SYNC_TAG,
                                    doc,
                                    documentType,
                                    jsonDoc,
                                    new DocumentSyncListener(syncService, doc));
                            try {
                                TimeUnit.MILLISECONDS.sleep(UPLOAD_DOCUMENT_TIMEOUT);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            syncService.onTaskDone(true);
                        }
                    } else {
                        syncService.onTaskDone(false);
                    }
                }
            }
            syncService = null;
        }

        /**
         * Handles the result of one document upload. It keeps the document and the time the
         * listener was created, so it can remove the cached document and report how long the
         * upload took.
         */
        private static class DocumentSyncListener implements VolleyApiClient.ApiCallback {

            private ServiceSync syncService;
            private Document document;
            private long startTime;

            DocumentSyncListener(ServiceSync service, Document document) {
                syncService = service;
                this.document = new Document(document);
                // Start of the interval sent as waitingTime in the upload metrics.
                startTime = Clock.now();
            }

            @Override
            public void onResponse(JSONObject response) {
                boolean status = response != null && response.optBoolean("status", false);
                // On success, the step's completion is counted first, then the document leaves the
                // cache and the metrics are sent.
                if (status) {
                    syncService.onTaskDone(true);
                    CacheManager.removeDocument(document);
                    sendDocumentRequest(
                            document,
                            CacheManager.getPrinter() != null,
                            DeviceMode.getMode() != -1,
                            Clock.now() - startTime,
                            /* success */ true);
                } else {
                    String error = "";
                    if (response != null) {
                        error = response.optString("error", "");
                    }
                    try {
                        Analytics.logEvent(
                                "papp_sync_send_document_error",
                                "number",
                                document.getNumber(),
                                "uuid",
                                document.getUuid(),
                                "error",
                                error);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Errors "508" and "409" are treated as done: the document is removed from the
                    // cache and not retried. Any other error leaves the document cached for the
                    // next run and marks the run as failed.
                    if (TextUtils.equals(error, "508") || TextUtils.equals(error, "409")) {
                        syncService.onTaskDone(true);
                        CacheManager.removeDocument(document);
                    } else {
                        syncService.onTaskDone(false);
                    }
                }

                release();
            }

            /**
             * Sends a "createDocument" metrics event built by Document.buildMetrics. deviceName is
             * the device mode as text, and only when a mode is set (not -1). katMarkUsed is true
             * if any item's product requires marking. The response is only logged.
             */
            private void sendDocumentRequest(
                    Document document,
                    boolean printerEnabled,
                    boolean channelEnabled,
                    long waitingTime,
                    boolean success) {
                String deviceName = channelEnabled ? String.valueOf(DeviceMode.getMode()) : null;
                boolean katMarkUsed = false;
                for (DocumentItem item : document.getItems()) {
                    if (item.getProduct().isMarkingRequired()) {
                        katMarkUsed = true;
                        break;
                    }
                }
                VolleyApiClient.sendMetrics(
                        SERVICE_SYNC_TAG,
                        LibHelper.buildEvent(
                                "createDocument",
                                document.buildMetrics(printerEnabled,
                                        channelEnabled,
                                        waitingTime,
                                        success,
                                        deviceName,
                                        katMarkUsed)),
                        new VolleyApiClient.ApiCallback() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Logger2.info(
                                        String.valueOf(response));
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Logger2.exception(error);
                            }
                        });
            }

            private void release() {
                syncService = null;
                document = null;
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure leaves the document cached and marks the run as failed. The
                // logged URL uses "sales" for a sale and "return_sales" for any other type.
                Logger2.exception(error);
                try {
                    Analytics.logEvent(
                            "papp_sync_send_document_error",
                            "number",
                            document.getNumber(),
                            "uuid",
                            document.getUuid(),
                            "error",
                            error.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String errorURL = String.format(
                        Locale.US,
                        VolleyApiClient.documentsUrl,
                        LibHelper.getClient(),
                        (document.getParams().getType() == DocumentType.SALE) ? "sales" : "return_sales");
                Logger2.log(
                        "Error for [POST] \"" +
                                errorURL +
                                "\" msg: " +
                                error.getMessage());
                syncService.onTaskDone(false);

                release();
            }
        }
    }

    /**
     * Step 4. Downloads the full client list from the server in pages of 5000, stores it, and
     * refreshes the default client id in clientIdCache.
     */
    static private class CreditClientSyncTask implements Runnable {

        private ServiceSync syncService;

        CreditClientSyncTask(ServiceSync service) {
            syncService = service;
        }

        @Override
        public void run() {
            syncService.resetCounters();
            VolleyApiClient.getClients(
                    SERVICE_SYNC_TAG,
                    0,
                    SERVICE_SYNC_COUNT_REQUEST,
                    new CreditClientSyncListener(syncService));
            syncService = null;
        }

        /**
         * One instance serves every page, so clients and offset accumulate across responses.
         */
        private static class CreditClientSyncListener implements VolleyApiClient.ApiCallback {

            private ServiceSync syncService;
            private ArrayList<Client> clients = new ArrayList<>();
            int offset = 0;

            CreditClientSyncListener(ServiceSync service) {
                syncService = service;
            }

            @Override
            public void onResponse(final JSONObject response) {
                Log.v(
                        "CREDIT",
                        "full response >> " + response);
                final boolean status = response != null && response.optBoolean("status", false);
                if (status) {
                    // Parsing runs on the pool, and this lambda also requests the next page when
                    // one is needed.
                    syncService.executor.submit(() -> {
                        JSONArray dataArray = response.optJSONArray("data");
                        if (dataArray != null) {
                            for (int i = 0, size = dataArray.length(); i < size; ++i) {
                                Log.v(
                                        "CREDIT",
                                        "client >> " + dataArray.optJSONObject(i));
                                Client client = Client.fromJson(dataArray.optJSONObject(i));
                                if (client != null) {
                                    clients.add(client);
                                    if (client.isDefault()) {
                                        // Replaces the default client id set in step 1. Step 1 of
                                        // the next run sets it again from the local cache.
                                        clientIdCache.put("key_def_client_id", client.getId());
                                    }
                                }
                            }

                            // Example: 12000 clients arrive as pages of 5000, 5000 and 2000 at
                            // offsets 0, 5000 and 10000, and the short last page ends the paging.
                            // With exactly 10000 clients, a third, empty page is requested before
                            // saving.
                            offset += SERVICE_SYNC_COUNT_REQUEST;
                            if (dataArray.length() == SERVICE_SYNC_COUNT_REQUEST) {
                                VolleyApiClient.getClients(
                                        SERVICE_SYNC_TAG,
                                        offset,
                                        SERVICE_SYNC_COUNT_REQUEST,
                                        CreditClientSyncListener.this);
                                return;
                            }
                        }

                        // Reached after the last page, or when a page has no data array. The
                        // clients gathered so far are saved.
                        CacheManager.saveClientsAsync(clients);
                        syncService.onTaskDone(true);

                        syncService = null;
                    });
                } else {
                    // A failed page ends the step without saving the pages already received.
                    syncService.onTaskDone(false);

                    release();

                    ErrorReporter.report(response);
                    JSONObject details = new JSONObject();
                    try {
                        details.put("response", response);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            private void release() {
                syncService = null;
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                String errorURL = String.format(
                        Locale.US,
                        VolleyApiClient.clientsUrl,
                        LibHelper.getClient(),
                        "");
                Logger2.log(
                        "Error for [GET] \"" +
                                errorURL +
                                "\" msg: " +
                                error.getMessage());
                syncService.onTaskDone(false);

                release();

                Logger2.exception(error);
            }
        }
    }

    /**
     * Step 13. Loads the user profile and copies it into SharedPreferences, CacheManager and
     * AppState. A profile cached under a key built from the stored login and password stands in
     * when the server cannot be reached, or when it answers with an error other than "501", "505"
     * or "506".
     */
    static private class ProfileSyncTask implements Runnable {

        private ServiceSync syncService;

        ProfileSyncTask(ServiceSync service) {
            syncService = service;
        }

        @Override
        public void run() {
            syncService.resetCounters();
            VolleyApiClient.getProfile(SERVICE_SYNC_TAG, new ProfileSyncListener(syncService));
            syncService = null;
        }

        private static class ProfileSyncListener implements VolleyApiClient.ApiCallback {

            private ServiceSync syncService;

            ProfileSyncListener(ServiceSync service) {
                syncService = service;
            }

            @Override
            public void onResponse(JSONObject response) {
                // On a failed response, the cached profile may replace it: errors "501", "505" and
                // "506" delete the cached profile, while any other error or a null response loads
                // it. Without preferences, no substitution is tried.
                if (response == null || !response.optBoolean("status", false)) {
                    JSONObject details = new JSONObject();
                    try {
                        details.put("response", response);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    SharedPreferences sharedPrefs = LibApp.getPreferences();
                    if (sharedPrefs != null) {
                        String key = NumberUtils.profileKey(
                                sharedPrefs.getString(PREF_LOGIN, ""),
                                sharedPrefs.getString(PREF_PASS, ""));
                        if (response != null) {
                            switch (response.optString("error", "")) {
                                case "501":
                                case "505":
                                case "506":
                                    CacheManager.removeProfile(key);
                                    break;
                                default:
                                    // при других ошибках используется сохраненный профиль
                                    response = CacheManager.getProfile(key);
                                    break;
                            }
                        } else {
                            response = CacheManager.getProfile(key);
                        }
                    }
                }
                // Checked again because response may now be the cached profile; a valid one is
                // parsed on the pool.
                if (response != null && response.optBoolean("status", false)) {
                    final JSONObject profile = response;
                    syncService.executor.submit(() -> parseProfile(profile));
                } else {
                    syncService.onTaskDone(false);

                    release();

                    ErrorReporter.report(response);
                    // Error "506" also stamps PREF_STOPED with the current time and removes the
                    // cached profile.
                    if (response != null && "506".equals(response.optString("error", ""))) {
                        SharedPreferences sharedPrefs = LibApp.getPreferences();
                        if (sharedPrefs != null) {
                            String login = sharedPrefs.getString(PREF_LOGIN, "");
                            String password = sharedPrefs.getString(PREF_PASS, "");
                            sharedPrefs.edit().putLong(PREF_STOPED, Clock.timestamp()).apply();
                            CacheManager.removeProfile(NumberUtils.profileKey(login, password));
                        }
                    }
                }
            }

            /**
             * Reads data[0] as the user. Its "positions" object is keyed by client id: that entry
             * supplies role, invite and stop times, permissions, and a "data" object with
             * settings, billing, tariff, staff and restrictions. Every value has a default when
             * missing, so a sparse profile still writes every preference.
             */
            private void parseProfile(JSONObject response) {
                Log.v(
                        "MARK",
                        "profile received");
                final boolean success;
                JSONArray dataArray = response.optJSONArray("data");
                JSONObject dataObj = null;
                if (dataArray != null) {
                    dataObj = dataArray.optJSONObject(0);
                }
                success = dataObj != null;
                if (success) {
                    // достаем интересующие значения из переданных данных
                    SharedPreferences sharedPrefs = LibApp.getPreferences();
                    // логин и пароль
                    String login = "";
                    String password = "";
                    if (sharedPrefs != null) {
                        login = sharedPrefs.getString(PREF_LOGIN, "");
                        password = sharedPrefs.getString(PREF_PASS, "");
                    }
                    String udsToken = dataObj.isNull("uds_api_key") ? "" : dataObj.optString(
                            "uds_api_key",
                            "");
                    String udsCompanyId = dataObj.isNull("uds_company_id") ? "" : dataObj.optString(
                            "uds_company_id",
                            "");
                    String markirovkaToken = dataObj.isNull("markirovka_api_key") ? "" : dataObj.optString(
                            "markirovka_api_key",
                            "");
                    // The response is cached under the login/password key before the rest is read,
                    // so a later run can fall back to it.
                    CacheManager.saveProfile(NumberUtils.profileKey(login, password), response);
                    JSONObject positions = dataObj.optJSONObject("positions");
                    String client = "";
                    JSONObject clientObj = null;
                    if (positions != null) {
                        JSONArray names = positions.names();
                        if (names != null) {
                            // Only the first key of positions is used as the client id. Without
                            // positions the client id is empty.
                            client = names.optString(0, "");
                        }
                        if (!TextUtils.isEmpty(client)) {
                            clientObj = positions.optJSONObject(client);
                        }
                    }
                    String role = "";
                    Long stoped = null;
                    long invitedDate = 0;
                    JSONObject clientDataObj = null;
                    JSONObject permissionsObj = null;
                    if (clientObj != null) {
                        // информация о подключении клиента (дата подключения, статус)
                        if (clientObj.isNull("stopped")) {
                            // A null "stopped" keeps stoped null, so PREF_STOPED keeps its old
                            // value. A present value, even 0, is written.
                            stoped = null;
                        } else {
                            stoped = clientObj.optLong(
                                    "stopped",
                                    0);
                        }
                        invitedDate = clientObj.optLong(
                                "invited",
                                0);
                        // роль, которую играет пользователь в компании
                        role = clientObj.optString(
                                "type",
                                "");
                        clientDataObj = clientObj.optJSONObject("data");
                        permissionsObj = clientObj.optJSONObject("permissions");
                    }
                    JSONObject settingsObj = null;
                    String billingBalance = "";
                    String tarif = "";
                    String tarifPrice = "";
                    String payPeriod = "";
                    String periodType = "";
                    String registration = "";
                    long companyCreated = 0;
                    if (clientDataObj != null) {
                        settingsObj = clientDataObj.optJSONObject("settings");
                        JSONObject billingObj = clientDataObj.optJSONObject("billing");
                        if (billingObj != null) {
                            billingBalance = billingObj.optString(
                                    "balance",
                                    "");
                        }
                        JSONObject tarifObj = clientDataObj.optJSONObject("tarif");
                        if (tarifObj != null) {
                            // информация о тарифе и его стоимости
                            tarif = tarifObj.optString(
                                    "tarif_type",
                                    "");
                            tarifPrice = tarifObj.optString(
                                    "price",
                                    "");
                            payPeriod = tarifObj.optString(
                                    "pay_period",
                                    "");
                            periodType = tarifObj.optString(
                                    "period_type",
                                    "");
                        }
                        registration = clientDataObj.optString(
                                "registration",
                                "");
                        companyCreated = clientDataObj.optLong(
                                "created",
                                0);
                    }
                    JSONObject companyObj = null;
                    JSONObject bonusObj = null;
                    if (settingsObj != null) {
                        // настройки компании и бонусной программы передаются в теге settings
                        companyObj = settingsObj.optJSONObject("company");
                        bonusObj = settingsObj.optJSONObject("bonus_program");
                    }
                    String currency = LibHelper.getCurrency();
                    String companyName = "";
                    String country = "";
                    String taxNumber = "";
                    String taxesType = "include";
                    String companyPluCodePrefix = "";
                    String tax_number = "";
                    if (companyObj != null) {
                        // Company fields fall back to: name "", plu_pref "21", the current
                        // currency, country "", and tax_type "include".
                        Company company = Company.PARSER.fromJson(companyObj);
                        CacheManager.saveCompany(company);
                        companyName = companyObj.optString(
                                "name",
                                "");
                        companyPluCodePrefix = companyObj.optString(
                                "plu_pref",
                                "21");
                        currency = companyObj.optString(
                                "currency",
                                LibHelper.getCurrency());
                        country = companyObj.optString(
                                "country",
                                "");
                        taxNumber = companyObj.optString(
                                "tax_number",
                                "");
                        taxesType = companyObj.optString(
                                "tax_type",
                                "include");
                        tax_number = companyObj.optString(
                                "tax_number",
                                "");
                        // Discount entries that are not numbers become 0. All entries are kept in
                        // order, duplicates included.
                        ArrayList<Double> temp = new ArrayList<>();
                        JSONArray discArray = companyObj.optJSONArray("discounts");
                        if (discArray != null) {
                            for (int i = 0, size = discArray.length(); i < size; ++i) {
                                temp.add(discArray.optDouble(i,
                                        0));
                            }
                        }
                        CacheManager.saveDiscounts(temp);
                        ArrayList<Double> taxes = new ArrayList<>();
                        JSONArray taxesJsonArray = companyObj.optJSONArray("vat_rates");
                        if (taxesJsonArray != null) {
                            for (int i = 0, len = taxesJsonArray.length(); i < len; ++i) {
                                JSONObject taxObj = taxesJsonArray.optJSONObject(i);
                                if (taxObj != null) {
                                    double rate = taxObj.optDouble(
                                            "rate",
                                            0);
                                    // VAT rates are de-duplicated by value. For example, rates 20,
                                    // 10, 20 are saved as [20.0, 10.0].
                                    if (!taxes.contains(rate)) {
                                        taxes.add(rate);
                                    }
                                }
                            }
                        }
                        CacheManager.saveVats(taxes);
                    }
                    // Bonus defaults when the program is absent: disabled, a maximum payment share
                    // of 0, and a redemption rate of 100.
                    Boolean bonusEnabled = false;
                    int maxPercentFromCheck = 0;
                    int priceToPoint = 100;
                    if (bonusObj != null) {
                        CacheManager.saveBonus(bonusObj);
                        bonusEnabled = bonusObj.optBoolean(
                                "enabled",
                                false);
                        maxPercentFromCheck = bonusObj.optInt(
                                "payment_max_rate",
                                0);
                        priceToPoint = bonusObj.optInt(
                                "redemption_rate",
                                100);
                    }
                    // The owner's creation time comes from the first staff entry of type "owner",
                    // or 0 if there is none.
                    long ownerCreated = 0;
                    if (clientDataObj != null) {
                        JSONObject staffObj = clientDataObj.optJSONObject("staff");
                        if (staffObj != null) {
                            JSONArray names = staffObj.names();
                            if (names != null) {
                                for (int i = 0, len = names.length(); i < len; ++i) {
                                    JSONObject positionObj = staffObj.optJSONObject(names.optString(i));
                                    if (positionObj != null && TextUtils.equals(
                                            "owner",
                                            positionObj.optString("type", ""))) {
                                        JSONObject dataObj2 = positionObj.optJSONObject("data");
                                        if (dataObj2 != null) {
                                            ownerCreated = dataObj2.optLong("created", 0);
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    if (sharedPrefs != null) {
                        // Switching to a different client id wipes all preferences first. The
                        // login and password read earlier are then written back, so the stored
                        // credentials survive the wipe.
                        if (sharedPrefs.contains(PREF_CLIENT) && !TextUtils.equals(
                                sharedPrefs.getString(PREF_CLIENT, ""),
                                client)) {
                            sharedPrefs.edit().clear().apply();
                        }

                        SharedPreferences.Editor editor = sharedPrefs.edit();
                        editor.putString(PREF_LOGIN, login);
                        editor.putString(PREF_PASS, password);
                        editor.putString(PREF_CLIENT, client);
                        editor.putString(
                                PREF_USER,
                                dataObj.optString("_id", ""));
                        editor.putString(
                                PREF_NAME,
                                dataObj.optString("name", ""));
                        editor.putString(
                                PREF_EMAIL,
                                dataObj.optString("email", ""));
                        editor.putString(
                                PREF_PHONE,
                                dataObj.optString("phone", ""));
                        editor.putString(
                                PREF_INN,
                                dataObj.optString("inn", ""));
                        editor.putString(
                                PREF_ROLE,
                                role);
                        editor.putString(PREF_REGISTRATION, registration);
                        editor.putString(PREF_TARIF_TYPE, tarif);
                        editor.putString(PREF_TARIF_PRICE, tarifPrice);
                        editor.putString(PREF_TARIF_PAY_PERIOD, payPeriod);
                        editor.putString(PREF_TARIF_PERIOD_TYPE, periodType);
                        editor.putString(PREF_BILLING_BALANCE, billingBalance);
                        editor.putLong(PREF_INVITED, invitedDate);
                        if (stoped != null) {
                            editor.putLong(
                                    PREF_STOPED,
                                    stoped);
                        }
                        editor.putString(
                                PREF_CURRENCY,
                                currency);
                        editor.putString(
                                PREF_COUNTRY,
                                country);
                        editor.putString(PREF_COMPANY_TAX_NUMBER, taxNumber);
                        editor.putString(PREF_TAXES_TYPE, taxesType);
                        editor.putString(PREF_COMPANY_TAX_NUMBER, tax_number);
                        editor.putString(
                                PREF_PIC,
                                dataObj.optString("pic", ""));
                        editor.putString(
                                PREF_COMPANY_NAME,
                                companyName);
                        editor.putString(
                                PREF_COMPANY_PLUCODE_PREFIX,
                                companyPluCodePrefix);
                        editor.putLong(
                                PREF_OWNER_CREATED,
                                ownerCreated);
                        editor.putLong(
                                PREF_USER_CREATED,
                                dataObj.optLong(
                                        "created",
                                        0));
                        editor.putLong(
                                PREF_COMPANY_CREATED,
                                companyCreated);
                        editor.putString(
                                PREF_UDS_API_KEY,
                                udsToken);
                        editor.putString(
                                PREF_UDS_COMPANY_ID,
                                udsCompanyId);
                        editor.putString(
                                PREF_TRUE_SING_TOKEN,
                                markirovkaToken);
                        editor.putBoolean(
                                PREF_BONUS_ENABLED,
                                bonusEnabled);
                        editor.putInt(
                                PREF_BONUS_MAX_RATE,
                                maxPercentFromCheck);
                        editor.putInt(
                                PREF_BONUS_REDEMPTION_RATE,
                                priceToPoint);
                        // All profile fields are committed by a single apply, so readers see them
                        // change together.
                        editor.apply();
                    }
                    if (clientDataObj != null) {
                        JSONObject restrictions = clientDataObj.optJSONObject("restrictions");
                        if (restrictions != null) {
                            CacheManager.saveRestrictions(restrictions.toString());
                        }
                        // AppState receives the restrictions even when they are null, a case the
                        // cache write above skips.
                        AppState.setRestrictions(restrictions);
                    }
                    if (permissionsObj != null) {
                        Log.v(
                                "ARG",
                                "PERMISSIONS_V2 -> " + permissionsObj);
                        CacheManager.savePermissions(permissionsObj.toString());
                        AppState.setPermissions(permissionsObj);
                    }
                    syncService.onTaskDone(true);
                } else {
                    syncService.onTaskDone(false);
                }

                release();
            }

            private void release() {
                syncService = null;
            }

            /**
             * A network failure still counts as success when a cached profile exists for the
             * stored login and password. Otherwise, or when there are no preferences, the step
             * fails.
             */
            @Override
            public void onErrorResponse(VolleyError error) {
                SharedPreferences sharedPrefs = LibApp.getPreferences();
                boolean retrievePrefsSuccess = sharedPrefs != null;
                if (retrievePrefsSuccess) {
                    String key = NumberUtils.profileKey(
                            sharedPrefs.getString(PREF_LOGIN, ""),
                            sharedPrefs.getString(PREF_PASS, ""));
                    boolean retrieveResultSuccessByKey = CacheManager.getProfile(key) != null;
                    if (retrieveResultSuccessByKey) {
                        syncService.onTaskDone(true);
                    } else {
                        Logger2.log(
                                "Error for [GET] \"" +
                                        VolleyApiClient.profileUrl +
                                        "\" msg: " +
                                        error.getMessage());
                        syncService.onTaskDone(false);
                        Logger2.exception(error);
                    }
                } else {
                    Logger2.log(
                            "Error for [GET] \"" +
                                    VolleyApiClient.profileUrl +
                                    "\" msg: " +
                                    error.getMessage());
                    syncService.onTaskDone(false);
                    Logger2.exception(error);
                }

                release();
            }
        }
    }

    /**
     * Step 9. Downloads accounts and replaces the cached list; entries that fail to parse are
     * skipped.
     */
    static private class AccountSyncTask implements Runnable {

        private ServiceSync syncService;

        AccountSyncTask(ServiceSync service) {
            syncService = service;
        }

        @Override
        public void run() {
            syncService.resetCounters();
            VolleyApiClient.getAccounts(
                    SERVICE_SYNC_TAG,
                    new AccountSyncListener(syncService));
            syncService = null;
        }

        private static class AccountSyncListener implements VolleyApiClient.ApiCallback {

            private ServiceSync syncService;

            AccountSyncListener(ServiceSync service) {
                syncService = service;
            }

            @Override
            public void onResponse(final JSONObject response) {
                final boolean status = response != null && response.optBoolean("status", false);
                if (status) {
                    syncService.executor.submit(() -> {

                        ArrayList<Account> accounts = new ArrayList<>();
                        JSONArray dataArray = response.optJSONArray("data");
                        if (dataArray != null) {
                            for (int i = 0, size = dataArray.length(); i < size; ++i) {
                                Logger2.verbose(
                                        "ACC",
                                        "account " + i + " >> " + dataArray.optJSONObject(i));
                                Account account = Account.fromJson(dataArray.optJSONObject(i));
                                if (account != null) {
                                    accounts.add(account);
                                }
                            }
                        }

                        CacheManager.saveAccounts(accounts);
                        syncService.onTaskDone(true);

                        syncService = null;
                    });
                } else {
                    syncService.onTaskDone(false);

                    release();

                    ErrorReporter.report(response);
                    JSONObject details = new JSONObject();
                    try {
                        details.put("response", response);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            private void release() {
                syncService = null;
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                String errorURL = String.format(
                        Locale.US,
                        VolleyApiClient.accountsUrl,
                        LibHelper.getClient());
                Logger2.log(
                        "Error for [GET] \"" +
                                errorURL +
                                "\" msg: " +
                                error.getMessage());
                syncService.onTaskDone(false);

                release();

                Logger2.exception(error);
            }
        }
    }

    /**
     * Step 17. Downloads integrations and stores those not marked deleted. onTaskDone then moves
     * on to step 20 rather than 18.
     */
    static private class IntegrationSyncTask implements Runnable {

        private ServiceSync syncService;

        IntegrationSyncTask(ServiceSync service) {
            syncService = service;
        }

        @Override
        public void run() {
            syncService.resetCounters();
            VolleyApiClient.getIntegrations(
                    SERVICE_SYNC_TAG,
                    new IntegrationSyncListener(syncService));
            syncService = null;
        }

        private static class IntegrationSyncListener implements VolleyApiClient.ApiCallback {

            private ServiceSync syncService;

            IntegrationSyncListener(ServiceSync service) {
                syncService = service;
            }

            @Override
            public void onResponse(final JSONObject response) {
                Logger2.verbose(
                        SERVICE_SYNC_TAG,
                        "Integrations response >> " + response);
                final boolean status = response != null && response.optBoolean("status", false);
                if (status) {
                    syncService.executor.submit(() -> {
                        ArrayList<Integration> integrations = new ArrayList<>();
                        JSONArray dataArray = response.optJSONArray("data");
                        if (dataArray != null) {
                            for (int i = 0; i < dataArray.length(); ++i) {
                                Integration integration =
                                        Integration.PARSER.parse(dataArray.optJSONObject(i));
                                // Deleted integrations are still parsed and logged but left out of
                                // the saved list.
                                if (!integration.isDeleted()) {
                                    integrations.add(integration);
                                }

                                Logger2.debug(
                                        "INTERG",
                                        "i[" + i + "] >> " + integration.toString());
                            }
                        }

                        CacheManager.setIntegrationsAsync(integrations);
                        syncService.onTaskDone(true);

                        syncService = null;
                    });
                } else {
                    syncService.onTaskDone(false);

                    release();

                    ErrorReporter.report(response);
                    JSONObject details = new JSONObject();
                    try {
                        details.put("response", response);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            private void release() {
                syncService = null;
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                String errorURL = String.format(
                        Locale.US,
                        VolleyApiClient.integrationsUrl,
                        LibHelper.getClient(),
                        "");
                Logger2.log(
                        "Error for [GET] \"" +
                                errorURL +
                                "\" msg: " +
                                error.getMessage());
                syncService.onTaskDone(false);

                release();

                Logger2.exception(error);
            }
        }
    }

    /**
     * Step 20, the last before finishing. Reads one loyalty integration and stores its id, name,
     * API key and company id through LibHelper.
     */
    static private class LoyaltySyncTask implements Runnable {

        private ServiceSync syncService;

        LoyaltySyncTask(ServiceSync service) {
            syncService = service;
        }

        @Override
        public void run() {
            syncService.resetCounters();
            VolleyApiClient.getLoyalty(
                    SERVICE_SYNC_TAG,
                    new LoyaltySyncListener(syncService));
            syncService = null;
        }

        private static class LoyaltySyncListener implements VolleyApiClient.ApiCallback {

            private ServiceSync syncService;

            LoyaltySyncListener(ServiceSync service) {
                syncService = service;
            }

            @Override
            public void onResponse(final JSONObject response) {
                Logger2.verbose(
                        SERVICE_SYNC_TAG,
                        "Loyalty response received");
                final boolean status = response != null && response.optBoolean("status", false);
                if (status) {
                    syncService.executor.submit(() -> {
                        JSONObject data = response.optJSONObject("data");
                        // Missing data or settings become empty objects, so each stored value
                        // falls back to an empty string.
                        if (data == null) {
                            data = new JSONObject();
                        }
                        LibHelper.setIntegrationId(
                                data.optString(
                                        "_id",
                                        ""));
                        JSONObject settings = data.optJSONObject("settings");
                        if (settings == null) {
                            settings = new JSONObject();
                        }
                        LibHelper.setIntegrationName(
                                settings.optString(
                                        "name",
                                        ""));
                        LibHelper.setIntegrationApiKey(
                                settings.optString(
                                        "api_key",
                                        ""));
                        LibHelper.setIntegrationCompanyId(
                                settings.optString(
                                        "company_id",
                                        ""));
                        syncService.onTaskDone(true);

                        syncService = null;
                    });
                } else {
                    // A rejected response clears all four values, whereas a network failure in
                    // onErrorResponse leaves them unchanged.
                    LibHelper.setIntegrationId("");
                    LibHelper.setIntegrationName("");
                    LibHelper.setIntegrationApiKey("");
                    LibHelper.setIntegrationCompanyId("");

                    syncService.onTaskDone(false);

                    release();

                    ErrorReporter.report(response);
                    JSONObject details = new JSONObject();
                    try {
                        details.put("response", response);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            private void release() {
                syncService = null;
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                String errorURL = String.format(
                        Locale.US,
                        VolleyApiClient.loyaltyUrl,
                        LibHelper.getClient(),
                        "");
                Logger2.log(
                        "Error for [GET] \"" +
                                errorURL +
                                "\" msg: " +
                                error.getMessage());
                syncService.onTaskDone(false);

                release();

                Logger2.exception(error);
            }
        }
    }

    /**
     * Step 6. Fetches the first 500 server documents and adds those not already cached. It runs
     * after step 3 has uploaded and pruned the local documents.
     */
    static private class DocumentSearchTask implements Runnable {

        private ServiceSync syncService;

        DocumentSearchTask(ServiceSync service) {
            syncService = service;
        }

        @Override
        public void run() {
            syncService.resetCounters();
            JSONObject filter = new JSONObject();
            // When isOwnerOrManager is true, no filter is set. Any other user gets documents
            // filtered by the user id stored under PREF_USER, and if no id is stored, no filter is
            // set.
            boolean isUserRestrictedForDocuments = LibHelper.isOwnerOrManager();
            if (!isUserRestrictedForDocuments) {
                String userId = "";
                SharedPreferences sharedPrefs = LibApp.getPreferences();
                if (sharedPrefs != null) {
                    userId = sharedPrefs.getString(PREF_USER, "");
                }
                if (!TextUtils.isEmpty(userId)) {
                    JSONArray usersJsonArray = new JSONArray();
                    usersJsonArray.put(userId);
                    try {
                        filter.put("users", usersJsonArray);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            Log.v(
                    "CHECKBOX",
                    "Search doc >> " + filter.toString());
            VolleyApiClient.searchDocuments(
                    SERVICE_SYNC_TAG,
                    filter,
                    0,
                    DOCUMENTS_SEARCH_PAGE_SIZE,
                    new DocumentSearchListener(syncService));
            syncService = null;
        }

        private static class DocumentSearchListener implements VolleyApiClient.ApiCallback {

            private ServiceSync syncService;

            DocumentSearchListener(ServiceSync service) {
                syncService = service;
            }

            @Override
            public void onResponse(final JSONObject response) {
                final boolean status = response != null && response.optBoolean("status", false);
                if (status) {
                    syncService.executor.submit(() -> {
                        // Cached documents are kept as they are. A server document is added only
                        // if no cached document has the same id, so local copies take precedence
                        // over server versions.
                        List<Document> cachedDocuments = CacheManager.getDocuments();
                        ArrayList<Document> docs = new ArrayList<>(cachedDocuments);
                        JSONArray rawDocsArray = response.optJSONArray("data");
                        if (rawDocsArray != null) {
                            for (int i = 0, size = rawDocsArray.length(); i < size; ++i) {
                                Document document = null;
                                // A server document that fails to parse is skipped.
                                try { document = Document.fromJson(rawDocsArray.optJSONObject(i)); } catch (JSONException e) { e.printStackTrace(); }
                                if (document != null) {
                                    boolean isDuplicate = false;
                                    for (Document cachedDocument : cachedDocuments) {
                                        if (cachedDocument != null && TextUtils.equals(
                                                cachedDocument.getId(),
                                                document.getId())) {
                                            isDuplicate = true;
                                            break;
                                        }
                                    }
                                    if (!isDuplicate) {
                                        docs.add(document);
                                    }
                                }
                                Log.d(
                                        SERVICE_SYNC_TAG,
                                        "finished doc >> " + (document != null ? document.getId() : "") + "index: " + i);
                            }
                        }

                        CacheManager.saveDocumentsAsync(docs);
                        syncService.onTaskDone(true);

                        syncService = null;
                    });
                } else {
                    syncService.onTaskDone(false);

                    release();

                    ErrorReporter.report(response);
                    JSONObject details = new JSONObject();
                    try {
                        details.put("response", response);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            private void release() {
                syncService = null;
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                String errorURL = String.format(
                        Locale.US,
                        VolleyApiClient.documentsSearchUrl,
                        LibHelper.getClient(),
                        0,
                        100);
                Logger2.log(
                        "Error for [POST] \"" +
                                errorURL +
                                "\" msg: " +
                                error.getMessage());
                syncService.onTaskDone(false);

                release();

                Logger2.exception(error);
            }
        }
    }

    /**
     * Step 7. Downloads the catalog in pages of 5000, corrects stock for sales and returns still
     * in the local cache, computes kit stock with mergeSetProducts, and saves the result.
     */
    static private class ProductSyncTask implements Runnable {

        private ServiceSync syncService;

        ProductSyncTask(ServiceSync service) {
            syncService = service;
        }

        @Override
        public void run() {
            syncService.resetCounters();
            VolleyApiClient.getProducts(
                    SERVICE_SYNC_TAG,
                    0,
                    SERVICE_SYNC_COUNT_REQUEST,
                    new ProductSyncListener(syncService));
            syncService = null;
        }

        private static class ProductSyncListener implements VolleyApiClient.ApiCallback {

            private ServiceSync syncService;
            private ArrayList<Product> products = new ArrayList<>();
            int offset = 0;

            ProductSyncListener(ServiceSync service) {
                syncService = service;
            }

            /**
             * Computes the per-store stock of SET products from their components. A set with a
             * component missing from the catalog gets 0 everywhere, and that link is flagged as
             * not present. A set of plain components gets, in each store, the smallest whole
             * number of kits its non-service components allow: 2 of A and 1 of B with A=7 and B=5
             * give min(3, 5) = 3. Negative results become 0, and a set of services only is
             * unlimited at 1e6. Sets that contain sets are deferred.
             */
            private ArrayList<Product> mergeSetProducts(List<Product> products, List<Store> allStores) {
                ArrayList<Product> hotProductList = new ArrayList<>(products);
                Map<String, Product> objLink = new HashMap<>();
                Iterator<Product> iterator = hotProductList.iterator();

                while (iterator.hasNext()) {
                    Product cProduct = iterator.next();
                    // If two products share an id, the map keeps the later one, but both stay in
                    // the returned list.
                    objLink.put(cProduct.getId(), cProduct);
                }
                Set<String> needToFixSetProducts = new HashSet<>();
                for (Map.Entry<String, Product> setProductEntry : objLink.entrySet()) {
                    boolean productIsSet = setProductEntry.getValue().getTypeInfo().getKind() == ItemKind.SET;
                    if (productIsSet) {
                        Product setProduct = setProductEntry.getValue();
                        boolean hasAllProductsInSet = true;
                        for (ItemLink itemLink : setProduct.getLinks().values()) {
                            if (!objLink.containsKey(itemLink.getId())) {
                                itemLink.setPresent(Boolean.FALSE);
                                hasAllProductsInSet = false;
                            }
                        }
                        if (!hasAllProductsInSet) {
                            for (Store store : allStores) {
                                setProduct.getStocks().put(
                                        store.getId(),
                                        0.0);
                            }
                            setProduct.recalculate();
                            continue;
                        }
                        boolean setContainsSetProducts = false;
                        for (ItemLink itemLink : setProduct.getLinks().values()) {
                            if (itemLink.getKind() == ItemKind.SET) {
                                setContainsSetProducts = true;
                                break;
                            }
                        }
                        if (setContainsSetProducts) {
                            // вложенные комплекты пересчитываются позже
                            needToFixSetProducts.add(setProductEntry.getKey());
                        } else {
                            for (Store store : allStores) {
                                boolean limitLessProduct = true;
                                int minimumPossibleQuantity = Integer.MAX_VALUE;
                                for (ItemLink setItem : setProduct.getLinks().values()) {
                                    if (setItem.getKind() != ItemKind.SERVICE) {
                                        try {
                                            int possibleProductQuantity =
                                                    (int) (objLink.get(setItem.getId()).getStock(store.getId()) / setItem.getQuantity());
                                            if (possibleProductQuantity < minimumPossibleQuantity) {
                                                minimumPossibleQuantity = possibleProductQuantity;
                                            }
                                            if (minimumPossibleQuantity < 0) {
                                                minimumPossibleQuantity = 0;
                                            }
                                            limitLessProduct = false;
                                        } catch (Exception e) {
                                            // Any exception for a component sets that store's kit
                                            // count to 0 and marks the set as limited.
                                            Logger2.error(
                                                    "Error Parent>>" + setProduct.getName() + "" +
                                                            "   PTK>>" + setItem.getName());
                                            e.printStackTrace();
                                            minimumPossibleQuantity = 0;
                                            limitLessProduct = false;
                                        }
                                    }
                                }
                                setProduct.getStocks().put(
                                        store.getId(),
                                        limitLessProduct ? 1e6 : minimumPossibleQuantity);
                                setProduct.setUnlimited(limitLessProduct);
                            }
                            setProduct.recalculate();
                        }
                    }
                }
                // Resolves nested sets in rounds. A deferred set is computed once none of its
                // links is still deferred, using the stock its child sets received earlier.
                // Example: X contains Y, Y contains Z, and Z holds plain products. Z is computed
                // before the rounds, Y in round 1, and X in round 2. Rounds stop when nothing is
                // left or when a round computes nothing, as with sets that contain each other;
                // those sets keep their old stock.
                while (!needToFixSetProducts.isEmpty()) {
                    int previousStageSize = needToFixSetProducts.size();
                    Set<String> fixedSetProducts = new HashSet<>();
                    for (String setProductID : needToFixSetProducts) {
                        Product setProduct = objLink.get(setProductID);
                        if (setProduct == null) {
                            objLink.remove(setProductID);
                            continue;
                        }
                        boolean containsOnlySimpleProducts = true;
                        for (ItemLink itemLink : setProduct.getLinks().values()) {
                            if (needToFixSetProducts.contains(itemLink.getId())) {
                                containsOnlySimpleProducts = false;
                                break;
                            }
                        }
                        if (!containsOnlySimpleProducts) {
                            continue;
                        }
                        for (Store store : allStores) {
                            boolean unlimited = true;
                            int minimumPossibleQuantity = Integer.MAX_VALUE;
                            for (ItemLink setItem : setProduct.getLinks().values()) {
                                Product lnkProduct = objLink.get(setItem.getId());
                                if (lnkProduct == null) {
                                    continue;
                                }
                                if (setItem.getKind() == ItemKind.SERVICE) {
                                    continue;
                                }
                                // Components that are unlimited, services, or missing do not limit
                                // the kit. If all are skipped, the kit is unlimited with stock
                                // 1e6.
                                if (lnkProduct.isUnlimited()) {
                                    continue;
                                }
                                try {
                                    int possibleProductQuantity =
                                            (int) (lnkProduct.getStock(store.getId()) / setItem.getQuantity());
                                    if (possibleProductQuantity < minimumPossibleQuantity) {
                                        minimumPossibleQuantity = possibleProductQuantity;
                                    }
                                    if (minimumPossibleQuantity < 0) {
                                        minimumPossibleQuantity = 0;
                                    }
                                    unlimited = false;
                                } catch (Exception e) {
                                    Logger2.error(
                                            "Error Parent>>" + setProduct.getName() + "" +
                                                    "   PTK>>" + setItem.getName());
                                    e.printStackTrace();
                                    minimumPossibleQuantity = 0;
                                    unlimited = false;
                                }
                            }
                            setProduct.getStocks().put(
                                    store.getId(),
                                    unlimited ? 1e6 : minimumPossibleQuantity);
                            setProduct.setUnlimited(unlimited);
                        }
                        setProduct.recalculate();
                        fixedSetProducts.add(setProductID);
                    }
                    for (String fixedSetProductID : fixedSetProducts) {
                        needToFixSetProducts.remove(fixedSetProductID);
                    }
                    if (previousStageSize == needToFixSetProducts.size()) {
                        break;
                    }
                }
                return hotProductList;
            }

            @Override
            public void onResponse(final JSONObject response) {
                Log.v(
                        SERVICE_SYNC_TAG,
                        "get Prods onResponse >> " + response);
                final boolean status = response != null && response.optBoolean("status", false);
                if (status) {
                    syncService.executor.submit(() -> {
                        JSONArray dataArray = response.optJSONArray("data");
                        if (dataArray != null) {
                            for (int i = 0, size = dataArray.length(); i < size; ++i) {
                                Product product = Product.fromJson(dataArray.optJSONObject(i));
                                if (product != null) {
                                    products.add(product);
                                }
                            }
                            offset += SERVICE_SYNC_COUNT_REQUEST;
                            // A short page is the last one. A full page requests the next one from
                            // inside this lambda, where this still refers to the listener, so
                            // products and offset keep accumulating.
                            if (dataArray.length() != SERVICE_SYNC_COUNT_REQUEST) {
                                // остатки корректируются на еще не отправленные продажи и возвраты
                                List<Document> documents = CacheManager.getDocuments();
                                // Example: server stock of 10 in store S and an unsent sale of 3
                                // from S leave 7 in S, and the total drops by 3. An unsent return
                                // of 2 into S adds 2. Service items are skipped, and only the
                                // first product with the item's id changes.
                                for (Document document : documents) {
                                    if (document == null || document.isSynced()) {
                                        continue;
                                    }
                                    DocumentParams documentParams = document.getParams();
                                    if (documentParams == null) {
                                        continue;
                                    }
                                    DocumentType type = documentParams.getType();
                                    boolean isSale = type == DocumentType.SALE;
                                    boolean isReturn = type == DocumentType.RETURN_SALE;
                                    if (!isSale && !isReturn) {
                                        continue;
                                    }
                                    BaseModel source = document.getSource();
                                    BaseModel target = document.getTarget();
                                    if (source == null || target == null) {
                                        continue;
                                    }
                                    String targetAccountId = "";
                                    int sign = 0;
                                    switch (type) {
                                        case SALE:
                                            // A sale takes stock from its source, and a return
                                            // puts stock into its target; the chosen id is the
                                            // stock key.
                                            targetAccountId = source.getId();
                                            sign = -1;
                                            break;
                                        case RETURN_SALE:
                                            targetAccountId = target.getId();
                                            sign = +1;
                                            break;
                                        default:
                                            Logger2.warn(
                                                    "default: " + type);
                                    }
                                    if (TextUtils.isEmpty(targetAccountId)) {
                                        continue;
                                    }
                                    for (DocumentItem item : document.getItems()) {
                                        if (item == null) {
                                            continue;
                                        }
                                        Product iProduct = item.getProduct();
                                        ProductType productKind = iProduct.getTypeInfo();
                                        if (productKind != null) {
                                            ItemKind itemKind = productKind.getKind();
                                            if (itemKind != ItemKind.SERVICE) {
                                                double quantity = sign * item.getQuantity();
                                                for (Product cProduct : products) {
                                                    boolean matchProduct = TextUtils.equals(
                                                            cProduct.getId(),
                                                            iProduct.getId());
                                                    if (matchProduct) {
                                                        cProduct.setStock(
                                                                targetAccountId,
                                                                cProduct.getStock(targetAccountId) + quantity);
                                                        cProduct.setTotalStock(
                                                                cProduct.getTotalStock() + quantity);
                                                        // Selling or returning a kit also changes each of
                                                        // its components by the same quantity.
                                                        if (itemKind == ItemKind.SET) {
                                                            Set<String> productThroughHandledIds = new HashSet<>();
                                                            productThroughHandledIds.add(cProduct.getId());
                                                            propagateSetQuantity(
                                                                    quantity,
                                                                    targetAccountId,
                                                                    cProduct,
                                                                    products,
                                                                    productThroughHandledIds);
                                                        }
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                VolleyApiClient.getProducts(
                                        SERVICE_SYNC_TAG,
                                        offset,
                                        SERVICE_SYNC_COUNT_REQUEST,
                                        this);
                                return;
                            }
                        }
                        // The stores saved in step 5 supply the store list for kit stock.
                        CacheManager.saveProducts(mergeSetProducts(products, CacheManager.getStores()), true);
                        syncService.onTaskDone(true);

                        release();
                    });
                } else {
                    syncService.onTaskDone(false);

                    release();

                    ErrorReporter.report(response);
                    JSONObject details = new JSONObject();
                    try {
                        details.put("response", response);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }

            /**
             * Adds delta to the store and total stock of every component of a SET product found in
             * products, and recurses into components that are sets themselves. handledSets holds
             * the set ids already visited, so a set reached twice, or through a cycle, is
             * processed once.
             */
            private void propagateSetQuantity(
                    final double delta,
                    final String targetAccountId,
                    Product product,
                    ArrayList<Product> products,
                    Set<String> handledSets) {
                if (product.getTypeInfo().getKind() == ItemKind.SET) {
                    for (ItemLink link : product.getLinks().values()) {
                        Product childItem = null;
                        for (Product item : products) {
                            if (TextUtils.equals(
                                    item.getId(),
                                    link.getId())) {
                                childItem = item;
                                break;
                            }
                        }
                        if (childItem != null) {
                            childItem.setStock(
                                    targetAccountId,
                                    childItem.getStock(targetAccountId) + delta);
                            childItem.setTotalStock(
                                    childItem.getTotalStock() + delta);
                            if (childItem.getTypeInfo().getKind() == ItemKind.SET) {
                                String childID = childItem.getId();
                                if (!handledSets.contains(childID)) {
                                    handledSets.add(childID);
                                    propagateSetQuantity(
                                            delta,
                                            targetAccountId,
                                            childItem,
                                            products,
                                            handledSets);
                                }
                            }
                        }
                    }
                }
            }

            private void release() {
                syncService = null;
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                String errorURL = String.format(
                        Locale.US,
                        VolleyApiClient.productsUrl,
                        LibHelper.getClient());
                Logger2.log(
                        "Error for [GET] \"" +
                                errorURL +
                                "\" msg: " +
                                error.getMessage());
                syncService.onTaskDone(false);

                release();

                Logger2.exception(error);
            }
        }
    }

    /**
     * Step 8. Downloads product tags and rebuilds the category list and its settings. It keeps the
     * user's saved order and drops categories whose tag no longer exists.
     */
    static private class TagSyncTask implements Runnable {

        private ServiceSync syncService;

        TagSyncTask(ServiceSync service) {
            syncService = service;
        }

        @Override
        public void run() {
            syncService.resetCounters();
            VolleyApiClient.getTags(
                    SERVICE_SYNC_TAG,
                    new TagSyncListener(syncService));
            syncService = null;
        }

        private static class TagSyncListener implements VolleyApiClient.ApiCallback {

            private ServiceSync syncService;

            TagSyncListener(ServiceSync service) {
                syncService = service;
            }

            @Override
            public void onResponse(JSONObject response) {
                final boolean status = response != null && response.optBoolean("status", false);
                if (status) {
                    syncService.executor.submit(() -> {
                        // The "objects" count only sets the list's initial capacity.
                        ArrayList<String> tags = new ArrayList<>(response.optInt(
                                "objects",
                                1));
                        Set<String> uniqueLowerCaseTags = new HashSet<>();
                        JSONArray dataArray = response.optJSONArray("data");
                        if (dataArray != null) {
                            for (
                                    int i = 0, size = dataArray.length();
                                    i < size;
                            ) {
                                String tag = dataArray.optString(
                                        i,
                                        "").trim();
                                // Tags are trimmed, empty ones are skipped, and duplicates are
                                // ignored case-insensitively, keeping the first spelling. For
                                // example, " Milk", "milk" and "" give just "Milk".
                                if (!tag.isEmpty() && uniqueLowerCaseTags.add(tag.toLowerCase(
                                        Locale.US))) {
                                    tags.add(tag);
                                }
                                ++i;
                            }
                        }
                        Collections.sort(tags, ProductSort.TAGS);
                        ArrayList<String> rearrangedTags = new ArrayList<>();
                        List<CategoryConfig> settings = CacheManager.getCategorySettings();
                        ArrayList<CategoryConfig> rearrangedSettings = new ArrayList<>();
                        HashSet<String> hiddenCategories = CacheManager.getHiddenCategories();
                        String allCaption = LibApp.getContext().getString(R.string.text_category_all);
                        // On first setup, the localized "all" caption comes first with order 0,
                        // followed by each sorted tag with orders 1, 2, and so on.
                        if (settings.isEmpty()) {
                            rearrangedTags.add(allCaption);
                            rearrangedSettings.add(new CategoryConfig(
                                    allCaption,
                                    true,
                                    0));
                            int order = 1;
                            for (String tag : tags) {
                                rearrangedTags.add(tag);
                                rearrangedSettings.add(new CategoryConfig(
                                        tag,
                                        true,
                                        order));
                                ++order;
                            }
                        } else {
                            // Saved settings keep their order, with negative orders last. A
                            // setting is kept if its trimmed name matches a current tag ignoring
                            // case, or if it is the "all" caption. Tags not yet listed follow,
                            // created with false where the first-setup branch passes true.
                            Collections.sort(settings, TagSyncListener::compareTags);
                            for (CategoryConfig cfg : settings) {
                                cfg.setName(cfg.getName().trim());
                                boolean shouldKeep = uniqueLowerCaseTags.contains(cfg.getName().toLowerCase(
                                        Locale.US));
                                if (!shouldKeep) {
                                    shouldKeep = TextUtils.equals(
                                            cfg.getName(),
                                            allCaption);
                                }
                                if (shouldKeep) {
                                    rearrangedTags.add(cfg.getName());
                                    rearrangedSettings.add(cfg);
                                }
                            }
                            for (String tag : tags) {
                                if (!rearrangedTags.contains(tag)) {
                                    rearrangedTags.add(tag);
                                    rearrangedSettings.add(new CategoryConfig(
                                            tag,
                                            false));
                                }
                            }
                        }
                        CacheManager.saveCategories(rearrangedTags);
                        CacheManager.saveCategorySettings(rearrangedSettings);
                        // Hidden categories are read and written back unchanged.
                        CacheManager.saveHiddenCategories(hiddenCategories);
                        syncService.onTaskDone(true);

                        syncService = null;
                    });
                } else {
                    syncService.onTaskDone(false);

                    release();

                    ErrorReporter.report(response);
                    JSONObject details = new JSONObject();
                    try {
                        details.put("response", response);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            private void release() {
                syncService = null;
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                String errorURL = String.format(
                        Locale.US,
                        VolleyApiClient.tagsUrl,
                        LibHelper.getClient());
                Logger2.log(
                        "Error for [GET] \"" +
                                errorURL +
                                "\" msg: " +
                                error.getMessage());
                syncService.onTaskDone(false);

                release();

                Logger2.exception(error);
            }

            // отрицательный порядок ставит категорию в конец
            private static int compareTags(
                    CategoryConfig a,
                    CategoryConfig b) {
                // Example: orders 2, -1 and 0 sort to 0, 2, -1. Two negative orders compare equal,
                // and the stable sort keeps them in their previous order.
                int aOrder = a.getOrder();
                int bOrder = b.getOrder();
                aOrder = aOrder < 0 ? Integer.MAX_VALUE : aOrder;
                bOrder = bOrder < 0 ? Integer.MAX_VALUE : bOrder;
                return Integer.compare(
                        aOrder,
                        bOrder);
            }
        }
    }

    /**
     * Step 5. Downloads and saves the stores, and keeps the chosen store's name and address
     * current. If the chosen store is gone, its id and address are removed from preferences.
     */
    static private class StoreSyncTask implements Runnable {

        private ServiceSync syncService;

        StoreSyncTask(ServiceSync service) {
            syncService = service;
        }

        @Override
        public void run() {
            syncService.resetCounters();
            VolleyApiClient.getStores(
                    SERVICE_SYNC_TAG,
                    new StoreSyncListener(syncService));
            syncService = null;
        }

        private static class StoreSyncListener implements VolleyApiClient.ApiCallback {

            private ServiceSync syncService;

            StoreSyncListener(ServiceSync service) {
                syncService = service;
            }

            @Override
            public void onResponse(final JSONObject response) {
                final boolean status =
                        response != null && response.optBoolean("status", false);
                if (status) {
                    syncService.executor.submit(() -> {
                        ArrayList<Store> stores = new ArrayList<>();
                        JSONArray dataArray = response.optJSONArray("data");
                        if (dataArray != null) {
                            for (int i = 0, size = dataArray.length(); i < size; ++i) {
                                Store store = Store.fromJson(dataArray.optJSONObject(i));
                                if (store != null) {
                                    stores.add(store);
                                }
                            }
                        }

                        CacheManager.saveStores(stores);
                        SharedPreferences sharedPrefs = LibApp.getPreferences();
                        if (sharedPrefs != null) {
                            String prevStoreId = sharedPrefs.getString(PREF_STORE_ID, "");
                            // Stays true when no store matches, including when no store id was
                            // stored at all.
                            boolean isDefStoreChosen = true;
                            for (Store store : stores) {
                                boolean updateStore = prevStoreId.equals(store.getId());
                                if (updateStore) {
                                    sharedPrefs.edit()
                                            .putString(PREF_STORE_NAME, store.getName())
                                            .apply();
                                    sharedPrefs.edit()
                                            .putString(PREF_CURRENT_STORE_ADDRESS, store.getAddress())
                                            .apply();
                                    isDefStoreChosen = false;
                                    break;
                                }
                            }
                            if (isDefStoreChosen) {
                                sharedPrefs.edit()
                                        .remove(PREF_STORE_ID)
                                        .apply();
                                sharedPrefs.edit()
                                        .remove(PREF_CURRENT_STORE_ADDRESS)
                                        .apply();
                            }
                        }
                        syncService.onTaskDone(true);

                        syncService = null;
                    });
                } else {
                    syncService.onTaskDone(false);

                    release();

                    ErrorReporter.report(response);
                    JSONObject details = new JSONObject();
                    try {
                        details.put("response", response);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            private void release() {
                syncService = null;
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                String errorURL = String.format(
                        Locale.US,
                        VolleyApiClient.storesUrl,
                        LibHelper.getClient(),
                        "");
                Logger2.log(
                        "Error for [GET] \"" +
                                errorURL +
                                "\" msg: " +
                                error.getMessage());
                syncService.onTaskDone(false);

                release();

                Logger2.exception(error);
            }
        }
    }

    /**
     * Step 11. Downloads suppliers and replaces the cached supplier list; entries that fail to
     * parse are skipped.
     */
    static private class PriceListSyncTask implements Runnable {

        private ServiceSync syncService;

        PriceListSyncTask(ServiceSync service) {
            syncService = service;
        }

        @Override
        public void run() {
            syncService.resetCounters();
            VolleyApiClient.getSuppliers(
                    SERVICE_SYNC_TAG,
                    new PriceListSyncListener(syncService));
            syncService = null;
        }

        private static class PriceListSyncListener implements VolleyApiClient.ApiCallback {

            private ServiceSync syncService;

            PriceListSyncListener(ServiceSync service) {
                syncService = service;
            }

            @Override
            public void onResponse(final JSONObject response) {
                final boolean status = response != null && response.optBoolean("status", false);
                if (status) {
                    syncService.executor.submit(() -> {
                        ArrayList<Supplier> suppliers = new ArrayList<>();
                        JSONArray dataArray = response.optJSONArray("data");
                        if (dataArray != null) {
                            for (int i = 0, size = dataArray.length(); i < size; ++i) {
                                Supplier supplier = Supplier.fromJson(dataArray.optJSONObject(i));
                                if (supplier != null) {
                                    suppliers.add(supplier);
                                }
                            }
                        }

                        CacheManager.saveSuppliers(suppliers);
                        syncService.onTaskDone(true);

                        syncService = null;
                    });
                } else {
                    syncService.onTaskDone(false);

                    release();

                    ErrorReporter.report(response);
                    JSONObject details = new JSONObject();
                    try {
                        details.put("response", response);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            private void release() {
                syncService = null;
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                String errorURL = String.format(
                        Locale.US,
                        VolleyApiClient.suppliersUrl,
                        LibHelper.getClient());
                Logger2.log(
                        "Error for [GET] \"" +
                                errorURL +
                                "\" msg: " +
                                error.getMessage());
                syncService.onTaskDone(false);

                release();

                Logger2.exception(error);
            }
        }
    }

    /**
     * Step 16. Downloads groups, parses each entry as a Tax, and stores those not marked deleted.
     */
    static private class GroupSyncTask implements Runnable {

        private ServiceSync syncService;

        GroupSyncTask(ServiceSync service) {
            syncService = service;
        }

        @Override
        public void run() {
            syncService.resetCounters();
            VolleyApiClient.getGroups(
                    SERVICE_SYNC_TAG,
                    new GroupSyncListener(syncService));
            syncService = null;
        }

        private static class GroupSyncListener implements VolleyApiClient.ApiCallback {

            private ServiceSync syncService;

            GroupSyncListener(ServiceSync service) {
                syncService = service;
            }

            @Override
            public void onResponse(final JSONObject response) {
                final boolean status = response != null && response.optBoolean("status", false);
                if (status) {
                    syncService.executor.submit(() -> {
                        ArrayList<Tax> taxes = new ArrayList<>();
                        JSONArray dataArray = response.optJSONArray("data");
                        if (dataArray != null) {
                            for (int i = 0; i < dataArray.length(); ++i) {
                                Tax tax = Tax.PARSER.parse(dataArray.optJSONObject(i));
                                // Deleted entries are parsed but left out of the saved list.
                                if (!tax.isDeleted()) {
                                    taxes.add(tax);
                                }
                            }
                        }

                        CacheManager.setTaxesAsync(taxes);
                        syncService.onTaskDone(true);

                        syncService = null;
                    });
                } else {
                    syncService.onTaskDone(false);

                    release();

                    ErrorReporter.report(response);
                    JSONObject details = new JSONObject();
                    try {
                        details.put("response", response);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            private void release() {
                syncService = null;
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                String errorURL = String.format(
                        Locale.US,
                        VolleyApiClient.groupsUrl,
                        LibHelper.getClient(),
                        "");
                Logger2.log(
                        "Error for [GET] \"" +
                                errorURL +
                                "\" msg: " +
                                error.getMessage());
                syncService.onTaskDone(false);

                release();

                Logger2.exception(error);
            }
        }
    }

    /**
     * Step 10. Downloads staff members and replaces the cached staff list; entries that fail to
     * parse are skipped.
     */
    static private class DiscountSyncTask implements Runnable {

        private ServiceSync syncService;

        DiscountSyncTask(ServiceSync service) {
            syncService = service;
        }

        @Override
        public void run() {
            syncService.resetCounters();
            VolleyApiClient.getStaff(
                    SERVICE_SYNC_TAG,
                    new DiscountSyncListener(syncService));
            syncService = null;
        }

        private static class DiscountSyncListener implements VolleyApiClient.ApiCallback {

            private ServiceSync syncService;

            DiscountSyncListener(ServiceSync service) {
                syncService = service;
            }

            @Override
            public void onResponse(final JSONObject response) {
                final boolean status = response != null && response.optBoolean("status", false);
                if (status) {
                    syncService.executor.submit(() -> {
                        ArrayList<Staff> discounts = new ArrayList<>();
                        JSONArray dataArray = response.optJSONArray("data");
                        if (dataArray != null) {
                            for (int i = 0, size = dataArray.length(); i < size; ++i) {
                                Staff discount = Staff.fromJson(dataArray.optJSONObject(i));
                                if (discount != null) {
                                    discounts.add(discount);
                                }
                            }
                        }

                        CacheManager.saveStaff(discounts);
                        syncService.onTaskDone(true);

                        syncService = null;
                    });
                } else {
                    syncService.onTaskDone(false);

                    release();

                    ErrorReporter.report(response);
                    JSONObject details = new JSONObject();
                    try {
                        details.put("response", response);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            private void release() {
                syncService = null;
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                String errorURL = String.format(
                        Locale.US,
                        VolleyApiClient.staffUrl,
                        LibHelper.getClient());
                Logger2.log(
                        "Error for [GET] \"" +
                                errorURL +
                                "\" msg: " +
                                error.getMessage());
                syncService.onTaskDone(false);

                release();

                Logger2.exception(error);
            }
        }
    }

    /**
     * Step 12. Downloads order items and saves them as registers. It also starts loading every
     * header and footer image URL as PNG, without waiting for or checking those loads.
     */
    static private class ImageSyncTask implements Runnable {

        private ServiceSync syncService;

        ImageSyncTask(ServiceSync service) {
            syncService = service;
        }

        @Override
        public void run() {
            syncService.resetCounters();
            VolleyApiClient.getOrderItems(
                    SERVICE_SYNC_TAG,
                    new ImageSyncListener(syncService));
            syncService = null;
        }

        private static class ImageSyncListener implements VolleyApiClient.ApiCallback {

            private ServiceSync syncService;

            ImageSyncListener(ServiceSync service) {
                syncService = service;
            }

            @Override
            public void onResponse(final JSONObject response) {
                final boolean status = response != null && response.optBoolean("status", false);
                if (status) {
                    syncService.executor.submit(() -> {
                        ArrayList<OrderItem> orders = new ArrayList<>();
                        JSONArray dataArray = response.optJSONArray("data");
                        if (dataArray != null) {
                            for (int i = 0, size = dataArray.length(); i < size; ++i) {
                                OrderItem order = OrderItem.fromJson(dataArray.optJSONObject(i));
                                if (order != null) {
                                    orders.add(order);
                                    ArrayList<ItemPart> parts = order.getHeaderParts();
                                    for (ItemPart part : parts) {
                                        // Only ImagePart entries with a non-empty URL trigger a
                                        // load; other parts are ignored.
                                        if (!(part instanceof ImagePart)) {
                                            continue;
                                        }
                                        String url = ((ImagePart) part).getUrl();
                                        if (!TextUtils.isEmpty(url)) {
                                            VolleyApiClient.loadImage(
                                                    SERVICE_SYNC_TAG,
                                                    url,
                                                    Bitmap.CompressFormat.PNG,
                                                    null);
                                        }
                                    }
                                    parts = order.getFooterParts();
                                    for (ItemPart part : parts) {
                                        if (!(part instanceof ImagePart)) {
                                            continue;
                                        }
                                        String url = ((ImagePart) part).getUrl();
                                        if (!TextUtils.isEmpty(url)) {
                                            VolleyApiClient.loadImage(
                                                    SERVICE_SYNC_TAG,
                                                    url,
                                                    Bitmap.CompressFormat.PNG,
                                                    null);
                                        }
                                    }
                                }
                            }
                        }

                        CacheManager.saveRegisters(orders);
                        syncService.onTaskDone(true);

                        syncService = null;
                    });
                } else {
                    syncService.onTaskDone(false);

                    release();

                    ErrorReporter.report(response);
                    JSONObject details = new JSONObject();
                    try {
                        details.put("response", response);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            private void release() {
                syncService = null;
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                String errorURL = String.format(
                        Locale.US,
                        VolleyApiClient.orderItemsUrl,
                        LibHelper.getClient());
                Logger2.log(
                        "Error for [GET] \"" +
                                errorURL +
                                "\" msg: " +
                                error.getMessage());
                syncService.onTaskDone(false);

                release();

                Logger2.exception(error);
            }
        }
    }

    /**
     * Step 14. Fetches up to 100 shifts of the current user, saves them, and hands the newest open
     * shift to the handler to save.
     */
    static private class ShiftSyncTask implements Runnable {

        private ServiceSync syncService;

        ShiftSyncTask(ServiceSync service) {
            syncService = service;
        }

        @Override
        public void run() {
            syncService.resetCounters();
            JSONObject filter = new JSONObject();
            try {
                filter.put(
                        "_user",
                        LibHelper.getUsername());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            VolleyApiClient.getShifts(
                    SERVICE_SYNC_TAG,
                    filter,
                    0,
                    SERVICES_SYNC_SHIFT_COUNT,
                    new ShiftSyncListener(syncService));
            syncService = null;
        }

        private static class ShiftSyncListener implements VolleyApiClient.ApiCallback {

            private ServiceSync syncService;

            ShiftSyncListener(ServiceSync service) {
                syncService = service;
            }

            @Override
            public void onResponse(final JSONObject response) {
                final boolean status = response != null && response.optBoolean("status", false);
                if (status) {
                    // clearShift runs before parsing. When no open shift is found, postPayload is
                    // not called and saveShift is not reached.
                    LibHelper.clearShift();
                    syncService.executor.submit(() -> {
                        ArrayList<Shift> shifts = new ArrayList<>();
                        JSONArray dataArray = response.optJSONArray("data");
                        if (dataArray != null) {
                            Shift activeShift = null;
                            for (int i = 0, size = dataArray.length(); i < size; ++i) {
                                Shift shift = Shift.fromJson(dataArray.optJSONObject(i));
                                if (shift != null) {
                                    shifts.add(shift);
                                    boolean isActiveShift = shift.getClosedAt() == null;
                                    // A shift is open when closedAt is null. If several are open,
                                    // the one opened latest wins: shifts opened at 100 and 250
                                    // select the one at 250.
                                    if (isActiveShift && (activeShift == null || activeShift.getOpenedAt() < shift.getOpenedAt())) {
                                        activeShift = shift;
                                    }
                                }
                            }
                            if (activeShift != null) {
                                syncService.postPayload(activeShift);
                            }
                        }

                        CacheManager.saveShifts(shifts);
                        syncService.onTaskDone(true);

                        syncService = null;
                    });
                } else {
                    syncService.onTaskDone(false);

                    release();

                    ErrorReporter.report(response);
                    JSONObject details = new JSONObject();
                    try {
                        details.put("response", response);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            private void release() {
                syncService = null;
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                String errorURL = String.format(
                        Locale.US,
                        VolleyApiClient.shiftsUrl,
                        LibHelper.getClient(),
                        0,
                        SERVICES_SYNC_SHIFT_COUNT);
                Logger2.log(
                        "Error for [POST] \"" +
                                errorURL +
                                "\" msg: " +
                                error.getMessage());
                syncService.onTaskDone(false);

                release();

                Logger2.exception(error);
            }
        }
    }

    /**
     * Step 15. Downloads the user's order categories.
     */
    static private class OrderCategorySyncTask implements Runnable {

        private ServiceSync syncService;

        OrderCategorySyncTask(ServiceSync service) {
            syncService = service;
        }

        @Override
        public void run() {
            syncService.resetCounters();
            VolleyApiClient.getOrderCategories(
                    SERVICE_SYNC_TAG,
                    new OrderCategorySyncListener(syncService));
            syncService = null;
        }

        private static class OrderCategorySyncListener implements VolleyApiClient.ApiCallback {

            private ServiceSync syncService;

            OrderCategorySyncListener(ServiceSync service) {
                syncService = service;
            }

            @Override
            public void onResponse(final JSONObject response) {
                final boolean status = response != null && response.optBoolean("status", false);
                if (status) {
                    syncService.executor.submit(() -> {
                        final JSONArray dataArray = response.optJSONArray("data");
                        // A non-empty array replaces the cached categories, an empty one clears
                        // them, and a missing array leaves them as they were.
                        if (dataArray != null) {
                            if (dataArray.length() > 0) {
                                CacheManager.saveUserOrderCategories(dataArray);
                            } else {
                                CacheManager.clearCache("cache_user_order_categories");
                            }
                        }
                        syncService.onTaskDone(true);

                        syncService = null;
                    });
                } else {
                    syncService.onTaskDone(false);

                    release();

                    ErrorReporter.report(response);
                    JSONObject details = new JSONObject();
                    try {
                        details.put("response", response);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            private void release() {
                syncService = null;
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                String errorURL = String.format(
                        Locale.US,
                        VolleyApiClient.orderCategoriesUrl,
                        LibHelper.getClient());
                Logger2.log(
                        "Error for [GET] \"" +
                                errorURL +
                                "\" msg: " +
                                error.getMessage());
                syncService.onTaskDone(false);

                release();

                Logger2.exception(error);
            }
        }
    }
}

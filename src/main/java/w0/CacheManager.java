/*
 * Keeps one account's working data (products, documents, clients, stores, staff, shifts,
 * registers, taxes, settings and more) in memory, and mirrors each collection to a file of
 * Java-serialized objects in a per-account folder. Public static methods reach a single instance
 * that init creates; before init, getInstance returns null, so methods that use the instance fail.
 * Getters hand out copies and load the collection from its file first while it is empty. Save
 * methods replace memory through a private setter that rebuilds the lookup maps, then rewrite the
 * file. Async variants queue file work on one background thread, which runs it in submission
 * order.
 */
package w0;

import app.model.Account;
import app.model.Client;
import app.model.Company;
import app.model.Document;
import app.model.Event;
import app.model.Integration;
import app.model.CashAccount;
import app.model.OrderItem;
import app.model.Printer;
import app.model.Product;
import app.model.Shift;
import app.model.Staff;
import app.model.Store;
import app.model.Supplier;
import app.model.Tax;

import types.DocumentSource;
import types.ItemKind;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.mellelor.pos.lib.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance exists per account name at a time. init replaces it when the name changes, and the
 * new instance starts with empty collections and its own executor, so each collection is read
 * again from that account's folder on first use.
 */
public class CacheManager {

    /**
     * Read without locking by getInstance and isInitialized. volatile makes an instance published
     * by init visible to other threads, which the unlocked first test in init relies on.
     */
    private static volatile CacheManager instance;
    private static final Object lock = new Object();

    /**
     * Holds the client chosen by setClients: the first client of the list, or, if any client
     * reports isDefault, the last such client. It is null until clients are set or loaded, and
     * clearClients resets it.
     */
    private volatile Client defaultStore;

    /**
     * Catalogue in the order indexProducts builds it: ancestor groups found for kept products come
     * first, then the products. The maps below index the same objects and are rebuilt with it. An
     * empty list here is what makes getProducts read the file again.
     */
    private final CopyOnWriteArrayList<Product> products = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap<String, Product> productsById = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList<Product> nonGroupProducts = new CopyOnWriteArrayList<>();
    /**
     * Category id to its non-group products. A category carried only by groups maps to an empty
     * list, and products without categories are filed under "category_uncategorised".
     */
    private final ConcurrentHashMap<String, CopyOnWriteArrayList<Product>> productsByCategory = new ConcurrentHashMap<>();
    /**
     * Keyed by each product's parent id, and groups are filed here as well as plain products.
     */
    private final ConcurrentHashMap<String, CopyOnWriteArrayList<Product>> productsByCode = new ConcurrentHashMap<>();
    /**
     * Token of a product's search text to every product containing it. When no product has any
     * token, a lone "" key with an empty list is kept.
     */
    private final ConcurrentHashMap<String, CopyOnWriteArrayList<Product>> productsByToken = new ConcurrentHashMap<>();
    /**
     * A list per barcode, because several products may carry the same barcode.
     */
    private final ConcurrentHashMap<String, CopyOnWriteArrayList<Product>> productsByBarcode = new ConcurrentHashMap<>();

    private final CopyOnWriteArrayList<Document> documents = new CopyOnWriteArrayList<>();
    /**
     * Document uuid to document. Only setDocuments rebuilds it, which is why the add, update and
     * remove methods all finish through saveDocuments: that keeps the map in step with the list.
     */
    private final ConcurrentHashMap<String, Document> documentsById = new ConcurrentHashMap<>();

    private final CopyOnWriteArrayList<Store> stores = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap<String, Store> storesById = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList<Tax> taxes = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap<String, Tax> taxesById = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList<Integration> integrations = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap<String, Integration> integrationsByName = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList<Client> clients = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap<String, Client> clientsById = new ConcurrentHashMap<>();
    /**
     * Holds only clients whose code is non-empty. removeClient checks this map before it scans the
     * list.
     */
    private final ConcurrentHashMap<String, Client> clientsByCode = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList<Supplier> suppliers = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap<String, Supplier> suppliersById = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList<Event> logs = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<OrderItem> registers = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap<String, OrderItem> registersById = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList<Account> accounts = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap<String, Account> accountsById = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList<Staff> staff = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap<String, Staff> staffById = new ConcurrentHashMap<>();
    /**
     * Staff split by rate in setStaff: a rate of exactly 0 goes to staffWithoutRate, and any other
     * value, negative included, goes here.
     */
    private final CopyOnWriteArrayList<Staff> staffWithRate = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<Staff> staffWithoutRate = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<Shift> shifts = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap<String, Shift> shiftsById = new ConcurrentHashMap<>();
    /**
     * Set of strings kept under "cache_nosend_orders". Adding a value that is already present
     * changes nothing, and addNoSendOrder then skips the write.
     */
    private final CopyOnWriteArraySet<String> noSendOrders = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArrayList<Object> discounts = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<Object> categories = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<Object> categorySettings = new CopyOnWriteArrayList<>();
    /**
     * Category ids that indexProducts can use to leave products out. getHiddenCategories reads the
     * external file again each time this set is empty.
     */
    private final CopyOnWriteArraySet<String> hiddenCategories = new CopyOnWriteArraySet<>();
    /**
     * Null until getCompany or saveCompany runs. When the file is missing or unreadable,
     * loadCompany sets a new Company, so getCompany does not read the file again.
     */
    private Company company = null;

    /**
     * Full list from the last save or load. The Low and High lists hold its subsets by code range.
     * Their getters test only this full list before loading, so all three are filled together.
     */
    private final CopyOnWriteArrayList<DocumentSource> userOrderCategories = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<DocumentSource> userOrderCategoriesLow = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<DocumentSource> userOrderCategoriesHigh = new CopyOnWriteArrayList<>();
    /**
     * Null means not loaded, and getPrinter loads on null. Callers get a new Printer built from
     * this one rather than the field itself.
     */
    private volatile Printer printer;

    /**
     * Raw restriction text as saved. The empty string means not loaded, so getRestrictions reads
     * the file again while it is empty.
     */
    private volatile String restrictions = "";
    /**
     * Raw permission text. As with restrictions, "" means not loaded, and getPermissions retries
     * the file while it stays empty.
     */
    private volatile String permissions = "";

    private final CopyOnWriteArrayList<Object> vats = new CopyOnWriteArrayList<>();
    /**
     * Set by saveBonus to a fresh parse of the JSON it is given, so later changes to the caller's
     * object do not reach it.
     */
    private JSONObject profiles = new JSONObject();
    private String accountName;
    /**
     * Account folders. internalDir is <app data>/cache_data/<account> and externalDir is <external
     * files dir, or files dir>/<account>. getCacheDir and getExternalCacheDir recreate both
     * through initDirs when either is missing.
     */
    private File internalDir;
    private File externalDir;
    /**
     * One worker thread per instance. Queued file writes and document updates therefore run one at
     * a time, in the order they were submitted.
     */
    private ExecutorService executor;
    /**
     * The application context taken in the constructor. It is used for preferences, the products
     * broadcast and string resources.
     */
    private Context context;

    private void clearHiddenCategories() {
        hiddenCategories.clear();
    }

    // Collects the group products that are ancestors of the given parent ids.
    private ArrayList collectParentGroups(Set<String> set, Set<Product> products) {
        // Example: group G1 has parent R, group G2 has parent G1, and a kept product has parent
        // G2. The seeds give toCheck = list = [G2]. Popping G2 adds G1 to the set and to the list.
        // Popping G1 adds R to the set, but no group has id R, so the walk stops and [G2, G1] is
        // returned.
        ArrayList<Product> list = new ArrayList<>();
        LinkedList<Product> toCheck = new LinkedList<>();
        for (String id : set) {
            Product category = findCategory(id, products);
            if (category != null) {
                toCheck.add(category);
            }
        }
        list.addAll(toCheck);
        // The set doubles as the visited mark: a parent id already in it is not followed again.
        // That ends the walk on shared ancestors and on parent ids that loop, for example G1 under
        // G2 and G2 under G1. The caller's set grows by every ancestor id reached.
        while (!toCheck.isEmpty()) {
            Product category = toCheck.removeLast();
            if (!set.contains(category.getParentId())) {
                set.add(category.getParentId());
                Product category1 = findCategory(category.getParentId(), products);
                if (category1 != null) {
                    toCheck.add(category1);
                    list.add(category1);
                }
            }
        }
        return list;
    }

    /**
     * mkdir creates only the account folder itself; the two roots come from getInternalDir and
     * getExternalDir. A failed mkdir is only logged, and a later write into the missing folder
     * then fails inside that method's own catch block.
     */
    private void initDirs(Context context, String dirName) {
        internalDir = new File(getInternalDir(context), dirName);
        if (!internalDir.exists() && !internalDir.mkdir()) {
            k0.Logger2.error("Папка не создалась: " + internalDir.getAbsolutePath());
        }
        externalDir = new File(getExternalDir(context), dirName);
        if (!externalDir.exists() && !externalDir.mkdir()) {
            k0.Logger2.error("Папка не создалась: " + externalDir.getAbsolutePath());
        }
    }

    /**
     * Memory is replaced at once on the calling thread, so readers see the new documents
     * immediately; only the file write waits on the executor. The queued task serializes this same
     * list object, so changes made to it before the task runs reach the file.
     */
    public static void saveDocumentsAsync(final ArrayList documents) {

        final CacheManager repository = getInstance();
        repository.setDocuments(documents);
        repository.executor.submit(() -> writeDocumentsTask(repository, documents));
    }

    private void clearIntegrations() {
        integrations.clear();
        integrationsByName.clear();
    }

    /**
     * Returns a copy. While the set is empty the external file is read again on every call, and
     * indexProducts makes this call during each rebuild when the preference hides items.
     */
    public static HashSet getHiddenCategories() {
        CacheManager repository = getInstance();
        if (repository.hiddenCategories == null || repository.hiddenCategories.isEmpty()) {
            loadHiddenCategories();
        }
        return new HashSet<>(repository.hiddenCategories);
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    /**
     * Documents are stored as a list of their JSON strings, not as objects. loadDocuments reads
     * this form and also a list of Document objects, choosing between them by the type of the
     * first element.
     */
    private void writeDocumentsFile(ArrayList documents) {

        File file = new File(getCacheDir(), "cache_documents");
        ObjectOutputStream outputStream = null;
        // A failed delete is only logged. FileOutputStream truncates an existing file anyway, so
        // the write still replaces the old contents.
        if (file.exists() && !file.delete()) {
            k0.Logger2.error("Файл не удалился: " + file.getAbsolutePath());
        }
        try {
            outputStream = new ObjectOutputStream(new FileOutputStream(file));
            ArrayList data = new ArrayList<>(documents.size());
            for (Document order : (ArrayList<Document>) documents) {
                data.add(order.toJsonString());
            }
            // Any failure is printed and not rethrown, so callers get no sign that the file was
            // not written.
            outputStream.writeObject(data);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void clearLogs() {
        logs.clear();
    }

    /**
     * Null before init. Most methods dereference the result directly, so calling them first gives
     * a NullPointerException. getCacheDir and getExternalCacheDir check first and throw
     * IllegalStateException instead.
     */
    public static CacheManager getInstance() {
        return instance;
    }

    /**
     * Long.MIN_VALUE is the marker getSyncTimestamp returns when nothing is stored, so a timestamp
     * actually saved as Long.MIN_VALUE would also read as none.
     */
    public static boolean hasSyncTimestamp() {
        return getSyncTimestamp() != Long.MIN_VALUE;
    }

    /**
     * The set must not be null, because setHiddenCategories adds all its elements before any file
     * work. It is written to the external folder, where loadHiddenCategories reads it back through
     * ExternalInputStream.
     */
    public static void saveHiddenCategories(HashSet values) {
        getInstance().setHiddenCategories(values);
        File file = new File(getExternalCacheDir(), "cache_hidden_categories");
        ObjectOutputStream outputStream = null;
        try {
            if (file.exists() && !file.delete()) {
                k0.Logger2.error("Файл не удалился: " + file.getAbsolutePath());
            }
            outputStream = new ObjectOutputStream(new FileOutputStream(file));
            outputStream.writeObject(values);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void clearNoSendOrders() {
        noSendOrders.clear();
    }

    /**
     * Reloads while the name map is empty. That also happens on every call when integrations exist
     * but none has a non-empty name. Returns null for an unknown name.
     */
    public static Integration getIntegrationByName(String name) {
        CacheManager repository = getInstance();
        if (repository.integrationsByName.isEmpty()) {
            loadIntegrations();
        }
        return repository.integrationsByName.get(name);
    }

    /**
     * Answers from memory only and never reads a file. Keys without a case here, such as
     * "cache_integrations", "cache_vats", "cache_taxes", "cache_hidden_categories" or
     * "cache_company", give false.
     */
    public static boolean hasCacheData(String key) {
        CacheManager repository = getInstance();
        boolean result = false;
        switch (key) {
            case "cache_products":
                result = !repository.products.isEmpty();
                break;
            case "cache_documents":
                result = !repository.documents.isEmpty();
                break;
            case "cache_stores":
                result = !repository.stores.isEmpty();
                break;
            case "cache_clients":
                result = !repository.clients.isEmpty();
                break;
            case "cache_nosend_orders":
                result = !repository.noSendOrders.isEmpty();
                break;
            case "cache_accounts":
                result = !repository.accounts.isEmpty();
                break;
            case "cache_suppliers":
                result = !repository.suppliers.isEmpty();
                break;
            case "cache_registers":
                result = !repository.registers.isEmpty();
                break;
            case "cache_staff":
                result = !repository.staff.isEmpty();
                break;
            case "cache_shifts":
                result = !repository.shifts.isEmpty();
                break;
            case "cache_printer":
                result = repository.printer != null;
                break;
            // Restrictions and permissions count as present when their text is non-empty, matching
            // the rule that "" means not loaded.
            case "cache_restrictions":
                result = !repository.restrictions.isEmpty();
                break;
            case "cache_discounts":
                result = !repository.discounts.isEmpty();
                break;
            case "cache_categories_settings":
                result = !repository.categorySettings.isEmpty();
                break;
            case "cache_categories":
                result = !repository.categories.isEmpty();
                break;
            case "cache_user_order_categories":
                result = !repository.userOrderCategories.isEmpty();
                break;
            case "cache_logs":
                result = !repository.logs.isEmpty();
                break;
            case "cache_permissions":
                result = !repository.permissions.isEmpty();
                break;
        }
        return result;
    }

    /**
     * The list and the name map are rebuilt at once. The queued task later writes this same list
     * to the external folder.
     */
    public static void setIntegrationsAsync(final ArrayList integrations) {
        final CacheManager repository = getInstance();
        repository.setIntegrations(integrations);
        repository.executor.submit(() -> writeIntegrationsTask(repository, integrations));
    }

    private void clearPermissions() {
        permissions = "";
    }

    /**
     * Returns a copy of the list. An empty list triggers a read of the external file on every
     * call.
     */
    public static List getIntegrations() {
        CacheManager repository = getInstance();
        if (repository.integrations.isEmpty()) {
            loadIntegrations();
        }
        return new ArrayList<>(repository.integrations);
    }

    /**
     * Gives the executor task a named target. Its Boolean result goes into the Future that
     * addOrUpdateDocumentAsync does not keep.
     */
    private static Boolean runAddOrUpdateDocument(Document data) {
        return addOrUpdateDocument(data);
    }

    /**
     * Written to the external folder as a serialized list of Integration objects, which is the
     * form loadIntegrations accepts.
     */
    private void writeIntegrationsFile(ArrayList integrations) {
        File file = new File(getExternalCacheDir(), "cache_integrations");
        ObjectOutputStream outputStream = null;
        try {
            if (file.exists() && !file.delete()) {
                k0.Logger2.error("Файл не удалился: " + file.getAbsolutePath());
            }

            outputStream = new ObjectOutputStream(new FileOutputStream(file));
            outputStream.writeObject(integrations);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void clearPrinter() {
        printer = null;
    }

    /**
     * Returns a copy, newest first as addLog keeps them. An empty log makes each call read the
     * file.
     */
    public static List getLogs() {
        CacheManager repository = getInstance();
        if (repository.logs.isEmpty()) {
            loadLogs();
        }
        return new ArrayList<>(repository.logs);
    }

    private static void writeClientsTask(CacheManager repository, ArrayList data) {
        repository.writeClientsFile(data);
    }

    private static void writeDocumentsTask(CacheManager repository, ArrayList data) {
        repository.writeDocumentsFile(data);
    }

    private static void writeIntegrationsTask(CacheManager repository, ArrayList data) {
        repository.writeIntegrationsFile(data);
    }

    /**
     * Each Event is stored as its JSON string. Memory is set to the given list first, so the list
     * that addLog trims to 1000 entries also becomes the in-memory log.
     */
    public static void saveLogs(List logs) {
        getInstance().setLogs(logs);
        File file = new File(getCacheDir(), "cache_logs");
        ObjectOutputStream outputStream = null;
        try {
            if (file.exists() && !file.delete()) {
                k0.Logger2.error("Файл не удалился: " + file.getAbsolutePath());
            }
            outputStream = new ObjectOutputStream(new FileOutputStream(file));
            List list = new ArrayList();
            for (Event event : (List<Event>) logs) {
                list.add(event.toJsonString());
            }
            outputStream.writeObject(list);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void clearProducts() {
        products.clear();
        productsById.clear();
        nonGroupProducts.clear();
        productsByCategory.clear();
        productsByCode.clear();
        productsByToken.clear();
        productsByBarcode.clear();
    }

    /**
     * Returns a copy. While the set is empty the file is read on each call.
     */
    public static Set getNoSendOrders() {
        CacheManager repository = getInstance();
        if (repository.noSendOrders.isEmpty()) {
            loadNoSendOrders();
        }
        return new HashSet<>(repository.noSendOrders);
    }

    /**
     * Runs saveProducts on the executor thread, so sorting, indexing, the products_updated
     * broadcast and the write all happen away from the caller.
     */
    private static void sortAndSaveProductsTask(ArrayList data, boolean byScore) {
        saveProducts(data, byScore);
    }

    /**
     * Memory is replaced first, then the set is written as one serialized object in the account
     * folder.
     */
    public static void saveNoSendOrders(HashSet values) {
        getInstance().setNoSendOrders(values);
        File file = new File(getCacheDir(), "cache_nosend_orders");
        ObjectOutputStream outputStream = null;

        try {
            if (file.exists() && !file.delete()) {
                k0.Logger2.error("Файл не удалился: " + file.getAbsolutePath());
            }
            outputStream = new ObjectOutputStream(new FileOutputStream(file));
            outputStream.writeObject(values);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void clearRegisters() {
        registers.clear();
        registersById.clear();
    }

    /**
     * Root shared by all accounts: dataDir/cache_data. The profiles file sits directly in it, and
     * each account folder sits below it.
     */
    public static File getInternalDir(Context context) {
        String path = context.getApplicationInfo().dataDir + File.separator + "cache_data";
        File root = new File(path);
        if (!root.exists() && !root.mkdir()) {
            k0.Logger2.error("Папка не создалась: " + root.getAbsolutePath());
        }
        return root;
    }

    /**
     * Stores the raw text as one serialized String and does no parsing, so whatever text is given
     * is what getPermissions later returns.
     */
    public static void savePermissions(String permissions) {
        getInstance().permissions = permissions;
        File file = new File(getCacheDir(), "cache_permissions");
        ObjectOutputStream oos = null;
        try {
            if (file.exists() && !file.delete()) {
                k0.Logger2.error("Файл не удалился: " + file.getAbsolutePath());
            }
            oos = new ObjectOutputStream(new FileOutputStream(file));
            oos.writeObject(permissions);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (oos != null) {
                    oos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void clearRestrictions() {
        restrictions = "";
    }

    /**
     * Throws until init has run. A folder deleted from outside is recreated here, so every later
     * write finds it.
     */
    public static File getCacheDir() {
        if (!CacheManager.isInitialized()) {
            throw new IllegalStateException("LibCache is not inited. Call init() before.");
        }
        CacheManager repository = getInstance();
        if (repository.internalDir == null || !repository.internalDir.exists()) {
            repository.initDirs(repository.context, repository.accountName);
        }
        return repository.internalDir;
    }

    /**
     * The field takes a new Printer built from the argument, not the argument itself. The old file
     * is deleted first, so saving null leaves no file, and the next loadPrinter falls back to
     * Printer.createDefault().
     */
    public static void savePrinter(Printer printer) {
        Log.v("CACHE", "savePrinter start");
        CacheManager repository = getInstance();
        repository.printer = printer != null ? new Printer(printer) : null;
        File file = new File(getCacheDir(), "cache_printer");
        ObjectOutputStream outputStream = null;

        // A failed delete is only a warning. With a null printer the old file then remains and is
        // read back by the next load.
        if (file.exists() && !file.delete()) {
            k0.Logger2.warning("Файл не удалился: " + file.getAbsolutePath());
        }
        if (printer != null) {
            Log.v("CACHE", "savePrinter printer >> " + printer.toJson());
            try {
                outputStream = new ObjectOutputStream(new FileOutputStream(file));
                // Stored as the printer's JSON text, which loadPrinter parses back with
                // Printer.fromJson.
                outputStream.writeObject(printer.toJson().toString());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void clearShifts() {
        shifts.clear();
        shiftsById.clear();
    }

    /**
     * Reads a cache file from the external folder, which other apps could write on older devices:
     * only the models, their types and the Java collections and values they hold are built.
     */
    private static final class ExternalInputStream extends ObjectInputStream {

        /**
         * The ObjectInputStream constructor reads the stream header at once, so an empty or
         * foreign file fails here, and the caller's catch deletes it.
         */
        ExternalInputStream(InputStream in) throws IOException {
            super(in);
        }

        /**
         * Called for each class descriptor in the stream. Names pass by prefix: "[" admits array
         * class names, and the rest cover java.lang, java.util, java.math and the app.model and
         * types packages. Any other name raises InvalidClassException, which the load methods
         * catch like any read failure, deleting the file and setting an empty result.
         */
        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            String name = desc.getName();
            for (String allowed : new String[]{"[", "java.lang.", "java.util.", "java.math.", "app.model.", "types."}) {
                if (name.startsWith(allowed)) {
                    return super.resolveClass(desc);
                }
            }
            throw new InvalidClassException(name, "not a cached type");
        }
    }

    /**
     * Same checks as getCacheDir, for the folder that holds the files listed in isExternalFile.
     */
    public static File getExternalCacheDir() {
        if (!CacheManager.isInitialized()) {
            throw new IllegalStateException("LibCache is not inited. Call init() before.");
        }
        CacheManager repository = getInstance();
        if (repository.externalDir == null || !repository.externalDir.exists()) {
            repository.initDirs(repository.context, repository.accountName);
        }
        return repository.externalDir;
    }

    private static void writeProductsTask(CacheManager repository, ArrayList data) {
        repository.writeProductsFile(data);
    }

    /**
     * Synchronized on the class together with loadProducts, so a file read and a rebuild-and-write
     * do not interleave. With byScore, the given list is sorted in place by ProductSort.COMPARATOR
     * before indexing, so the file keeps the sorted order too.
     */
    public static synchronized void saveProducts(ArrayList data, boolean byScore) {
        final CacheManager repository = getInstance();
        repository.sortAndIndexProducts(data, byScore);
        repository.writeProductsFile(data);
    }

    private void clearStaff() {
        staff.clear();
        staffById.clear();
        staffWithRate.clear();
        staffWithoutRate.clear();
    }

    private static void writeTaxesTask(CacheManager repository, ArrayList data) {
        repository.writeTaxesFile(data);
    }

    /**
     * Nothing changes until the executor reaches this task, and until then getters still return
     * the previous catalogue.
     */
    public static void saveProductsAsync(ArrayList data, boolean byScore) {
        final CacheManager r = getInstance();
        r.executor.submit(() -> sortAndSaveProductsTask(data, byScore));
    }

    /**
     * Uses the internal files folder when getExternalFilesDir returns null, as it does when
     * external storage is unavailable. The string concatenation only turns the chosen File into
     * its path.
     */
    public static File getExternalDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        String path = "" + (dir != null ? dir : context.getFilesDir());
        File root = new File(path);
        if (!root.exists() && !root.mkdir()) {
            k0.Logger2.error("Папка не создалась: " + root.getAbsolutePath());
        }
        return root;
    }

    private static void runUpdateDocument(Document data) {
        updateDocument(data);
    }

    /**
     * Unlike saveProductsAsync, this sorts, indexes and broadcasts on the calling thread and
     * queues only the file write, so getters see the new catalogue as soon as it returns.
     */
    public static void updateProductsAsync(ArrayList data, boolean byScore) {
        final CacheManager repository = getInstance();
        repository.sortAndIndexProducts(data, byScore);
        repository.executor.submit(() -> writeProductsTask(repository, data));
    }

    private void clearStores() {
        stores.clear();
        storesById.clear();
    }

    /**
     * Returns "" when neither memory nor file holds permissions. In that case each call tries the
     * file again.
     */
    public static String getPermissions() {
        CacheManager repository = getInstance();
        if (repository.permissions.isEmpty()) {
            loadPermissions();
        }
        return repository.permissions;
    }

    private void clearSuppliers() {
        suppliers.clear();
        suppliersById.clear();
    }

    /**
     * Never returns null. The cached printer is handed out as a new Printer built from it, and if
     * loading left no printer, a plain new Printer() is returned.
     */
    public static Printer getPrinter() {
        CacheManager repository = getInstance();
        Log.v("CACHE","getPrinter");
        if (repository.printer == null) {
            Log.v("CACHE","printer == null, load");
            loadPrinter();
        }
        return repository.printer != null ? new Printer(repository.printer) : new Printer();
    }

    /**
     * The preference key is per account: "pref_sync_timestamp_" plus the account name.
     * Long.MIN_VALUE stands for no stored timestamp.
     */
    public static long getSyncTimestamp() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getInstance().context);
        if (pref==null) {
            return Long.MIN_VALUE;
        } else {
            return pref.getLong("pref_sync_timestamp_" + getInstance().accountName, Long.MIN_VALUE);
        }
    }

    /**
     * Sorting comes before indexing because products keeps the order of the list it receives,
     * after the prepended parent groups.
     */
    private void sortAndIndexProducts(List data, boolean byScore) {
        if (byScore){
            Collections.sort(data, ProductSort.COMPARATOR);
        }
        indexProducts(data);
        // Only a new catalogue is news: reading the cached one (loadProducts, which an empty
        // catalogue's readers call again on every update) tells no one.
        notifyProductsUpdated();
    }

    private void clearTaxes() {
        taxes.clear();
        taxesById.clear();
    }

    /**
     * Reloads whenever the id map is empty, so an empty catalogue reads the file on every lookup.
     * Returns null for an unknown id, and also for a product that indexProducts left out as
     * hidden.
     */
    public static Product getProductById(String id) {
        CacheManager repository = getInstance();
        if (repository.productsById.isEmpty()) {
            loadProducts();
        }
        return repository.productsById.get(id);
    }

    /**
     * Accounts live in the external folder and are read through ExternalInputStream. Only a
     * serialized ArrayList is taken, and anything else yields an empty list. Each load replaces
     * memory, even when the result is empty.
     */
    public static List loadAccounts() {
        CacheManager repository = getInstance();

        List accounts = new ArrayList<>();
        File file = new File(getExternalCacheDir(), "cache_accounts");
        ObjectInputStream objectInputStream = null;
        if (file.exists() && file.canRead()) {
            try {
                objectInputStream = new ExternalInputStream(new FileInputStream(file));
                Object object = objectInputStream.readObject();
                if (object instanceof ArrayList) {
                    accounts.addAll((ArrayList) object);
                }
            } catch (Exception e) {
                // Any read failure deletes the file. A damaged cache is therefore dropped, and the
                // next load starts empty instead of failing again.
                e.printStackTrace();
                if (!file.delete()) {
                    k0.Logger2.error("Файл не удалился: " + file.getAbsolutePath());
                }
            } finally {
                try {
                    if (objectInputStream != null) {
                        objectInputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        repository.setAccounts(accounts);
        return accounts;
    }

    /**
     * Products are written as serialized objects, not JSON, which is the form loadProducts reads
     * back.
     */
    private void writeProductsFile(ArrayList products) {
        File file = new File(getCacheDir(), "cache_products");
        ObjectOutputStream outputStream = null;
        try {
            if (file.exists() && !file.delete()) {
                k0.Logger2.error("Файл не удалился: " + file.getAbsolutePath());
            }
            outputStream = new ObjectOutputStream(new FileOutputStream(file));
            outputStream.writeObject(products);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void clearUserOrderCategories() {
        userOrderCategories.clear();
        userOrderCategoriesLow.clear();
        userOrderCategoriesHigh.clear();
    }

    /**
     * Returns a copy in indexed order. An empty catalogue makes each call read the file.
     */
    public static List getProducts() {
        CacheManager repository = getInstance();
        if (repository.products.isEmpty()) {
            loadProducts();
        }
        return new ArrayList<>(repository.products);
    }

    /**
     * Read from the account folder with a plain ObjectInputStream. A non-ArrayList object leaves
     * the list empty, and that empty list still replaces memory.
     */
    public static List loadCategories() {
        CacheManager repository = getInstance();

        List categories = new ArrayList<>();
        File file = new File(getCacheDir(), "cache_categories");
        ObjectInputStream objectInputStream = null;
        if (file.exists() && file.canRead()) {
            try {
                objectInputStream = new ObjectInputStream(new FileInputStream(file));
                Object object = objectInputStream.readObject();
                if (object instanceof ArrayList) {
                    categories.addAll((ArrayList) object);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (!file.delete()) {
                    k0.Logger2.error("Файл не удалился: " + file.getAbsolutePath());
                }
            } finally {
                try {
                    if (objectInputStream != null) {
                        objectInputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        repository.setCategories(categories);
        return categories;
    }

    /**
     * All accounts share one profiles file in the cache_data root, and it is found through the
     * library app context, so this works before init. The map becomes one JSONObject and is
     * written as a single JSON string.
     */
    public static void saveProfiles(HashMap values) {
        File file = new File(getInternalDir(com.mellelor.pos.lib.LibApp.getContext()), "cache_profiles");
        ObjectOutputStream outputStream = null;

        try {
            if (file.exists() && !file.delete()) {
                k0.Logger2.error("Файл не удалился: " + file.getAbsolutePath());
            }
            outputStream = new ObjectOutputStream(new FileOutputStream(file));
            JSONObject data = new JSONObject();
            // Keys must be Strings. Any other key throws ClassCastException, which is caught below
            // after the old file has already been deleted.
            for (Map.Entry entry : (Set<Map.Entry>) values.entrySet()) {
                data.put((String) entry.getKey(), entry.getValue());
            }
            outputStream.writeObject(data.toString());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void clearVats() {
        vats.clear();
    }

    /**
     * Looks up one exact, case-sensitive token as indexProducts split it. Returns a copy, or null
     * when no product has that token.
     */
    public static List getProductsByToken(String key) {
        CacheManager repository = getInstance();
        if (repository.productsByToken.isEmpty()) {
            loadProducts();
        }
        List list = repository.productsByToken.get(key);
        return list != null ? new ArrayList<>(list) : null;
    }

    /**
     * Settings live in the external folder and are read through ExternalInputStream. Any
     * serialized Collection is accepted.
     */
    public static List loadCategorySettings() {
        CacheManager repository = getInstance();

        ArrayList settings = new ArrayList<>();
        File file = new File(getExternalCacheDir(), "cache_categories_settings");
        ObjectInputStream objectInputStream = null;
        if (file.exists() && file.canRead()) {
            try {
                objectInputStream = new ExternalInputStream(new FileInputStream(file));
                Object object = objectInputStream.readObject();
                if (object instanceof Collection) {
                    settings.addAll((Collection) object);
                }

            } catch (Exception e) {
                e.printStackTrace();
                if (!file.delete()) {
                    k0.Logger2.error("Файл не удалился: " + file.getAbsolutePath());
                }
            } finally {
                try {
                    if (objectInputStream != null) {
                        objectInputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        repository.setCategorySettings(settings);
        return settings;
    }

    /**
     * Memory is set first. Each register is then written as its JSON string, which loadRegisters
     * parses with OrderItem.fromJson.
     */
    public static void saveRegisters(List registers) {
        getInstance().setRegisters(registers);
        File file = new File(getCacheDir(), "cache_registers");
        ObjectOutputStream oos = null;
        try {
            if (file.exists() && !file.delete()) {
                k0.Logger2.error("Файл не удалился: " + file.getAbsolutePath());
            }
            oos = new ObjectOutputStream(new FileOutputStream(file));
            List list = new ArrayList<>(registers.size());
            for (OrderItem order : (List<OrderItem>) registers) {
                list.add(order.toJsonString());
            }
            oos.writeObject(list);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (oos != null) {
                    oos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Like the other setters, this clears first and returns after clearing when given null, so
     * null empties the cache. Two accounts with the same id both stay in the list, but the map
     * keeps the later one.
     */
    private void setAccounts(List<Account> list) {
        clearAccounts();
        if (list == null) {
            return;
        }
        accounts.addAll(list);
        for (Account account : list) {
            accountsById.put(account.getId(), account);
        }
    }

    /**
     * Returns an empty list, not null, for a category carried only by groups, and null for an id
     * nobody carries. Products with no category are under "category_uncategorised".
     */
    public static List getProductsByCategory(String key) {
        CacheManager repository = getInstance();
        if (repository.productsByCategory.isEmpty()) {
            loadProducts();
        }
        List list = repository.productsByCategory.get(key);
        return list != null ? new ArrayList<>(list) : null;
    }

    /**
     * Rebuilding through setClients also resets and picks defaultStore again, so a reload can
     * change which client getDefaultStore returns.
     */
    public static List loadClients() {
        CacheManager repository = getInstance();

        List clients = new ArrayList<>();
        File file = new File(getCacheDir(), "cache_clients");
        ObjectInputStream objectInputStream = null;
        if (file.exists() && file.canRead()) {
            try {
                objectInputStream = new ObjectInputStream(new FileInputStream(file));
                Object object = objectInputStream.readObject();
                if (object instanceof ArrayList) {
                    clients.addAll((ArrayList) object);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (!file.delete()) {
                    k0.Logger2.warning("Файл не удалился: " + file.getAbsolutePath());
                }
            } finally {
                try {
                    if (objectInputStream != null) {
                        objectInputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        repository.setClients(clients);
        return clients;
    }

    /**
     * Stores the raw restriction text as one serialized String in the account folder.
     */
    public static void saveRestrictions(String data) {
        getInstance().restrictions = data;
        File file = new File(getCacheDir(), "cache_restrictions");
        ObjectOutputStream oos = null;
        try {
            if (file.exists() && !file.delete()) {
                k0.Logger2.error("Файл не удалился: " + file.getAbsolutePath());
            }
            oos = new ObjectOutputStream(new FileOutputStream(file));
            oos.writeObject(data);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (oos != null) {
                    oos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps an independent copy by parsing the JSON text again. Null leaves the current profiles
     * unchanged, and a JSONException from the parse is rethrown unchecked.
     */
    private void setProfiles(JSONObject json) {
        if (json == null) {
            return;
        }
        try {
            profiles = new JSONObject(json.toString());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The key is a parent id: indexProducts files every kept item, groups included, under its
     * parent id. Returns null for an id that has no children.
     */
    public static List getProductsByCode(String key) {
        CacheManager repository = getInstance();
        if (repository.productsByCode.isEmpty()) {
            loadProducts();
        }
        List list = repository.productsByCode.get(key);
        return list != null ? new ArrayList<>(list) : null;
    }

    /**
     * The company is kept as JSON text in the external folder and rebuilt with Company.PARSER. A
     * missing or unreadable file leaves an empty new Company in memory.
     */
    private static void loadCompany() {
        CacheManager repository = getInstance();

        Company company = new Company();
        File file = new File(getExternalCacheDir(), "cache_company");
        ObjectInputStream objectInputStream = null;
        if (file.exists() && file.canRead()) {
            try {
                objectInputStream = new ExternalInputStream(new FileInputStream(file));
                Object object = objectInputStream.readObject();
                JSONObject json = new JSONObject(String.valueOf(object));
                company = Company.PARSER.fromJson(json);
            } catch (Exception e) {
                e.printStackTrace();
                if (!file.delete()) {
                    k0.Logger2.error("Файл не удалился: " + file.getAbsolutePath());
                }
            } finally {
                try {
                    if (objectInputStream != null) {
                        objectInputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        repository.setCompany(company);
    }

    /**
     * Memory is set first. Each shift is written as its JSON string, and loadShifts parses it back
     * with Shift.fromJson.
     */
    public static void saveShifts(List shifts) {
        getInstance().setShifts(shifts);
        File file = new File(getCacheDir(), "cache_shifts");
        ObjectOutputStream oos = null;
        try {
            if (file.exists() && !file.delete()) {
                k0.Logger2.error("Файл не удалился: " + file.getAbsolutePath());
            }
            oos = new ObjectOutputStream(new FileOutputStream(file));
            List list = new ArrayList<>(shifts.size());
            for (Shift order : (List<Shift>) shifts) {
                if (order != null) {
                    list.add(order.toJsonString());
                }
            }
            oos.writeObject(list);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (oos != null) {
                    oos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void setCategories(List list) {
        clearCategories();
        if (list == null) {
            return;
        }
        categories.addAll(list);
    }

    /**
     * Returns a copy of every product with this barcode, or null for an unknown barcode. An empty
     * barcode index makes the call read the products file.
     */
    public static List getProductsByBarcode(String key) {
        CacheManager repository = getInstance();
        if (repository.productsByBarcode.isEmpty()) {
            loadProducts();
        }
        List list = repository.productsByBarcode.get(key);
        return list != null ? new ArrayList<>(list) : null;
    }

    /**
     * Read from the account folder. Any serialized Collection is accepted, and its elements are
     * taken untyped.
     */
    public static List loadDiscounts() {
        CacheManager repository = getInstance();

        List discounts = new ArrayList<>();
        File file = new File(getCacheDir(), "cache_discounts");
        ObjectInputStream objectInputStream = null;
        if (file.exists() && file.canRead()) {
            try {
                objectInputStream = new ObjectInputStream(new FileInputStream(file));
                Object object = objectInputStream.readObject();
                if (object instanceof Collection) {
                    discounts.addAll((Collection) object);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (!file.delete()) {
                    k0.Logger2.error("Файл не удалился: " + file.getAbsolutePath());
                }
            } finally {
                try {
                    if (objectInputStream != null) {
                        objectInputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        repository.setDiscounts(discounts);
        return discounts;
    }

    /**
     * Staff are written as serialized objects, and memory, with the rate split, is rebuilt first.
     */
    public static void saveStaff(ArrayList staff) {
        getInstance().setStaff(staff);
        File file = new File(getCacheDir(), "cache_staff");
        ObjectOutputStream outputStream = null;

        try {
            if (file.exists() && !file.delete()) {
                k0.Logger2.error("Файл не удалился: " + file.getAbsolutePath());
            }
            outputStream = new ObjectOutputStream(new FileOutputStream(file));
            outputStream.writeObject(staff);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void setCategorySettings(List list) {
        clearCategorySettings();
        if (list == null) {
            return;
        }
        categorySettings.addAll(list);
    }

    /**
     * A HashMap copy of the id index. Hidden products are not in it.
     */
    public static Map getProductsMap() {
        CacheManager repository = getInstance();
        if (repository.productsById.isEmpty()) {
            loadProducts();
        }
        return new HashMap<>(repository.productsById);
    }

    /**
     * The first element decides the format. A String means every element is JSON for
     * Document.fromJson; a Document means the list is taken as is. Bad JSON in one element skips
     * only that element. An empty or missing list sets an empty cache.
     */
    public static List loadDocuments() {
        CacheManager repository = getInstance();

        ArrayList docs = new ArrayList<>();
        File file = new File(getCacheDir(), "cache_documents");
        ObjectInputStream objectInputStream = null;
        if (file.exists() && file.canRead()) {
            try {
                objectInputStream = new ObjectInputStream(new FileInputStream(file));
                Object object = objectInputStream.readObject();
                if (object instanceof ArrayList) {
                    ArrayList data = (ArrayList) object;
                    if (!data.isEmpty()) {
                        Object type = data.get(0);
                        if (type instanceof String) {
                            ArrayList list = new ArrayList<>((ArrayList) object);
                            for (Object orderJSON: list) {
                                try {
                                    Document order = Document.fromJson(new JSONObject((String) orderJSON));
                                    if (order != null) {
                                        docs.add(order);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else if (type instanceof Document) {
                            docs.addAll((ArrayList) object);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (!file.delete()) {
                    k0.Logger2.error("Файл не удалился: " + file.getAbsolutePath());
                }
            } finally {
                try {
                    if (objectInputStream != null) {
                        objectInputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        repository.setDocuments(docs);
        return docs;
    }

    /**
     * Memory and the id map are rebuilt first, then the list is written as serialized objects in
     * the account folder.
     */
    public static void saveStores(ArrayList stores) {
        getInstance().setStores(stores);
        File file = new File(getCacheDir(), "cache_stores");
        ObjectOutputStream outputStream = null;

        try {
            if (file.exists() && !file.delete()) {
                k0.Logger2.warning("Файл не удалился: " + file.getAbsolutePath());
            }

            outputStream = new ObjectOutputStream(new FileOutputStream(file));
            outputStream.writeObject(stores);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Example: clients A, B (isDefault) and C give defaultStore B. With no default flag at all it
     * stays A. Clients with an empty code stay out of the code map, and a repeated id or code
     * keeps the later client.
     */
    private void setClients(List<Client> list) {
        clearClients();
        if (list == null) {
            return;
        }
        this.clients.addAll(list);
        for (Client client : list) {
            if (defaultStore == null) {
                defaultStore = client;
            }
            String code = client.getCode();
            clientsById.put(client.getId(), client);
            if (client.isDefault()) {
                defaultStore = client;
            }
            if (!TextUtils.isEmpty(code)) {
                clientsByCode.put(code, client);
            }
        }
    }

    /**
     * The empty test is on this list, so a catalogue that holds only groups reads the file on each
     * call.
     */
    public static List getNonGroupProducts() {
        CacheManager repository = getInstance();
        if (repository.nonGroupProducts.isEmpty()) {
            loadProducts();
        }
        return new ArrayList<>(repository.nonGroupProducts);
    }

    /**
     * Read from the external folder through ExternalInputStream. Any Collection is accepted, and
     * the result always replaces memory.
     */
    public static HashSet loadHiddenCategories() {
        CacheManager repository = getInstance();

        HashSet hsc = new HashSet<>();
        File file = new File(getExternalCacheDir(), "cache_hidden_categories");
        ObjectInputStream objectInputStream = null;
        if (file.exists() && file.canRead()) {
            try {
                objectInputStream = new ExternalInputStream(new FileInputStream(file));
                Object object = objectInputStream.readObject();
                if (object instanceof Collection) {
                    hsc.addAll((Collection) object);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (!file.delete()) {
                    k0.Logger2.error("Файл не удалился: " + file.getAbsolutePath());
                }
            } finally {
                try {
                    if (objectInputStream != null) {
                        objectInputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        repository.setHiddenCategories(hsc);
        return hsc;
    }

    public static void saveSuppliers(ArrayList suppliers) {
        getInstance().setSuppliers(suppliers);
        File file = new File(getCacheDir(), "cache_suppliers");
        ObjectOutputStream outputStream = null;

        try {
            if (file.exists() && !file.delete()) {
                k0.Logger2.error("Файл не удалился: " + file.getAbsolutePath());
            }
            outputStream = new ObjectOutputStream(new FileOutputStream(file));
            outputStream.writeObject(suppliers);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The company is reset and then overwritten with the given one, which becomes the in-memory
     * company even when it is null.
     */
    private void setCompany(Company company) {
        resetCompany();
        this.company = company;
    }

    /**
     * Reads and parses the whole profiles file on every call. Returns null when the name is absent
     * or its stored value was not a JSON object.
     */
    public static JSONObject getProfile(String name) {
        JSONObject json = (JSONObject) loadProfiles().get(name);
        return json;
    }

    /**
     * Read from the external folder through ExternalInputStream. Only an ArrayList is taken, and
     * setIntegrations then rebuilds the name map.
     */
    public static List loadIntegrations() {
        CacheManager repository = getInstance();

        List integrations = new ArrayList<>();
        File file = new File(getExternalCacheDir(), "cache_integrations");
        ObjectInputStream objectInputStream = null;
        if (file.exists() && file.canRead()) {
            try {
                objectInputStream = new ExternalInputStream(new FileInputStream(file));
                Object o = objectInputStream.readObject();
                if (o instanceof ArrayList) {
                    integrations.addAll((ArrayList) o);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (!file.delete()) {
                    k0.Logger2.warning("Файл не удалился: " + file.getAbsolutePath());
                }
            } finally {
                try {
                    if (objectInputStream != null) {
                        objectInputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        repository.setIntegrations(integrations);
        return integrations;
    }

    /**
     * The tax list and id map are replaced at once. The queued task writes this same list to the
     * account folder.
     */
    public static void setTaxesAsync(final ArrayList taxes) {
        final CacheManager repository = getInstance();
        repository.setTaxes(taxes);
        repository.executor.submit(() -> writeTaxesTask(repository, taxes));
    }

    private void setDiscounts(List list) {
        clearDiscounts();
        if (list == null) {
            return;
        }
        discounts.addAll(list);
    }

    /**
     * Memory only. It returns null until registers have been loaded or saved, because it does not
     * call loadRegisters.
     */
    public static OrderItem getRegister(String id) {
        return getInstance().registersById.get(id);
    }

    /**
     * Entries are JSON strings. If one fails to parse, the file is deleted, but the events parsed
     * before it are still set in memory.
     */
    public static List loadLogs() {
        CacheManager repository = getInstance();

        List logs = new ArrayList<>();
        File file = new File(getCacheDir(), "cache_logs");
        ObjectInputStream objectInputStream = null;
        if (file.exists() && file.canRead()) {
            try {
                objectInputStream = new ObjectInputStream(new FileInputStream(file));
                Object object = objectInputStream.readObject();
                if (object instanceof List) {
                    for (String json : (List<String>) object) {
                        logs.add(Event.fromJson(new JSONObject(json)));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (!file.delete()) {
                    k0.Logger2.error("Файл не удалился: " + file.getAbsolutePath());
                }
            } finally {
                try {
                    if (objectInputStream != null) {
                        objectInputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        repository.setLogs(logs);
        return logs;
    }

    private void writeTaxesFile(ArrayList taxes) {
        File file = new File(getCacheDir(), "cache_taxes");
        ObjectOutputStream outputStream = null;
        try {
            if (file.exists() && !file.delete()) {
                k0.Logger2.error("Файл не удалился: " + file.getAbsolutePath());
            }
            outputStream = new ObjectOutputStream(new FileOutputStream(file));
            outputStream.writeObject(taxes);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The map is keyed by getUuid. Later duplicates overwrite earlier ones in the map, while both
     * stay in the list.
     */
    private void setDocuments(List<Document> list) {
        clearDocuments();
        if (list == null) {
            return;
        }
        documents.addAll(list);
        for (Document document : list) {
            documentsById.put(document.getUuid(), document);
        }
    }

    private void setLogs(List list) {
        clearLogs();
        if (list == null) {
            return;
        }
        logs.addAll(list);
    }

    /**
     * Returns "" when the id is unknown or registers are not yet in memory.
     */
    public static String getRegisterName(String registerId) {
        OrderItem register = getRegister(registerId);
        return register != null ? register.getDisplayName() : "";
    }

    /**
     * Read from the account folder. Any Collection is accepted and copied into a HashSet before it
     * replaces memory.
     */
    public static Set loadNoSendOrders() {
        CacheManager repository = getInstance();

        Set noSendOrders = new HashSet<>();
        File file = new File(getCacheDir(), "cache_nosend_orders");
        ObjectInputStream objectInputStream = null;
        if (file.exists() && file.canRead()) {
            try {
                objectInputStream = new ObjectInputStream(new FileInputStream(file));
                Object object = objectInputStream.readObject();
                if (object instanceof Collection) {
                    noSendOrders.addAll((Collection) object);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (!file.delete()) {
                    k0.Logger2.error("Файл не удалился: " + file.getAbsolutePath());
                }
            } finally {
                try {
                    if (objectInputStream != null) {
                        objectInputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        repository.setNoSendOrders(noSendOrders);
        return noSendOrders;
    }

    /**
     * Memory gets the parsed DocumentSource list, while the file keeps the raw JSON array text,
     * which loadUserOrderCategories parses again. With a null array no object is written, so the
     * next load reaches end of stream and deletes the file.
     */
    public static void saveUserOrderCategories(JSONArray ordersCategories) {
        getInstance().setUserOrderCategories(NumberUtils.parseDocumentSources(ordersCategories));
        File file = new File(getCacheDir(), "cache_user_order_categories");
        ObjectOutputStream outputStream = null;

        try {
            if (file.exists() && !file.delete()) {
                k0.Logger2.error("Файл не удалился: " + file.getAbsolutePath());
            }
            outputStream = new ObjectOutputStream(new FileOutputStream(file));
            if (ordersCategories != null) {
                outputStream.writeObject(ordersCategories.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces the set's contents. The given set must not be null, because all its elements are
     * added.
     */
    private void setHiddenCategories(HashSet hiddenCategories) {
        clearHiddenCategories();
        this.hiddenCategories.addAll(hiddenCategories);
    }

    /**
     * The Store is used through its CashAccount type to read the name. Returns "" when the id is
     * unknown or stores are not in memory, since getStoreById does not load.
     */
    public static String getStoreNameById(String id) {
        CashAccount store = getStoreById(id);
        return store != null ? store.getName() : "";
    }

    /**
     * A missing file or any read failure leaves the field at "", so getPermissions tries the file
     * again on its next call.
     */
    public static String loadPermissions() {
        CacheManager repository = getInstance();

        String permissions;
        File file = new File(getCacheDir(), "cache_permissions");
        ObjectInputStream objectInputStream = null;
        if (file.exists() && file.canRead()) {
            try {
                objectInputStream = new ObjectInputStream(new FileInputStream(file));
                permissions = String.valueOf(objectInputStream.readObject());
            } catch (Exception e) {
                e.printStackTrace();
                if (!file.delete()) {
                    k0.Logger2.warning("Файл не удалился: " + file.getAbsolutePath());
                }
                permissions = "";
            } finally {
                try {
                    if (objectInputStream != null) {
                        objectInputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            permissions = "";
        }
        if (TextUtils.isEmpty(permissions)) {
            repository.permissions = "";
        } else {
            repository.permissions = permissions;
        }
        return repository.permissions;
    }

    /**
     * VAT entries are stored untyped as one serialized list, and memory is replaced first.
     */
    public static void saveVats(ArrayList vats) {
        getInstance().setVats(vats);
        File file = new File(getCacheDir(), "cache_vats");
        ObjectOutputStream outputStream = null;

        try {
            if (file.exists() && !file.delete()) {
                k0.Logger2.error("Файл не удалился: " + file.getAbsolutePath());
            }
            outputStream = new ObjectOutputStream(new FileOutputStream(file));
            outputStream.writeObject(vats);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Integrations without a name stay in the list but not in the name map. When names repeat, the
     * later integration wins the map entry.
     */
    private void setIntegrations(List<Integration> list) {
        clearIntegrations();
        if (list == null) {
            return;
        }
        integrations.addAll(list);
        for (Integration integration : list) {
            if (!TextUtils.isEmpty(integration.getName())) {
                integrationsByName.put(integration.getName(), integration);
            }
        }
    }

    /**
     * Returns a copy. An empty register list makes each call read the file.
     */
    public static List getRegisters() {
        CacheManager repository = getInstance();
        if (repository.registers.isEmpty()) {
            loadRegisters();
        }
        return new ArrayList<>(repository.registers);
    }

    /**
     * There are three outcomes. A missing or unreadable file gives Printer.createDefault(). A
     * readable file gives Printer.fromJson of its text. A read or parse failure keeps a plain new
     * Printer() and deletes the file.
     */
    public static Printer loadPrinter() {
        CacheManager repository = getInstance();
        Log.v("CACHE", "loadPrinter START");
        Printer printer = new Printer();
        File file = new File(getCacheDir(), "cache_printer");
        ObjectInputStream objectInputStream = null;
        if (file.exists() && file.canRead()) {
            Log.v("CACHE", "loadPrinter cash file exist");
            try {
                objectInputStream = new ObjectInputStream(new FileInputStream(file));
                printer = Printer.fromJson(new JSONObject(String.valueOf(objectInputStream.readObject())));
            } catch (Exception e) {
                e.printStackTrace();
                if (!file.delete()) {
                    k0.Logger2.error("Файл не удалился: " + file.getAbsolutePath());
                }
            } finally {
                try {
                    if (objectInputStream != null) {
                        objectInputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            Log.v("CACHE", "loadPrinter cash file have NOT");
            printer = Printer.createDefault();
        }
        Log.v("CACHE", "loadPrinter FIN");
        repository.printer = printer;
        return printer;
    }

    /**
     * apply() commits the preference asynchronously. A null preferences object is only logged.
     */
    public static void setSyncTimestamp(long timestamp) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getInstance().context);
        if (pref != null) {
            pref.edit().putLong("pref_sync_timestamp_" + getInstance().accountName, timestamp).apply();
        } else {
            k0.Logger2.error("pref == null");
        }
    }

    /**
     * Returns "" when no restrictions are cached or stored, and each such call tries the file
     * again.
     */
    public static String getRestrictions() {
        CacheManager repository = getInstance();
        if (repository.restrictions.isEmpty()) {
            loadRestrictions();
        }
        return repository.restrictions;
    }

    /**
     * A missing file also clears the account's sync timestamp, so hasSyncTimestamp turns false. A
     * file that exists but cannot be read just indexes an empty list. Indexing still applies the
     * hidden-category rule.
     */
    public static synchronized List loadProducts() {
        CacheManager repository = getInstance();

        List products = new ArrayList<>();
        File file = new File(getCacheDir(), "cache_products");
        ObjectInputStream objectInputStream = null;
        if (file.exists()) {
            if (file.canRead()) {
                try {
                    objectInputStream = new ObjectInputStream(new FileInputStream(file));
                    Object object = objectInputStream.readObject();
                    if (object instanceof ArrayList) {
                        products.addAll((ArrayList) object);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (!file.delete()) {
                        k0.Logger2.error("Файл не удалился: " + file.getAbsolutePath());
                    }
                } finally {
                    try {
                        if (objectInputStream != null) {
                            objectInputStream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            clearSyncTimestamp();
        }
        repository.indexProducts(products);
        return products;
    }

    /**
     * Only replaces a client whose id is already mapped, and the replacement goes to the end of
     * the list. saveClients then rebuilds the id and code maps and the default client, and writes
     * the file on the calling thread. Unknown ids return false and change nothing.
     */
    public static boolean updateClient(Client client) {
        String clientId = client.getId();
        CacheManager repository = getInstance();
        if (repository.clientsById.containsKey(clientId)) {
            for (Client c : repository.clients) {
                if (TextUtils.equals(c.getId(), clientId)) {
                    repository.clients.remove(c);
                    break;
                }
            }
            repository.clients.add(client);
            saveClients(new ArrayList<>(repository.clients));
            return true;
        }
        return false;
    }

    private void setNoSendOrders(Set set) {
        clearNoSendOrders();
        if (set != null) {
            noSendOrders.addAll(set);
        }
    }

    public static Shift getShift(String id) {
        return getInstance().shiftsById.get(id);
    }

    /**
     * Needs no init: it uses the library app context and the cache_data root. Values that are not
     * JSON objects come back as null entries. Bad JSON text leaves the map empty without deleting
     * the file.
     */
    public static HashMap loadProfiles() {
        HashMap profiles = new HashMap<>();
        File file = new File(getInternalDir(com.mellelor.pos.lib.LibApp.getContext()), "cache_profiles");
        ObjectInputStream objectInputStream = null;
        if (file.exists() && file.canRead()) {
            try {
                objectInputStream = new ObjectInputStream(new FileInputStream(file));
                Object object = objectInputStream.readObject();
                if (object instanceof String) {
                    try {
                        JSONObject json = new JSONObject((String) object);
                        Iterator<String> keys = json.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            profiles.put(key, json.optJSONObject(key));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (!file.delete()) {
                    k0.Logger2.error("Файл не удалился: " + file.getAbsolutePath());
                }
            } finally {
                try {
                    if (objectInputStream != null) {
                        objectInputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return profiles;
    }

    /**
     * Does nothing for an unknown uuid. Otherwise the new document replaces the old one at the end
     * of the list, and saveDocuments rebuilds the uuid map and rewrites the file on the calling
     * thread.
     */
    public static void updateDocument(Document document) {
        String documentId = document.getUuid();
        CacheManager repository = getInstance();
        if (repository.documentsById.containsKey(documentId)) {
            for (Document d : repository.documents) {
                if (TextUtils.equals(d.getUuid(), documentId)) {
                    repository.documents.remove(d);
                    break;
                }
            }
            repository.documents.add(document);
            saveDocuments(new ArrayList<>(repository.documents));
        }
    }

    // Rebuilds the product indexes; products of hidden categories are left out unless the preference allows them.
    private void indexProducts(List<Product> data) {
        // Hiding needs both the preference set to false and a non-empty hidden set, and
        // getHiddenCategories may read that set from file here. When hiding, groups are held back
        // and come back only as ancestors of kept products.
        clearProducts();
        if (data != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getInstance().context);
            boolean hideItems = !pref.getBoolean("show_items_from_hidden_categories", true)
                    && !getHiddenCategories().isEmpty();
            ArrayList<Product> visible = new ArrayList<>();
            HashSet<String> parentIds = new HashSet<>();
            HashSet<Product> groups = new HashSet<>();
            if (hideItems) {
                // Example with hidden category H: product A in H is dropped, and product B in
                // category K is kept with its parent id noted. Every group, hidden or not, goes to
                // groups. collectParentGroups then returns only the groups above kept products,
                // and they are placed before them.
                for (Product product : data) {
                    if (!product.isInCategories(hiddenCategories)
                            && product.getTypeInfo().getKind() != ItemKind.GROUP) {
                        visible.add(product);
                        parentIds.add(product.getParentId());
                        continue;
                    }
                    if (product.getTypeInfo().getKind() == ItemKind.GROUP) {
                        groups.add(product);
                    }
                }
            } else {
                // Without hiding, parentIds and groups stay empty, so collectParentGroups adds
                // nothing and the list is used as given, groups included.
                visible.addAll(data);
            }
            visible.addAll(0, collectParentGroups(parentIds, groups));
            products.addAll(visible);
            for (Product product : visible) {
                productsById.put(product.getId(), product);
                if (product.getTypeInfo().getKind() != ItemKind.GROUP) {
                    nonGroupProducts.add(product);
                }
                // Groups still create empty entries for their categories, so such a category reads
                // as known but with no products.
                if (product.getCategories() != null && !product.getCategories().isEmpty()) {
                    for (String categoryId : (HashSet<String>) product.getCategories()) {
                        if (!productsByCategory.containsKey(categoryId)) {
                            productsByCategory.put(categoryId, new CopyOnWriteArrayList<>());
                        }
                        if (product.getTypeInfo().getKind() != ItemKind.GROUP) {
                            productsByCategory.get(categoryId).add(product);
                        }
                    }
                } else {
                    if (!productsByCategory.containsKey("category_uncategorised")) {
                        productsByCategory.put("category_uncategorised", new CopyOnWriteArrayList<>());
                    }
                    if (product.getTypeInfo().getKind() != ItemKind.GROUP) {
                        productsByCategory.get("category_uncategorised").add(product);
                    }
                }
                // Every kept item, group or not, is filed under its parent id, including ancestor
                // groups under their own parent.
                if (!productsByCode.containsKey(product.getParentId())) {
                    if (hideItems && parentIds.contains(product.getParentId())) {
                        productsByCode.put(product.getParentId(), new CopyOnWriteArrayList<>());
                    } else {
                        productsByCode.put(product.getParentId(), new CopyOnWriteArrayList<>());
                    }
                }
                productsByCode.get(product.getParentId()).add(product);
                if (!TextUtils.isEmpty(product.getSearchText())) {
                    HashSet<String> seen = new HashSet<>();
                    // Separators are -, +, comma, period, colon, semicolon, *, _ and whitespace.
                    // Example: "Tea, green tea" splits into "Tea", "", "green", "tea". The seen
                    // set stops one product from entering a token's list twice, and case is kept,
                    // so "Tea" and "tea" are different keys.
                    for (String token : product.getSearchText().split("[-+,.:;*_\\s]")) {
                        if (!seen.contains(token)) {
                            seen.add(token);
                            if (!productsByToken.containsKey(token)) {
                                productsByToken.put(token, new CopyOnWriteArrayList<>());
                            }
                            productsByToken.get(token).add(product);
                        }
                    }
                }
                String barcode = product.getBarcode();
                if (!TextUtils.isEmpty(barcode)) {
                    if (!productsByBarcode.containsKey(barcode)) {
                        productsByBarcode.put(barcode, new CopyOnWriteArrayList<>());
                    }
                    productsByBarcode.get(barcode).add(product);
                }
            }
            // With the "" placeholder the token map is never empty after indexing, so
            // getProductsByToken does not reload the file on every call for a catalogue without
            // search text.
            if (productsByToken.isEmpty()) {
                productsByToken.put("", new CopyOnWriteArrayList<>());
            }
        }
    }

    /**
     * Returns a copy. An empty shift list makes each call read the file.
     */
    public static List<Shift> getShifts() {
        CacheManager repository = getInstance();
        if (repository.shifts.isEmpty()) {
            loadShifts();
        }
        return new ArrayList<>(repository.shifts);
    }

    /**
     * Handles the same two formats as loadDocuments: JSON strings parsed one by one, with bad
     * entries skipped, or OrderItem objects taken as a whole. The first element decides which.
     */
    public static List loadRegisters() {
        CacheManager repository = getInstance();

        List registers = new ArrayList<>();
        File file = new File(getCacheDir(), "cache_registers");
        ObjectInputStream objectInputStream = null;
        if (file.exists() && file.canRead()) {
            try {
                objectInputStream = new ObjectInputStream(new FileInputStream(file));
                Object object = objectInputStream.readObject();
                if (object instanceof ArrayList) {
                    ArrayList data = (ArrayList) object;
                    if (data.size() > 0) {
                        Object type = data.get(0);
                        if (type instanceof String) {
                            ArrayList list = new ArrayList<>((ArrayList) object);
                            for (Object registerJSON : list) {
                                try {
                                    OrderItem register = OrderItem.fromJson(new JSONObject((String) registerJSON));
                                    if (register != null) {
                                        registers.add(register);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else if (type instanceof OrderItem) {
                            registers.addAll((ArrayList) object);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (!file.delete()) {
                    k0.Logger2.error("Файл не удалился: " + file.getAbsolutePath());
                }
            } finally {
                try {
                    if (objectInputStream != null) {
                        objectInputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        repository.setRegisters(registers);
        return registers;
    }

    /**
     * Queued behind earlier tasks on the executor, so the whole read, replace and write runs on
     * that thread after them.
     */
    public static void updateDocumentAsync(Document document) {
        getInstance().executor.submit(() -> runUpdateDocument(document));
    }

    private void setRegisters(List<OrderItem> list) {
        clearRegisters();
        if (list == null) {
            return;
        }
        registers.addAll(list);
        for (OrderItem register : list) {
            registersById.put(register.getId(), register);
        }
    }

    /**
     * Memory only: returns null until staff have been loaded or saved.
     */
    public static Staff getStaffById(String id) {
        return getInstance().staffById.get(id);
    }

    /**
     * A missing file or any read failure leaves the field at "", and getRestrictions will then try
     * the file again.
     */
    public static String loadRestrictions() {
        CacheManager repository = getInstance();

        String restrictions;
        File file = new File(getCacheDir(), "cache_restrictions");
        ObjectInputStream objectInputStream = null;
        if (file.exists() && file.canRead()) {
            try {
                objectInputStream = new ObjectInputStream(new FileInputStream(file));
                restrictions = String.valueOf(objectInputStream.readObject());
            } catch (Exception e) {
                e.printStackTrace();
                if (!file.delete()) {
                    k0.Logger2.warning("Файл не удалился: " + file.getAbsolutePath());
                }
                restrictions = "";
            } finally {
                try {
                    if (objectInputStream != null) {
                        objectInputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            restrictions = "";
        }
        if (TextUtils.isEmpty(restrictions)) {
            repository.restrictions = "";
        } else {
            repository.restrictions = restrictions;
        }
        return repository.restrictions;
    }

    /**
     * Keyed by getShiftId, and later duplicates win the map entry.
     */
    private void setShifts(List<Shift> list) {
        clearShifts();
        if (list == null) {
            return;
        }
        shifts.addAll(list);
        for (Shift shift : list) {
            shiftsById.put(shift.getShiftId(), shift);
        }
    }

    /**
     * Returns "" when the id is unknown or staff are not in memory, since getStaffById does not
     * load.
     */
    public static String getStaffName(String id) {
        CashAccount member = getStaffById(id);
        return member != null ? member.getName() : "";
    }

    /**
     * Each element is cast to String and parsed with Shift.fromJson. A failure deletes the file,
     * but shifts parsed before it are still set.
     */
    public static List loadShifts() {
        CacheManager repository = getInstance();

        List shifts = new ArrayList<>();
        File file = new File(getCacheDir(), "cache_shifts");
        ObjectInputStream objectInputStream = null;
        if (file.exists() && file.canRead()) {
            try {
                objectInputStream = new ObjectInputStream(new FileInputStream(file));
                Object object = objectInputStream.readObject();
                if (object instanceof ArrayList) {
                    for (String json : (ArrayList<String>) object) {
                        shifts.add(Shift.fromJson(new JSONObject(json)));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (!file.delete()) {
                    k0.Logger2.error("Файл не удалился: " + file.getAbsolutePath());
                }
            } finally {
                try {
                    if (objectInputStream != null) {
                        objectInputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        repository.setShifts(shifts);
        return shifts;
    }

    /**
     * Example: rates 0, 1.5 and -2 put the first member in staffWithoutRate and the other two in
     * staffWithRate.
     */
    private void setStaff(List<Staff> list) {
        clearStaff();
        if (list == null) {
            return;
        }
        staff.addAll(list);
        for (Staff staff : list) {
            staffById.put(staff.getId(), staff);
            if (staff.getRate() == 0) {
                staffWithoutRate.add(staff);
            } else {
                staffWithRate.add(staff);
            }
        }
    }

    /**
     * Returns a copy. An empty staff list makes each call read the file.
     */
    public static List getStaff() {
        CacheManager repository = getInstance();
        if (repository.staff.isEmpty()) {
            loadStaff();
        }
        return new ArrayList<>(repository.staff);
    }

    public static List loadStaff() {
        CacheManager repository = getInstance();

        List staff = new ArrayList<>();
        File file = new File(getCacheDir(), "cache_staff");
        ObjectInputStream objectInputStream = null;
        if (file.exists() && file.canRead()) {
            try {
                objectInputStream = new ObjectInputStream(new FileInputStream(file));
                Object object = objectInputStream.readObject();
                if (object instanceof ArrayList) {
                    staff.addAll((ArrayList) object);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (!file.delete()) {
                    k0.Logger2.error("Файл не удалился: " + file.getAbsolutePath());
                }
            } finally {
                try {
                    if (objectInputStream != null) {
                        objectInputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        repository.setStaff(staff);
        return staff;
    }

    /**
     * The list and the id map are rebuilt together, and later duplicate ids win the map entry.
     */
    private void setStores(List<Store> list) {
        clearStores();
        if (list == null) {
            return;
        }
        stores.addAll(list);
        for (Store store : list) {
            storesById.put(store.getId(), store);
        }
    }

    /**
     * Loads staff when the id map is empty, and returns a HashMap copy.
     */
    public static Map getStaffMap() {
        CacheManager repository = getInstance();
        if (repository.staffById.isEmpty()) {
            loadStaff();
        }
        return new HashMap<>(repository.staffById);
    }

    public static List loadStores() {
        CacheManager repository = getInstance();

        List stores = new ArrayList<>();
        File file = new File(getCacheDir(), "cache_stores");
        ObjectInputStream objectInputStream = null;
        if (file.exists() && file.canRead()) {
            try {
                objectInputStream = new ObjectInputStream(new FileInputStream(file));
                Object object = objectInputStream.readObject();
                if (object instanceof ArrayList) {
                    stores.addAll((ArrayList) object);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (!file.delete()) {
                    k0.Logger2.warning("Файл не удалился: " + file.getAbsolutePath());
                }
            } finally {
                try {
                    if (objectInputStream != null) {
                        objectInputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        repository.setStores(stores);
        return stores;
    }

    private void setSuppliers(List<Supplier> list) {
        clearSuppliers();
        if (list == null) {
            return;
        }
        suppliers.addAll(list);
        for (Supplier supplier : list) {
            suppliersById.put(supplier.getId(), supplier);
        }
    }

    /**
     * The empty test is on the full staff list. With staff present but none at rate 0, it returns
     * an empty list without reloading.
     */
    public static List getStaffWithoutRate() {
        CacheManager repository = getInstance();
        if (repository.staff.isEmpty()) {
            loadStaff();
        }
        return new ArrayList<>(repository.staffWithoutRate);
    }

    /**
     * Read from the account folder, and only an ArrayList is taken.
     */
    public static List loadSuppliers() {
        CacheManager repository = getInstance();

        List suppliers = new ArrayList<>();
        File file = new File(getCacheDir(), "cache_suppliers");
        ObjectInputStream objectInputStream = null;
        if (file.exists() && file.canRead()) {
            try {
                objectInputStream = new ObjectInputStream(new FileInputStream(file));
                Object object = objectInputStream.readObject();
                if (object instanceof ArrayList) {
                    suppliers.addAll((ArrayList) object);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (!file.delete()) {
                    k0.Logger2.error("Файл не удалился: " + file.getAbsolutePath());
                }
            } finally {
                try {
                    if (objectInputStream != null) {
                        objectInputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        repository.setSuppliers(suppliers);
        return suppliers;
    }

    /**
     * Taxes are indexed by id. getTaxById reads only this map and never loads it.
     */
    private void setTaxes(List<Tax> list) {
        clearTaxes();
        if (list == null) {
            return;
        }
        taxes.addAll(list);
        for (Tax tax : list) {
            taxesById.put(tax.getId(), tax);
        }
    }

    public static List loadTaxes() {
        CacheManager repository = getInstance();

        List taxes = new ArrayList<>();
        File file = new File(getCacheDir(), "cache_taxes");
        ObjectInputStream objectInputStream = null;
        if (file.exists() && file.canRead()) {
            try {
                objectInputStream = new ObjectInputStream(new FileInputStream(file));
                Object object = objectInputStream.readObject();
                if (object instanceof ArrayList) {
                    taxes.addAll((ArrayList) object);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (!file.delete()) {
                    k0.Logger2.warning("Файл не удалился: " + file.getAbsolutePath());
                }
            } finally {
                try {
                    if (objectInputStream != null) {
                        objectInputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        repository.setTaxes(taxes);
        return taxes;
    }

    /**
     * Example: code 1500 goes to the full list and Low, 2000 goes to the full list and High, and
     * 999 or 3000 stay only in the full list. The ranges do not overlap, so no entry is in both
     * subsets.
     */
    private void setUserOrderCategories(List<DocumentSource> list) {
        clearUserOrderCategories();
        if (list == null) {
            return;
        }
        userOrderCategories.addAll(list);
        for (DocumentSource orderCategory : list) {
            int code = orderCategory.getCode();
            if (code >= 1000 && code < 2000) {
                userOrderCategoriesLow.add(orderCategory);
            }
            if (code >= 2000 && code < 3000) {
                userOrderCategoriesHigh.add(orderCategory);
            }
        }
    }

    /**
     * Parses the stored JSON text through NumberUtils.parseDocumentSources. Any failure deletes
     * the file and leaves all three lists empty.
     */
    public static List loadUserOrderCategories() {
        CacheManager repository = getInstance();

        List categories = new ArrayList<>();
        File file = new File(getCacheDir(), "cache_user_order_categories");
        ObjectInputStream objectInputStream = null;
        if (file.exists() && file.canRead()) {
            try {
                objectInputStream = new ObjectInputStream(new FileInputStream(file));
                Object object = objectInputStream.readObject();
                if (object != null) {
                    categories.addAll(NumberUtils.parseDocumentSources(new JSONArray(String.valueOf(object))));
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (!file.delete()) {
                    k0.Logger2.error("Файл не удалился: " + file.getAbsolutePath());
                }
            } finally {
                try {
                    if (objectInputStream != null) {
                        objectInputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        repository.setUserOrderCategories(categories);
        return categories;
    }

    /**
     * Queued behind earlier tasks on the executor. The document is added, or replaces one with the
     * same uuid, and the file is rewritten on that thread.
     */
    public static void addOrUpdateDocumentAsync(Document document) {
        getInstance().executor.submit(() -> runAddOrUpdateDocument(document));
    }

    private void setVats(List list) {
        clearVats();
        if (list == null) {
            return;
        }
        vats.addAll(list);
    }

    public static List loadVats() {
        CacheManager repository = getInstance();

        List vats = new ArrayList<>();
        File file = new File(getCacheDir(), "cache_vats");
        ObjectInputStream objectInputStream = null;
        if (file.exists() && file.canRead()) {
            try {
                objectInputStream = new ObjectInputStream(new FileInputStream(file));
                Object object = objectInputStream.readObject();
                if (object instanceof Collection) {
                    vats.addAll((Collection) object);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (!file.delete()) {
                    k0.Logger2.error("Файл не удалился: " + file.getAbsolutePath());
                }
            } finally {
                try {
                    if (objectInputStream != null) {
                        objectInputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        repository.setVats(vats);
        return vats;
    }

    /**
     * Newest first: the event goes to index 0. Example: with 1000 logs cached, adding one makes
     * 1001, and only the first 1000 are saved, which drops the oldest and also trims memory
     * through saveLogs.
     */
    public static void addLog(Event event) {
        CacheManager repository = getInstance();
        repository.logs.add(0, event);
        if (repository.logs.size() > 1000) {
            saveLogs(new ArrayList<>(repository.logs.subList(0, 1000)));
        } else {
            saveLogs(new ArrayList<>(repository.logs));
        }
    }

    public static Account getAccountById(String id) {
        return getInstance().accountsById.get(id);
    }

    /**
     * Memory only: returns null until stores have been loaded or saved.
     */
    public static Store getStoreById(String id) {
        CacheManager repository = getInstance();
        return repository.storesById.get(id);
    }

    /**
     * Always true. A client with a known id is replaced at the end of the list, and any other is
     * appended. The whole list is then reindexed and written on the calling thread.
     */
    public static boolean addOrUpdateClient(Client client) {
        String clientId = client.getId();
        CacheManager repository = getInstance();
        if (repository.clientsById.containsKey(clientId)) {
            for (Client c : repository.clients) {
                if (TextUtils.equals(c.getId(), clientId)) {
                    repository.clients.remove(c);
                    break;
                }
            }
        }
        repository.clients.add(client);
        saveClients(new ArrayList<>(repository.clients));
        return true;
    }

    /**
     * Always true. A known uuid has its old document removed first, so the list holds one entry
     * per uuid. The new one goes last, and saveDocuments rebuilds the map and file.
     */
    public static boolean addOrUpdateDocument(Document document) {
        String documentId = document.getUuid();
        CacheManager repository = getInstance();
        if (repository.documentsById.containsKey(documentId)) {
            for (Document d : repository.documents) {
                if (TextUtils.equals(d.getUuid(), documentId)) {
                    repository.documents.remove(d);
                    break;
                }
            }
        }
        repository.documents.add(document);
        saveDocuments(new ArrayList<>(repository.documents));
        return true;
    }

    /**
     * Returns the store name passed through NumberUtils.formatText, or "" for an unknown id.
     */
    public static String getStoreNameByIdText(String id) {
        Store store = getStoreById(id);
        if (store != null) {
            return NumberUtils.formatText(store.getName());
        }

        return "";
    }

    /**
     * Returns a copy. An empty store list makes each call read the file.
     */
    public static List getStores() {
        CacheManager repository = getInstance();
        if (repository.stores.isEmpty()) {
            loadStores();
        }
        return new ArrayList<>(repository.stores);
    }

    public static Map<String, Store> getStoresMap() {
        CacheManager repository = getInstance();
        if (repository.storesById.isEmpty()) {
            loadStores();
        }
        return new HashMap<>(repository.storesById);
    }

    /**
     * Stale means a gap of more than 43,200,000 in either direction between Clock.now() and the
     * stored timestamp, which is twelve hours when both count milliseconds. With nothing stored,
     * subtracting Long.MIN_VALUE wraps around, but the absolute value stays near 9.2e18, so the
     * result is true.
     */
    public static boolean isSyncStale() {
        if (Math.abs(Clock.now() - getSyncTimestamp()) > 1000 * 60 * 60 * 12) { // Twelve hours
            return true;
        }
        return false;
    }

    /**
     * Returns whether the value was new. Only then is the whole set written again.
     */
    public static boolean addNoSendOrder(String data) {
        CacheManager repository = getInstance();
        boolean added = repository.noSendOrders.add(data);
        if (added) {
            saveNoSendOrders(new HashSet<>(repository.noSendOrders));
        }
        return added;
    }

    /**
     * Returns a copy. An empty account list makes each call read the external file.
     */
    public static List getAccounts() {
        CacheManager repository = getInstance();
        if (repository.accounts.isEmpty()) {
            loadAccounts();
        }
        return new ArrayList<>(repository.accounts);
    }

    public static List getSuppliers() {
        CacheManager repository = getInstance();
        if (repository.suppliers.isEmpty()) {
            loadSuppliers();
        }
        return new ArrayList<>(repository.suppliers);
    }

    /**
     * Sends a broadcast with action "products_updated" and no extras through the instance's
     * application context.
     */
    private void notifyProductsUpdated() {

        Intent intent = new Intent("products_updated");
        getInstance().context.sendBroadcast(intent);
    }

    /**
     * Reads the whole profiles map, sets one entry and writes it all back. A null value ends up
     * absent, because JSONObject.put drops a key whose value is null.
     */
    public static void saveProfile(String name, JSONObject value) {
        try {
            HashMap profiles = loadProfiles();
            profiles.put(name, value);
            saveProfiles(profiles);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Map getAccountsMap() {
        CacheManager repository = getInstance();
        if (repository.accountsById.isEmpty()) {
            loadAccounts();
        }
        return new HashMap<>(repository.accountsById);
    }

    public static Map getSuppliersMap() {
        CacheManager repository = getInstance();
        if (repository.suppliersById.isEmpty()) {
            loadSuppliers();
        }
        return new HashMap<>(repository.suppliersById);
    }

    /**
     * Clears memory only. Files stay, so getters reload them on next use. Permissions, hidden
     * categories and the company are not cleared here.
     */
    public static void resetCaches() {
        getInstance().clearAll();
    }

    /**
     * Example: "cache_taxes" clears the tax list and map, then deletes cache_taxes in the account
     * folder, while "cache_accounts" is deleted from the external folder. Keys without a case,
     * such as "cache_company" or "cache_bonus", only lose their file. The result is false when no
     * file existed, except for "cache_profiles", which reports true then.
     */
    public static boolean clearCache(String key) {
        if ("cache_profiles".equals(key)) {
            File file = new File(getInternalDir(getInstance().context), key);
            return file.exists() ? file.delete() : true;
        }

        CacheManager res = getInstance();
        switch (key) {
            case "cache_products":
                res.clearProducts();
                break;
            case "cache_documents":
                res.clearDocuments();
                break;
            case "cache_stores":
                res.clearStores();
                break;
            case "cache_clients":
                res.clearClients();
                break;
            case "cache_nosend_orders":
                res.clearNoSendOrders();
                break;
            case "cache_accounts":
                res.clearAccounts();
                break;
            case "cache_suppliers":
                res.clearSuppliers();
                break;
            case "cache_registers":
                res.clearRegisters();
                break;
            case "cache_staff":
                res.clearStaff();
                break;
            case "cache_shifts":
                res.clearShifts();
                break;
            case "cache_printer":
                res.clearPrinter();
                break;
            case "cache_restrictions":
                res.clearRestrictions();
                break;
            case "cache_discounts":
                res.clearDiscounts();
                break;
            case "cache_categories_settings":
                res.clearCategorySettings();
                break;
            case "cache_categories":
                res.clearCategories();
                break;
            case "cache_user_order_categories":
                res.clearUserOrderCategories();
                break;
            case "cache_permissions":
                res.clearPermissions();
                break;
            case "cache_integrations":
                res.clearIntegrations();
                break;
            case "cache_vats":
                res.clearVats();
                break;
            case "cache_taxes":
                res.clearTaxes();
                break;
            case "cache_logs":
                res.clearLogs();
                break;
            case "cache_hidden_categories":
                res.clearHiddenCategories();
                break;
        }
        // The result is whether the delete succeeded, and the memory clearing above happens either
        // way.
        File file = new File(isExternalFile(key) ? getExternalCacheDir() : getCacheDir(), key);
        return file.exists() ? file.delete() : false;
    }

    // These files are written in the external folder.
    private static boolean isExternalFile(String key) {
        // Loads of these five keys go through ExternalInputStream. clearCache and hasCacheFile use
        // this list to pick the folder.
        return Arrays.asList("cache_hidden_categories", "cache_integrations", "cache_accounts",
                "cache_categories_settings", "cache_company").contains(key);
    }

    /**
     * Returns a copy. Empty categories make each call read the file.
     */
    public static List getCategories() {
        CacheManager repository = getInstance();
        if (repository.categories.isEmpty()) {
            loadCategories();
        }
        return new ArrayList<>(repository.categories);
    }

    /**
     * Formats the timestamp as a short date and time in the default locale. With none stored, it
     * shows the R.string.nothing text.
     */
    public static String getSyncTimestampText() {
        long timestamp = getSyncTimestamp();
        StringBuilder builder = new StringBuilder();
        if (timestamp > Long.MIN_VALUE) {
            DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
            builder.append(format.format(timestamp));
        } else {
            Context context = getInstance().context;
            builder.append(context.getString(R.string.nothing));
        }
        return builder.toString();
    }

    /**
     * Always true, even when the uuid was not cached, because the list is rewritten either way.
     */
    public static boolean removeDocument(Document order) {
        String id = order.getUuid();
        CacheManager repository = getInstance();
        if (repository.documentsById.containsKey(id)) {
            for (Document o : repository.documents) {
                if (TextUtils.equals(o.getUuid(), id)) {
                    repository.documents.remove(o);
                    break;
                }
            }
        }
        saveDocuments(new ArrayList<>(repository.documents));
        return true;
    }

    /**
     * Removes the account's timestamp key, after which getSyncTimestamp returns Long.MIN_VALUE and
     * isSyncStale reports true.
     */
    public static void clearSyncTimestamp() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getInstance().context);
        if (pref != null) {
            pref.edit().remove("pref_sync_timestamp_" + getInstance().accountName).apply();
        } else {
            k0.Logger2.error("pref == null");
        }
    }

    /**
     * Returns a copy. Empty settings make each call read the external file.
     */
    public static List getCategorySettings() {
        CacheManager repository = getInstance();
        if (repository.categorySettings.isEmpty()) {
            loadCategorySettings();
        }
        return new ArrayList<>(repository.categorySettings);
    }

    public static Tax getTaxById(String id) {
        Tax tax = getInstance().taxesById.get(id);
        return tax;
    }

    /**
     * Iterating a CopyOnWriteArrayList walks a snapshot, so removing during the loop is allowed.
     * Every document whose uuid is in the set goes, and then saveDocuments rebuilds the map and
     * file once.
     */
    public static boolean removeDocuments(Set ids) {
        CacheManager repository = getInstance();
        for (Document o : repository.documents) {
            if (ids.contains(o.getUuid())) {
                repository.documents.remove(o);
            }
        }
        saveDocuments(new ArrayList<>(repository.documents));
        return true;
    }

    /**
     * Only the first client with that code is removed, by its position in the iterated snapshot.
     * The file is rewritten only when the code was mapped, and saveClients then rebuilds the code
     * map.
     */
    public static void removeClient(String code) {
        CacheManager r = getInstance();
        if (r.clientsByCode.containsKey(code)) {
            int i = 0;
            for (Client c : r.clients) {
                if (TextUtils.equals(c.getCode(), code)) {
                    r.clients.remove(i);
                    break;
                }
                i++;
            }
            saveClients(new ArrayList<>(r.clients));
        }
    }

    /**
     * Memory only: returns null until clients have been loaded or saved.
     */
    public static Client getClientByCode(String code) {
        CacheManager r = getInstance();
        return r.clientsByCode.get(code);
    }

    public static List getTaxes() {
        CacheManager repository = getInstance();
        if (repository.taxes.isEmpty()) {
            loadTaxes();
        }
        return new ArrayList<>(repository.taxes);
    }

    /**
     * Accounts go to the external folder as serialized objects, and memory is rebuilt first.
     */
    public static void saveAccounts(ArrayList accounts) {
        getInstance().setAccounts(accounts);
        File file = new File(getExternalCacheDir(), "cache_accounts");
        ObjectOutputStream outputStream = null;

        try {
            if (file.exists() && !file.delete()) {
                k0.Logger2.error("Файл не удалился: " + file.getAbsolutePath());
            }
            outputStream = new ObjectOutputStream(new FileOutputStream(file));
            outputStream.writeObject(accounts);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static List getClients() {
        CacheManager r = getInstance();
        if (r.clients.isEmpty()) {
            loadClients();
        }
        return new ArrayList<>(r.clients);
    }

    /**
     * Loads clients when the id map is empty, and returns a HashMap copy.
     */
    public static Map getClientsMap() {
        CacheManager repository = getInstance();
        if (repository.clientsById.isEmpty()) {
            loadClients();
        }
        return new HashMap<>(repository.clientsById);
    }

    /**
     * Reads the shared profiles map, drops one name and writes the rest back. An absent name still
     * rewrites the file.
     */
    public static void removeProfile(String name) {
        try {
            HashMap profiles = loadProfiles();
            profiles.remove(name);
            saveProfiles(profiles);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Client getClientById(String id) {
        CacheManager r = getInstance();
        return r.clientsById.get(id);
    }

    /**
     * Loads clients if none are cached. TextUtils.equals treats two nulls as equal, so a null id
     * matches the first client without an external id.
     */
    public static Client findClientByExternalId(String externalId) {
        for (Client c : (List<Client>) getClients()) {
            if (TextUtils.equals(c.getExternalId(), externalId)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Removes only the first match, and writes the file only when something was removed.
     */
    public static void removeClientByExternalId(String externalId) {
        CacheManager r = getInstance();
        for (Client c : r.clients) {
            if (TextUtils.equals(c.getExternalId(), externalId)) {
                r.clients.remove(c);
                saveClients(new ArrayList<>(r.clients));
                break;
            }
        }
    }

    /**
     * Returns "" when the register is not in memory.
     */
    public static String getAccountIdForRegister(String registerId) {
        OrderItem register = getRegister(registerId);
        return register != null ? register.getAccountId() : "";
    }

    /**
     * Loads taxes when the id map is empty, and returns a HashMap copy.
     */
    public static Map getTaxesMap() {
        CacheManager repository = getInstance();
        if (repository.taxesById.isEmpty()) {
            loadTaxes();
        }
        return new HashMap<>(repository.taxesById);
    }

    /**
     * Memory keeps a parsed copy of the bonus JSON in profiles, while the file cache_bonus in the
     * account folder holds its text.
     */
    public static void saveBonus(JSONObject bonus) {
        getInstance().setProfiles(bonus);
        File file = new File(getCacheDir(), "cache_bonus");
        ObjectOutputStream outputStream = null;

        try {
            if (file.exists() && !file.delete()) {
                k0.Logger2.error("Файл не удалился: " + file.getAbsolutePath());
            }
            outputStream = new ObjectOutputStream(new FileOutputStream(file));
            outputStream.writeObject(bonus.toString());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void clearAll() {
        clearProducts();
        clearDocuments();
        clearStores();
        clearClients();
        clearSuppliers();
        clearLogs();

        clearRegisters();
        clearAccounts();
        clearStaff();
        clearShifts();

        clearNoSendOrders();
        clearRestrictions();

        clearDiscounts();
        clearCategories();
        clearCategorySettings();
        clearUserOrderCategories();
        clearPrinter();
        clearVats();
        clearTaxes();
        clearIntegrations();
    }

    /**
     * Returns a copy of the full list, loading it from file while it is empty.
     */
    public static List getUserOrderCategories() {
        CacheManager repository = getInstance();
        if (repository.userOrderCategories.isEmpty()) {
            loadUserOrderCategories();
        }
        return new ArrayList<>(repository.userOrderCategories);
    }

    public static void saveCategories(ArrayList categories) {
        getInstance().setCategories(categories);
        File file = new File(getCacheDir(), "cache_categories");
        ObjectOutputStream outputStream = null;

        try {
            if (file.exists() && !file.delete()) {
                k0.Logger2.error("Файл не удалился: " + file.getAbsolutePath());
            }
            outputStream = new ObjectOutputStream(new FileOutputStream(file));
            outputStream.writeObject(categories);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void clearAccounts() {
        accounts.clear();
        accountsById.clear();
    }

    /**
     * Returns the 2000 to 2999 subset. The load runs only when the full list is empty, not when
     * this subset is.
     */
    public static List getUserOrderCategoriesHigh() {
        CacheManager repository = getInstance();
        if (repository.userOrderCategories.isEmpty()) {
            loadUserOrderCategories();
        }
        return new ArrayList<>(repository.userOrderCategoriesHigh);
    }

    private void clearClients() {
        clients.clear();
        clientsById.clear();
        clientsByCode.clear();
        defaultStore = null;
    }

    public static void saveCategorySettings(ArrayList categorySettings) {
        getInstance().setCategorySettings(categorySettings);
        File file = new File(getExternalCacheDir(), "cache_categories_settings");
        ObjectOutputStream outputStream = null;

        try {
            if (file.exists() && !file.delete()) {
                k0.Logger2.error("Файл не удалился: " + file.getAbsolutePath());
            }
            outputStream = new ObjectOutputStream(new FileOutputStream(file));
            outputStream.writeObject(categorySettings);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void clearCategories() {
        categories.clear();
    }

    /**
     * Loads once while the field is null, and returns the cached Company after that.
     */
    public static Company getCompany() {
        CacheManager repository = getInstance();
        if (repository.company == null) {
            loadCompany();
        }
        return repository.company;
    }

    /**
     * Returns the 1000 to 1999 subset, with the same load rule as getUserOrderCategoriesHigh.
     */
    public static List getUserOrderCategoriesLow() {
        CacheManager repository = getInstance();
        if (repository.userOrderCategories.isEmpty()) {
            loadUserOrderCategories();
        }
        return new ArrayList<>(repository.userOrderCategoriesLow);
    }

    /**
     * Memory, including the default client, is rebuilt before the write. Unlike saveClientsAsync,
     * the file is written on the calling thread.
     */
    public static void saveClients(ArrayList clients) {
        getInstance().setClients(clients);
        File file = new File(getCacheDir(), "cache_clients");
        ObjectOutputStream outputStream = null;

        try {
            if (file.exists() && !file.delete()) {
                k0.Logger2.error("Файл не удалился: " + file.getAbsolutePath());
            }
            outputStream = new ObjectOutputStream(new FileOutputStream(file));
            outputStream.writeObject(clients);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void clearCategorySettings() {
        categorySettings.clear();
    }

    /**
     * Never null. With no client cached it returns a new empty Client, and each such call reads
     * the clients file first.
     */
    public static Client getDefaultStore() {
        return getDefaultStoreOr(new Client());
    }

    public static List getVats() {
        CacheManager repository = getInstance();
        if (repository.vats.isEmpty()) {
            loadVats();
        }
        return new ArrayList<>(repository.vats);
    }

    public static void saveClientsAsync(final ArrayList clients) {
        CacheManager r = getInstance();
        r.setClients(clients);
        r.executor.submit(() -> writeClientsTask(r, clients));
    }

    /**
     * Reloads clients whenever no default client is set, so an empty client list reads the file on
     * every call before returning the fallback.
     */
    public static Client getDefaultStoreOr(Client or) {
        CacheManager repository = getInstance();
        if (repository.defaultStore == null) {
            loadClients();
        }
        return repository.defaultStore != null ? repository.defaultStore : or;
    }

    /**
     * Checks only that the file exists, using the same folder rules as clearCache. Profiles are
     * looked up in the shared root.
     */
    public static boolean hasCacheFile(String val) {
        File file;
        switch (val) {
            case "cache_profiles":
                file = new File(getInternalDir(getInstance().context), val);
                break;
            default:
                file = new File(isExternalFile(val) ? getExternalCacheDir() : getCacheDir(), val);
                break;
        }
        return file.exists();
    }

    /**
     * Same file and format as saveClients, but without touching memory, because saveClientsAsync
     * has already set it.
     */
    private void writeClientsFile(ArrayList c) {
        File file = new File(getCacheDir(), "cache_clients");
        ObjectOutputStream outputStream = null;

        try {
            if (file.exists() && !file.delete()) {
                k0.Logger2.error("Файл не удалился: " + file.getAbsolutePath());
            }
            outputStream = new ObjectOutputStream(new FileOutputStream(file));
            outputStream.writeObject(c);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * setCompany calls this before overwriting the field.
     */
    private void resetCompany() {
        company = new Company();
    }

    public static List getDiscounts() {
        CacheManager repository = getInstance();
        if (repository.discounts.isEmpty()) {
            loadDiscounts();
        }
        return new ArrayList<>(repository.discounts);
    }

    /**
     * Loads documents if none are cached, and stops at the first one that isSynced reports false.
     */
    public static boolean hasUnsentDocuments() {
        for (Document d : (List<Document>) getDocuments()) {
            if (!d.isSynced()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The company goes to the external folder as JSON text, which loadCompany parses back with
     * Company.PARSER.
     */
    public static void saveCompany(Company company) {
        getInstance().setCompany(company);
        File file = new File(getExternalCacheDir(), "cache_company");
        ObjectOutputStream outputStream = null;
        try {
            if (file.exists() && !file.delete()) {
                k0.Logger2.error("Файл не удалился: " + file.getAbsolutePath());
            }
            outputStream = new ObjectOutputStream(new FileOutputStream(file));
            outputStream.writeObject(company.toJson().toString());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void clearDiscounts() {
        discounts.clear();
    }

    public static List getDocuments() {
        CacheManager repository = getInstance();
        if (repository.documents.isEmpty()) {
            loadDocuments();
        }
        return new ArrayList<>(repository.documents);
    }

    /**
     * Memory only, unlike getNoSendOrders. Before the set is loaded this returns false even if the
     * file holds orders.
     */
    public static boolean hasNoSendOrders() {
        CacheManager repository = getInstance();
        return !repository.noSendOrders.isEmpty();
    }

    /**
     * Discounts are written untyped as one serialized list, and memory is replaced first.
     */
    public static void saveDiscounts(ArrayList discounts) {
        getInstance().setDiscounts(discounts);
        File file = new File(getCacheDir(), "cache_discounts");
        ObjectOutputStream outputStream = null;

        try {
            if (file.exists() && !file.delete()) {
                k0.Logger2.error("Файл не удалился: " + file.getAbsolutePath());
            }
            outputStream = new ObjectOutputStream(new FileOutputStream(file));
            outputStream.writeObject(discounts);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void clearDocuments() {
        documents.clear();
        documentsById.clear();
    }

    /**
     * Linear search by id through the group set, returning null when no group has that id, which
     * ends the ancestor walk in collectParentGroups.
     */
    private Product findCategory(String id, Set<Product> list) {
        for (Product category : list) {
            if (Objects.equals(category.getId(), id)) {
                return category;
            }
        }
        return null;
    }

    /**
     * Double-checked under lock: the unlocked test skips locking when the current instance already
     * serves this account name. Calling with another name builds a fresh instance, whose
     * collections start empty and refill from that account's folders.
     */
    public static void init(Context context, String name) {
        if (instance == null || !TextUtils.equals(instance.accountName, name)) {
            synchronized (lock) {
                if (instance == null || !TextUtils.equals(instance.accountName, name)) {
                    instance = new CacheManager(context, name);
                }
            }
        }
    }

    /**
     * Replaces memory and the uuid map, then writes the file on the calling thread. The add,
     * update and remove methods use this to keep both in step.
     */
    public static void saveDocuments(ArrayList documents) {
        CacheManager repository = getInstance();
        repository.setDocuments(documents);
        repository.writeDocumentsFile(documents);
    }

    /**
     * Keeps the application context rather than the given one. The given context only locates the
     * two roots, and both account folders are created at once.
     */
    private CacheManager(Context context, String appId) {
        this.accountName = appId;
        this.context = context.getApplicationContext();
        executor = Executors.newSingleThreadExecutor();
        initDirs(context, appId);
    }
}

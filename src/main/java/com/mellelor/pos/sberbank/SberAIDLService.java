/*
 * Runs a local bound service that binds to an external payment application over AIDL and sends it
 * sale, return and totals-check requests as JSON strings. A client binds through LocalBinder,
 * calls connect, then one of the send methods; each send stores its ServiceCallback in a single
 * shared field, and the asynchronous result comes back through onTransactionResult to whichever
 * callback was set last. The static flags connected, serviceRunning and lastOperation are shared
 * with the rest of the process, and lastOperation tags each result with the code of the request
 * that caused it. A separate thread reports a connection error if the remote interface has not
 * arrived three seconds after binding starts.
 */
package com.mellelor.pos.sberbank;

import aidl.UposCallbacks;
import aidl.UposService;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import sber.CashRegisterInfo;
import sber.ResponseParser;
import sber.ServiceCallback;

import w0.NumberUtils;

/**
 * Сервис для работы с AIDL сервисом Сбербанка UPOS
 */
public class SberAIDLService extends Service {

    public static final String TAG = "SberAIDLService";

    /**
     * Set true in onServiceConnected and false on disconnect, timeout, destroy, or when a send
     * finds no remote interface.
     */
    public static boolean connected;

    public static boolean serviceRunning;

    /**
     * Request code awaiting a result, "0" when none; set by each send method just before
     * sendRequest and reset when a result arrives.
     */
    public static String lastOperation = "0";

    /** AIDL интерфейс сервиса Сбера */
    private UposService aidlService;

    /**
     * Функция обратного вызова
     */
    private ServiceCallback callback;

    private Context context;

    /** The last binding to the UPOS service, released when this service ends. */
    private ServiceConnection uposConnection;
    /**
     * Binder instance
     */
    private IBinder binder = new LocalBinder();

    /**
     * Local Binder
     */
    public class LocalBinder extends Binder {
        /**
         * Works only for clients in the same process, since it returns the service object
         * directly.
         */
        public SberAIDLService getService() {
            return SberAIDLService.this;
        }
    }

    /**
     * Проверка подключения к сервису
     */
    private void checkConnectionTimeout(ServiceCallback serviceCallback) {
        // Runs on its own thread, so the sleep does not block the main thread; an interruption
        // only ends the wait early and the check still runs.
        try {
            Thread.sleep(3 * 1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (aidlService == null) {
            connected = false;
            Log.v(TAG, "onService TimeOut");
            // This error is delivered on the checker thread, not the main thread.
            if (serviceCallback != null) {
                serviceCallback.onError(
                        "CONNECTION",
                        "Сервис UPOS недоспупен. Установите приложение \"Сбербанк Эквайринг\".");
            }
        }
    }

    /**
     * Регистрируем функцию обратного вызова
     */
    private void registerTransactionCallback() {
        try {
            // The remote side calls this stub whenever a transaction finishes; the stub is
            // registered anew on every successful connection.
            aidlService.registerCallback(new UposCallbacks.Stub() {
                @Override
                public void onTransactionResult(int transactionCode, String message) {
                    String response = new ResponseParser().parse(message);
                    try {
                        JSONObject result = new JSONObject(response);
                        // Overwrites any OPERATION in the parsed response with the pending code;
                        // after sendSale, for example, lastOperation is "1", so the caller
                        // receives onSuccess("1", json containing OPERATION "1").
                        result.put("OPERATION", lastOperation);
                        Log.v(TAG, "LAST_OPERATION >> " + lastOperation);
                        Log.v(TAG, "transactionCode >> " + transactionCode);
                        // Reset before the callback so a later result with no new request is
                        // tagged "0".
                        lastOperation = "0";
                        if (callback != null) {
                            callback.onSuccess(result.getString("OPERATION"), result.toString());
                        }
                    } catch (JSONException e) {
                        // Covers a parsed response that is not valid JSON; lastOperation is left
                        // unchanged in this case.
                        if (callback != null) {
                            callback.onError("TRANSACTION",
                                    "Ошибка обработки ответа транзакции");
                        }
                        e.printStackTrace();
                    }
                }
            });
        } catch (RemoteException e) {
            if (callback != null) {
                callback.onError("REGISTRATION",
                        "Ошибка регистрации обработчика транзакций");
            }
            e.printStackTrace();
        }
    }

    /**
     * Связанное подключение к сервису
     */
    private void connectService() {
        // Binds with no callback, so timeout, connect and disconnect events are only logged.
        bindUposService(null);
    }

    /**
     * Связанное подключение к сервису
     */
    private void bindUposService(ServiceCallback serviceCallback) {
        Log.v(TAG, "serviceConnection start");

        final ServiceConnection serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.v(TAG, "onServiceConnected");
                // Converts the raw binder into the typed remote interface that the send methods
                // use.
                aidlService = UposService.UposServiceStub.asInterface(service);
                connected = true;
                if (serviceCallback != null) {
                    serviceCallback.onSuccess("CONNECTION", "Сервис успешно подключен");
                }
                // Registration needs aidlService, so it can only happen after the interface is
                // stored here.
                registerTransactionCallback();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.v(TAG, "onServiceDisconnected");
                // Clearing the interface makes later send calls fail with their "not connected"
                // error instead of calling a dead binder.
                aidlService = null;
                connected = false;
                if (serviceCallback != null) {
                    serviceCallback.onError("CONNECTION", "Сервис отключен");
                }
            }
        };

        // Started before bindService so the three-second window covers the whole binding attempt.
        Thread connectionChecker =
                new Thread(() -> SberAIDLService.this.checkConnectionTimeout(serviceCallback));
        connectionChecker.start();

        // Both the action and an explicit component are set, so only the named package and service
        // class can receive the binding.
        Intent aidlIntent = new Intent("ru.sberbank.uposnative.UposTspClientAidlInterface");
        aidlIntent.setComponent(new ComponentName(
                "ru.sberbank.upos_driver_test",
                "ru.sberbank.uposnative.aidl.UposTspClientAidlService"));
        Log.v(TAG, "bindService");
        // Without this, each reconnect would leave the earlier connection bound and still
        // receiving events.
        if (uposConnection != null) {
            unbindService(uposConnection);
        }
        uposConnection = serviceConnection;
        // BIND_AUTO_CREATE makes the system start the remote service if it is not already running.
        bindService(aidlIntent, serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Подключение к сервису, если он ещё не подключен
     */
    public void connect(ServiceCallback serviceCallback) {
        // When already connected it reports success at once and does not rebind; otherwise
        // onProgress follows the bind request and the outcome arrives later through the connection
        // or the timeout check.
        if (connected) {
            if (serviceCallback != null) {
                serviceCallback.onSuccess("CONNECTION", "Сервис подключен");
            }
        } else {
            bindUposService(serviceCallback);
            if (serviceCallback != null) {
                serviceCallback.onProgress("CONNECTION", "Подключение к сервису...");
            }
        }
    }

    /**
     * Запрос на суммарную информацию по сверке итогов
     *
     * @param serviceCallback - Функция обратного вызова
     */
    public void sendCheckTotal(ServiceCallback serviceCallback) {
        // Set first, even when the service is absent, so the next transaction result goes to this
        // caller and replaces any earlier callback.
        setCallback(serviceCallback);
        if (aidlService != null) {
            Log.v(TAG, "operationCheckTotal");
            try {
                try {
                    JSONObject requestJson = new JSONObject();
                    // Code "7" is stored in lastOperation and used as the first argument of every
                    // callback this method makes.
                    requestJson.put("OPERATION", "7");
                    requestJson.put("CASH_NAME", CashRegisterInfo.getName());
                    requestJson.put("CASH_VERSION", CashRegisterInfo.getVersion());
                    Log.v(TAG, "request >> " + requestJson);
                    lastOperation = "7";
                    if (serviceCallback != null) {
                        serviceCallback.onProgress("7", "Отправка запроса на проверку итогов");
                    }
                    // Returns without the result; it arrives later through onTransactionResult.
                    aidlService.sendRequest(requestJson.toString());
                } catch (JSONException e) {
                    if (serviceCallback != null) {
                        serviceCallback.onError("7", "Ошибка формирования запроса");
                    }
                }
            } catch (RemoteException e) {
                if (serviceCallback != null) {
                    serviceCallback.onError("7", "Ошибка удаленного вызова");
                }
                e.printStackTrace();
            }
        } else {
            // Lets a later connect call rebind, because connect skips binding while this flag is
            // true.
            connected = false;
            if (serviceCallback != null) {
                serviceCallback.onError("7", "Сервис не подключен");
            }
        }
    }

    /**
     * Запрос на оплату возврата
     *
     * @param amount          - сумма платежа
     * @param rrn             - RRN операции
     * @param serviceCallback - Функция обратного вызова
     */

    public void sendReturnSale(double amount, String rrn, ServiceCallback serviceCallback) {
        setCallback(serviceCallback);
        if (aidlService != null) {
            Log.v(TAG, "operationReturnSale");
            try {
                try {
                    JSONObject requestJson = new JSONObject();
                    requestJson.put("OPERATION", "3");
                    requestJson.put("CASH_NAME", CashRegisterInfo.getName());
                    requestJson.put("CASH_VERSION", CashRegisterInfo.getVersion());
                    // The amount is scaled by 100 before conversion; for example 150.5 becomes
                    // 15050.0 before it is passed to NumberUtils.toMinorUnits with 0.
                    requestJson.put("AMOUNT", NumberUtils.toMinorUnits(amount * 100, 0));
                    // The RRN is sent as given; a null value is not checked here.
                    requestJson.put("RRN", rrn);
                    Log.v(TAG, "request >> " + requestJson);
                    lastOperation = "3";
                    if (serviceCallback != null) {
                        serviceCallback.onProgress("3", "Отправка запроса на возврат");
                    }
                    aidlService.sendRequest(requestJson.toString());
                } catch (JSONException e) {
                    if (serviceCallback != null) {
                        serviceCallback.onError("3", "Ошибка формирования запроса");
                    }
                }
            } catch (RemoteException e) {
                if (serviceCallback != null) {
                    serviceCallback.onError("3", "Ошибка удаленного вызова");
                }
                e.printStackTrace();
            }
        } else {
            connected = false;
            if (serviceCallback != null) {
                serviceCallback.onError("3", "Сервис не подключен");
            }
        }
    }

    /**
     * Запрос на оплату.
     *
     * @param amount          - сумма платежа
     * @param serviceCallback - Функция обратного вызова
     */
    public void sendSale(double amount, ServiceCallback serviceCallback) {
        setCallback(serviceCallback);
        if (aidlService != null) {
            Log.v(TAG, "operationSale");
            try {
                try {
                    JSONObject requestJson = new JSONObject();
                    requestJson.put("OPERATION", "1");
                    requestJson.put("CASH_NAME", CashRegisterInfo.getName());
                    requestJson.put("CASH_VERSION", CashRegisterInfo.getVersion());
                    // Scaled the same way as in sendReturnSale, with code "1" in place of "3".
                    requestJson.put("AMOUNT", NumberUtils.toMinorUnits(amount * 100, 0));
                    Log.v(TAG, "request >> " + requestJson);
                    lastOperation = "1";
                    if (serviceCallback != null) {
                        serviceCallback.onProgress("1", "Отправка запроса на продажу");
                    }
                    aidlService.sendRequest(requestJson.toString());
                } catch (JSONException e) {
                    if (serviceCallback != null) {
                        serviceCallback.onError("1", "Ошибка формирования запроса");
                    }
                }
            } catch (RemoteException e) {
                if (serviceCallback != null) {
                    serviceCallback.onError("1", "Ошибка удаленного вызова");
                }
                e.printStackTrace();
            }
        } else {
            connected = false;
            if (serviceCallback != null) {
                serviceCallback.onError("1", "Сервис не подключен");
            }
        }
    }

    /**
     * Установка коллбэка
     *
     * @param callback - Функция обратного вызова
     */
    public void setCallback(ServiceCallback callback) {
        // A single slot shared by all clients: a second send before the first result arrives sends
        // that earlier result to the newer callback.
        this.callback = callback;
    }

    /* SERVICE */

    @Override
    public IBinder onBind(Intent arg0) {
        // Returns the same LocalBinder for every client.
        return binder;
    }

    @Override
    public void onCreate() {
        // Binding starts as soon as the service is created, before any client calls connect.
        context = this;
        Log.v(TAG, "onCreate start");
        serviceRunning = true;
        connectService();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system will not recreate this service after it is killed unless it is started again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the last binding; connections replaced earlier were already unbound in
        // bindUposService.
        if (uposConnection != null) {
            unbindService(uposConnection);
        }
        // Flags are static, so they are reset here for the whole process.
        serviceRunning = false;
        connected = false;
    }
}

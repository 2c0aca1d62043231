/*
 * Runs the point-of-sale sign-in screen. It either resumes a session from saved preferences and
 * cached data, or logs in with typed credentials. It then preloads every cached data set and hands
 * over to the main activity. A manual login asks the profile API for the account; on a network
 * error or some failed statuses it falls back to a profile cached under a key built from login and
 * password. processLoginResponse flattens the profile into a Bundle, and applyLoginBundle either
 * rejects a stopped account or saves preferences, permissions and restrictions before loading
 * starts. Both login paths first require a one-time confirmation dialog gated by a preference.
 */
package com.mellelor.pos;

import app.model.Printer;
import app.model.Shift;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.resources.ImmersiveActivity;
import app.resources.Flags;

import com.android.volley.VolleyError;
import com.mellelor.pos.lib.DeviceMode;
import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.LibHelper;
import com.mellelor.pos.lib.VolleyApiClient;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputLayout;

import app.dialog.BaseDialogSheet;
import app.dialog.ConfirmDialog2;
import app.dialog.ConfirmDialog3;
import app.dialog.ExtraButtonDialog;
import app.dialog.LoginDialog;
import app.dialog.MessageDialog;
import app.dialog.ProcessDialog;

import ui.HostFragment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import w0.AppState;
import w0.Clock;
import w0.CacheManager;
import core.HelpLinks;
import w0.NumberUtils;
import w0.ErrorReporter;

import analytics.Analytics;
import k0.Logger2;
import app.ui.base.DialogHandler;

/**
 * Implements DialogHandler, so every dialog opened through openDialog reports back through
 * onDialogResult, keyed by the dialog id stored in its arguments. The activity stores state in
 * views and SharedPreferences rather than in its own fields.
 */
public class ActStart extends ImmersiveActivity implements DialogHandler {

	/**
	 * All views are bound once in onCreate. The info, form and progress panels are switched by
	 * hand in several places, so any new path that starts or ends a request must restore the form
	 * and hide the progress panel itself.
	 */
	private TextInputLayout loginLayout;
	private TextInputLayout passwordLayout;
	private EditText loginInput;
	private EditText passwordInput;
	private View progressPanel;
	private TextView statusText;
	private View helpButton;
	private View siteButton;
	private View infoPanel;
	private View formPanel;

	/**
	 * Shared by the accent panel slide-in animation started in onCreate.
	 */
	private final Interpolator decelerateInterpolator = new DecelerateInterpolator(1.2f);

	/**
	 * Opens the server chooser sheet. It is shown only when Flags.serverSetupEnabled is set.
	 */
	private ImageView serverIcon;

	/**
	 * Static, so it keeps no implicit reference to the activity; it reaches the screen only
	 * through the listener. doInBackground runs off the main thread, while the pre, progress and
	 * post callbacks run on the main thread, so listener code may touch views directly.
	 */
	private static class LoadDataTask extends AsyncTask<Void, String, Void> {

		/**
		 * Callback order for one run is onLoadStarted, then zero or more onLoadProgress calls with
		 * stage labels, then onLoadFinished.
		 */
		interface LoadListener {
			void onLoadStarted();
			void onLoadFinished();
			void onLoadProgress(String status);
		}

		/**
		 * May be null; every callback checks before use, so a task built without a listener still
		 * loads data silently.
		 */
		private LoadListener listener;

		LoadDataTask(LoadListener listener) { this.listener = listener; }

		/**
		 * Loads each CacheManager data set in a fixed order, publishing a localized label before
		 * each group so the status line names the current stage. Shifts load first and
		 * onPostExecute reads them, so they must stay in this run. Exceptions from any load are
		 * not caught here.
		 */
		@Override
		protected Void doInBackground(Void... args) {
			// Labels come from the application context because this static task holds no activity
			// to call getString on.
			publishProgress(LibApp.getContext().getString(R.string.load_shifts));
			CacheManager.loadShifts();
			CacheManager.loadRegisters();

			publishProgress(LibApp.getContext().getString(R.string.load_employees));
			CacheManager.loadStaff();

			publishProgress(LibApp.getContext().getString(R.string.load_clients));
			CacheManager.loadClients();
			publishProgress(LibApp.getContext().getString(R.string.load_employees_groups));
			CacheManager.loadPermissions();

			publishProgress(LibApp.getContext().getString(R.string.load_rules_payment_types));
			CacheManager.loadRestrictions();

			publishProgress(LibApp.getContext().getString(R.string.load_accounts));
			CacheManager.loadAccounts();

			publishProgress(LibApp.getContext().getString(R.string.load_categories));
			CacheManager.loadCategories();

			publishProgress(LibApp.getContext().getString(R.string.load_catalog));
			CacheManager.loadProducts();

			publishProgress(LibApp.getContext().getString(R.string.load_orders_history));
			CacheManager.loadDocuments();
			CacheManager.loadNoSendOrders();

			publishProgress(LibApp.getContext().getString(R.string.load_cash_accounts));
			CacheManager.loadStores();

			publishProgress(LibApp.getContext().getString(R.string.load_payment_types));
			CacheManager.loadTaxes();

			publishProgress(LibApp.getContext().getString(R.string.load_fiscal_all));
			CacheManager.loadCategorySettings();

			publishProgress(LibApp.getContext().getString(R.string.load_fiscal_errors));
			CacheManager.loadLogs();

			publishProgress(LibApp.getContext().getString(R.string.load_realization));
			CacheManager.loadSuppliers();

			publishProgress(LibApp.getContext().getString(R.string.load_captured));
			CacheManager.loadDiscounts();

			return null;
		}

		/**
		 * Runs on the main thread before the background work starts, letting the listener switch
		 * to the progress panel before the first label arrives.
		 */
		@Override
		protected void onPreExecute() {
		    super.onPreExecute();
            if (listener != null) listener.onLoadStarted();
        }

		/**
		 * Only the first published value is used. The length check keeps a publishProgress call
		 * with no arguments from throwing.
		 */
		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			if (listener != null && values != null && values.length > 0)
				listener.onLoadProgress(values[0]);
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
            // Restore the still open shift of the current user
            for (Shift s : CacheManager.getShifts()) {
                // A shift matches only if it is still open and both its client id and username
                // equal the saved ones. TextUtils.equals counts two nulls as equal. The first
                // match in CacheManager order is saved and the loop stops; with no match, nothing
                // is saved.
                if (!s.isClosed()
                        && TextUtils.equals(s.getClientId(), LibHelper.getClient())
                        && TextUtils.equals(s.getUsername(), LibHelper.getUsername())) {
                    LibHelper.saveShift(s);
                    break;
                }
            }
			// Called only after the shift is saved, so the main screen opened by the listener can
			// read the restored shift.
			if (listener != null) listener.onLoadFinished();
		}
	}

	/**
	 * Sends a chain of analytics requests for the signed-in user: IP lookup, session start,
	 * authorization, user properties, then locale. Each step starts only from the previous step's
	 * success callback, so any failed step ends the chain silently. The IP lookup is the
	 * exception: its failure still continues with an empty address.
	 */
	private static class SessionTracker {

		/**
		 * No request at all is made when no username is saved, so tracking before saveSessionPrefs
		 * or outside a resumed session does nothing.
		 */
		void fetchIpThenStart() {
			final String login = LibHelper.getUsername();
			if (TextUtils.isEmpty(login)) return;
			VolleyApiClient.getIpLocation(
					"ActStart",
					new VolleyApiClient.ApiCallback() {
						@Override
						public void onResponse(JSONObject result) {
							// The address is read from the "query" field of the lookup response; a
							// null response gives an empty address rather than stopping the chain.
							JSONObject resp = (JSONObject) result;
							String ip = resp != null ? resp.optString("query", "") : "";
							sendSessionStart(login, ip);
						}
						@Override
						public void onErrorResponse(VolleyError error) {
							sendSessionStart(login, "");
						}
					});
		}

		private void sendSessionStart(final String login, String ip) {
			Map<String, Object> props = new HashMap<>();
			// The "$ip" key is added only for a non-empty address, so a failed lookup sends an
			// empty property object instead of a blank IP.
			if (!TextUtils.isEmpty(ip)) props.put("$ip", ip);
			VolleyApiClient.postUserEvent("ActStart", login, "$session_start", new JSONObject(props),
					new VolleyApiClient.ApiCallback() {
						@Override
						public void onResponse(JSONObject result) {
							onSessionStarted((JSONObject) result);
						}
						@Override
						public void onErrorResponse(VolleyError error) { }
						// Success continues to authorizeSession with the same login captured from
						// fetchIpThenStart.
						void onSessionStarted(JSONObject result) { authorizeSession(login); }
					});
		}

		/**
		 * Posts the "$authorized" event with the saved name and email. A JSONException while
		 * building the properties is only printed, and the event is still sent with whatever keys
		 * were set.
		 */
		private void authorizeSession(final String login) {
			JSONObject props = new JSONObject();
			try {
				props.put("$name", LibHelper.getName());
				props.put("$email", LibHelper.getEmail());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			VolleyApiClient.postUserEvent(
					"ActStart",
					login,
					"$authorized",
					props,
					new VolleyApiClient.ApiCallback() {
						@Override
						public void onResponse(JSONObject result) {
							onAuthorized((JSONObject) result);
						}
						@Override
						public void onErrorResponse(VolleyError error) { }
						void onAuthorized(JSONObject result) { sendUserProperties(login); }
					});
		}

		/**
		 * Builds an array of operation objects, each with "op", "key" and "value" fields, from
		 * saved preferences and device state, then posts them as user properties. String values
		 * are sent only when non-empty and timestamps only when non-zero. Printer, stopped time
		 * and device mode send a "delete" operation when absent, so stale server values are
		 * cleared.
		 */
		private void sendUserProperties(final String login) {
			JSONArray props = new JSONArray();
			SharedPreferences prefs = LibApp.getPreferences();

			String name = "";
			String email = "";
			String phone = "";
			String clientId = "";
			String role = "";
			String registration = "";
			String tarifType = "";
			String tarifPrice = "";
			String payPeriod = "";
			String periodType = "";
			String billingBalance = "";
			long companyCreated = 0;
			long invited = 0;
			long stopped = 0;
			// With no preferences every value keeps its empty or zero default, so only the
			// unconditional entries further down are sent.
			if (prefs != null) {
				name = prefs.getString("pref_name", "");
				email = prefs.getString("pref_email", "");
				phone = prefs.getString("pref_phone", "");
				clientId = prefs.getString("pref_client", "");
				role = prefs.getString("pref_role", "");
				registration = prefs.getString("pref_registration", "");
				tarifType = prefs.getString("pref_tarif_type", "");
				tarifPrice = prefs.getString("pref_tarif_price", "");
				payPeriod = prefs.getString("pref_tarif_pay_period", "");
				periodType = prefs.getString("pref_tarif_period_type", "");
				billingBalance = prefs.getString("pref_billing_balance", "");
				companyCreated = prefs.getLong("pref_company_created", 0);
				invited = prefs.getLong("pref_invited", 0);
				stopped = prefs.getLong("pref_stoped", 0);
			}

			if (!TextUtils.isEmpty(name)) {
				try {
					JSONObject jo = new JSONObject();
					jo.put("op", "update_or_create");
					jo.put("key", "$name");
					jo.put("value", name);
					props.put(jo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (!TextUtils.isEmpty(email)) {
				try {
					JSONObject jo = new JSONObject();
					jo.put("op", "update_or_create");
					jo.put("key", "$email");
					jo.put("value", email);
					props.put(jo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (!TextUtils.isEmpty(phone)) {
				try {
					JSONObject jo = new JSONObject();
					jo.put("op", "update_or_create");
					jo.put("key", "$phone");
					jo.put("value", phone);
					props.put(jo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (!TextUtils.isEmpty(clientId)) {
				try {
					JSONObject jo = new JSONObject();
					jo.put("op", "update_or_create");
					jo.put("key", "Company ID");
					jo.put("value", clientId);
					props.put(jo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (!TextUtils.isEmpty(role)) {
				try {
					JSONObject jo = new JSONObject();
					jo.put("op", "update_or_create");
					jo.put("key", "role");
					jo.put("value", role);
					props.put(jo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (!TextUtils.isEmpty(registration)) {
				try {
					JSONObject jo = new JSONObject();
					jo.put("op", "update_or_create");
					jo.put("key", "reg_source");
					jo.put("value", registration);
					props.put(jo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (!TextUtils.isEmpty(tarifType)) {
				try {
					JSONObject jo = new JSONObject();
					jo.put("op", "update_or_create");
					jo.put("key", "tarif_type");
					jo.put("value", tarifType);
					props.put(jo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (!TextUtils.isEmpty(tarifPrice)) {
				try {
					JSONObject jo = new JSONObject();
					jo.put("op", "update_or_create");
					jo.put("key", "tarif_price");
					jo.put("value", tarifPrice);
					props.put(jo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Both parts are needed, and they are joined with no separator: pay period "1" and
			// period type "month" give "1month".
			if (!TextUtils.isEmpty(payPeriod) && !TextUtils.isEmpty(periodType)) {
				try {
					JSONObject jo = new JSONObject();
					jo.put("op", "update_or_create");
					jo.put("key", "tarif_period");
					jo.put("value", payPeriod + periodType);
					props.put(jo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (!TextUtils.isEmpty(billingBalance)) {
				try {
					JSONObject jo = new JSONObject();
					jo.put("op", "update_or_create");
					jo.put("key", "balance");
					jo.put("value", billingBalance);
					props.put(jo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Stored timestamps are in seconds; multiplying by 1000 gives milliseconds for
			// formatDate. For example, 1600000000 becomes 1600000000000.
			if (companyCreated != 0) {
				try {
					JSONObject jo = new JSONObject();
					jo.put("op", "update_or_create");
					jo.put("key", "created");
					jo.put("value", NumberUtils.formatDate(companyCreated * 1000));
					props.put(jo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (invited != 0) {
				try {
					JSONObject jo = new JSONObject();
					jo.put("op", "update_or_create");
					jo.put("key", "added");
					jo.put("value", NumberUtils.formatDate(invited * 1000));
					props.put(jo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (stopped != 0) {
				try {
					JSONObject jo = new JSONObject();
					jo.put("op", "update_or_create");
					jo.put("key", "stopped");
					jo.put("value", NumberUtils.formatDate(stopped * 1000));
					props.put(jo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// A zero or missing stopped time sends a delete for the "stopped" key instead of
				// leaving an old value on the server.
				try {
					JSONObject jo = new JSONObject();
					jo.put("op", "delete");
					jo.put("key", "stopped");
					jo.put("value", "");
					props.put(jo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			try {
				JSONObject ja = new JSONObject();
				ja.put("op", "update_or_create");
				ja.put("key", "app");
				ja.put("value", "PAPP");
				props.put(ja);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The access counter uses the "add" operation with value "1", unlike the
			// update_or_create entries around it.
			try {
				JSONObject ja = new JSONObject();
				ja.put("op", "add");
				ja.put("key", "papp_access_count");
				ja.put("value", "1");
				props.put(ja);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				JSONObject jo = new JSONObject();
				jo.put("op", "update_or_create");
				jo.put("key", "papp_version");
				jo.put("value", LibApp.getVersion());
				props.put(jo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				JSONObject jo = new JSONObject();
				jo.put("op", "update_or_create");
				jo.put("key", "papp_version_code");
				jo.put("value", String.valueOf(LibApp.getVersionCode()));
				props.put(jo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A configured printer sends its name; no printer sends a delete, so the property
			// follows the current device setup.
			Printer printer = CacheManager.getPrinter();
			if (printer == null) {
				try {
					JSONObject jo = new JSONObject();
					jo.put("op", "delete");
					jo.put("key", "papp_printer");
					jo.put("value", "");
					props.put(jo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				try {
					JSONObject jo = new JSONObject();
					jo.put("op", "update_or_create");
					jo.put("key", "papp_printer");
					jo.put("value", printer.getName());
					props.put(jo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Mode -1 sends deletes for both device type and name; any other mode sends both
			// values from DeviceMode.
			if (DeviceMode.getMode() == -1) {
				try {
					JSONObject jo = new JSONObject();
					jo.put("op", "delete");
					jo.put("key", "papp_kkm_type");
					jo.put("value", "");
					props.put(jo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					JSONObject jo = new JSONObject();
					jo.put("op", "delete");
					jo.put("key", "papp_kkm_name");
					jo.put("value", "");
					props.put(jo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				try {
					JSONObject jo = new JSONObject();
					jo.put("op", "update_or_create");
					jo.put("key", "papp_kkm_type");
					jo.put("value", DeviceMode.getKkmType());
					props.put(jo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					JSONObject jo = new JSONObject();
					jo.put("op", "update_or_create");
					jo.put("key", "papp_kkm_name");
					jo.put("value", DeviceMode.getKkmName());
					props.put(jo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			try {
				JSONObject jo = new JSONObject();
				jo.put("op", "update_or_create");
				jo.put("key", "papp_screen_orientation");
				// Read from app resources, so the value follows whichever resource qualifier
				// Android picks for the current configuration.
				jo.put("value", LibApp.getAppResources().getString(R.string.papp_screen_orientation));
				props.put(jo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				JSONObject jo = new JSONObject();
				jo.put("op", "update_or_create");
				jo.put("key", "papp_catalog_list_type");
				// Reports the catalog layout as the fixed words "list" or "grid" rather than the
				// boolean.
				jo.put("value", LibHelper.isCatalogList() ? "list" : "grid");
				props.put(jo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				JSONObject jo = new JSONObject();
				jo.put("op", "update_or_create");
				jo.put("key", "papp_device");
				jo.put("value", LibHelper.getDeviceDescription());
				props.put(jo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				JSONObject jo = new JSONObject();
				jo.put("op", "update_or_create");
				jo.put("key", "papp_android_api");
				jo.put("value", String.valueOf(Build.VERSION.SDK_INT));
				props.put(jo);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Only a successful properties post moves on to sendLocale; an error ends the chain.
			VolleyApiClient.postUserProps(
					"ActStart",
					login,
					props,
					new VolleyApiClient.ApiCallback() {
						@Override
						public void onResponse(JSONObject result) {
							onUserPropsSent((JSONObject) result);
						}
						@Override
						public void onErrorResponse(VolleyError error) { }
						void onUserPropsSent(JSONObject result) { sendLocale(login); }
					});
		}

		/**
		 * Posts one event named after the selected language code, with the human-readable name
		 * from the locale_names array as "$name" when one is found. The code is lower-cased with
		 * Locale.US, so the event name does not depend on the device locale's case rules.
		 */
		private void sendLocale(final String login) {
			Resources res = LibApp.getAppResources();
			String selectedLocale = LibHelper.getLanguageCode(LibApp.getContext()).toLowerCase(Locale.US).trim();
			JSONObject props = new JSONObject();
			// Returns before any request when no language code is set, so no locale event is sent.
			if (TextUtils.isEmpty(selectedLocale)) return;
			for (String locale : res.getStringArray(R.array.locale_names)) {
				if (TextUtils.isEmpty(locale)) continue;
				// Entries are expected as "code:name". Empty entries and entries without a colon
				// are skipped, and the code comparison ignores case.
				String[] parts = locale.split(":");
				if (parts.length <= 1 || !selectedLocale.equalsIgnoreCase(parts[0])) continue;

				try {
					props.put("$name", parts[1]);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Only the first matching entry is used. If none matches, the loop ends without a
				// name and the event is still sent with empty properties.
				break;
			}
			// For example, code "de" produces the event name "papp_locale_de".
			VolleyApiClient.postUserEvent(
					"ActStart",
					login,
					"papp_locale_" + selectedLocale,
					props,
					new VolleyApiClient.ApiCallback() {
						@Override
						public void onResponse(JSONObject result) {
							onLocaleSent((JSONObject) result);
						}
						@Override
						public void onErrorResponse(VolleyError error) { }
						void onLocaleSent(JSONObject result) { }
					});
		}
	}

	/**
	 * Plain alert using the activity's dialog theme. The close button has no listener, so it only
	 * dismisses the alert.
	 */
	private void showAlert(String title, String message) {
		AlertDialog.Builder b = new AlertDialog.Builder(
				this,
				R.style.AlertDialogTheme
		);
		b.setTitle(title);
		b.setMessage(message);
		b.setPositiveButton(R.string.close, null);
		b.show();
	}

	/**
	 * Validates the typed credentials, switches to the progress panel and requests the profile.
	 * All results flow into processLoginResponse, with cached profiles standing in for failed or
	 * unreachable responses.
	 */
	private void attemptLogin() {
	    // When the confirmation dialog still has to be accepted, it is opened instead and login
	    // stops here. Confirming it in onDialogResult calls back into this method.
	    if (checkConfirmImage()) return;
		loginLayout.setError(null);
		passwordLayout.setError(null);

		// Both values are trimmed, so whitespace-only input counts as empty, and the trimmed
		// password is also the one saved and used for the cache key.
		final String login = loginInput.getText().toString().trim();
		final String password = passwordInput.getText().toString().trim();
		// Login is checked before password, so only one field error shows at a time and focus
		// moves to that field.
		if (TextUtils.isEmpty(login)) {
			loginLayout.setError(getString(R.string.error_field_required));
			loginInput.requestFocus();
		} else if (TextUtils.isEmpty(password)) {
			passwordLayout.setError(getString(R.string.error_field_required));
			passwordInput.requestFocus();
		} else {
			// The form is hidden here and stays hidden until processLoginResponse or
			// applyLoginBundle shows it again on failure, or the load task takes over.
			formPanel.setVisibility(View.GONE);
			progressPanel.setVisibility(View.VISIBLE);
			statusText.setText(R.string.getting_profile);
			VolleyApiClient.ApiCallback apiCallback = new VolleyApiClient.ApiCallback() {
				@Override
				public void onResponse(JSONObject result) {
					handleLoginResult((JSONObject) result);
				}
				@Override
				public void onErrorResponse(VolleyError error) {
					// On any network error the cached profile for these credentials, possibly
					// null, is processed as if the server had sent it. A null cache entry leads to
					// an alert built from the Volley error code.
					Log.d("ActStart", "onErrorResponse: " + error.networkResponse + " " + error.getMessage());
					processLoginResponse(
							login,
							password,
							CacheManager.getProfile(NumberUtils.profileKey(login, password)),
							error
					);
				}
				// A successful status is passed through unchanged. For a failed status, error
				// codes "501", "505" and "506" delete the cached profile and keep the failure. Any
				// other error is replaced by the cached profile if one exists. A null response is
				// replaced by the cache entry, which may itself be null.
				void handleLoginResult(JSONObject result) {
					JSONObject response = result;
					final String key = NumberUtils.profileKey(login, password);
					if (response == null || !response.optBoolean("status", false)) {
						if (response != null) {
							switch (response.optString("error", "")) {
								case "501":
								case "505":
								case "506":
									CacheManager.removeProfile(key);
									break;
								default:
									JSONObject profile = CacheManager.getProfile(key);
									if (profile != null) response = profile;
							}
						} else {
							response = CacheManager.getProfile(key);
						}
					}
					// The login analytics event is logged for every server reply, whatever its
					// outcome, before the response is processed.
					Bundle params = new Bundle();
					params.putString("method", "email");
					LibApp.getAnalytics().logEvent("login", params);
					processLoginResponse(login, password, response, null);
				}
			};
			// The request is tagged "ActStart"; the callback above runs when it completes.
			VolleyApiClient.getProfileWithCredentials(
					"ActStart",
					login,
					password,
					apiCallback
			);
		}
	}

	/**
	 * Returns true when it has taken over the screen, either by opening the confirmation dialog or
	 * by starting the data load. On false, onCreate goes on to the manual form and the
	 * confirmation path calls attemptLogin.
	 */
	private boolean tryAutoLogin() {
		SharedPreferences prefs = LibApp.getPreferences();
		// Without preferences there is nothing to resume, and the confirmation check is skipped
		// too.
		if (prefs == null) {
			return false;
		}
		if (checkConfirmImage()) return true;

		Log.v("TAG","strart auth auto");

		// When the saved API host equals one particular value, that setting is removed and the
		// host reloaded, and auto-login is refused, so the user must log in again against the
		// default host.
		String host = prefs.getString("api_server_setting", VolleyApiClient.appHost);
		if (!host.equals("proxy.example")){
			Log.v("TAG", "api NOT equals proxy");
		} else {
			Log.v("TAG", "api equals proxy");
			prefs.edit().remove("api_server_setting").apply();
			LibApp.reloadApiHost();
			Log.v("TAG", "DELETE API? return false");
			return false;
		}
		// Resuming needs a saved login, password and client, and no stored stopped marker.
		if (prefs.contains("pref_login")
				&& prefs.contains("pref_pass")
				&& prefs.contains("pref_client")
				&& !prefs.contains("pref_stoped")) {
			CacheManager.init(this, LibHelper.getClient());
			String permissions = CacheManager.getPermissions();
			// Cached permissions are applied when present, even if the restriction check below
			// then fails and the method returns false.
			if (!TextUtils.isEmpty(permissions)) storePermissions(permissions);
			String restrictions = CacheManager.getRestrictions();
			// Cached restrictions are the gate for resuming: without them the user must log in
			// manually. With them, tracking starts, restrictions are applied and the full data
			// load begins.
			if (!TextUtils.isEmpty(restrictions)) {
				initSessionTracking();
				storeRestrictions(restrictions);
				loadAppData();
				return true;
			}
		}
		return false;
	}

	/**
	 * A new tracker is created on every call; it holds no state between chains.
	 */
	private void startTracking() {
		new SessionTracker().fetchIpThenStart();
	}

	private void showLoginForm() {
	}

	/**
	 * Result is handled under dialogHelp in onDialogResult, where confirming opens the help desk.
	 */
	private void showInfoDialog() {
		Bundle dialogArgs = new Bundle();
		dialogArgs.putString("arg_dialog_title", getString(R.string.help_title));
		dialogArgs.putString("arg_dialog_msg", getString(R.string.text_help_about));
		openDialog(R.id.dialogHelp, dialogArgs);
	}

	/**
	 * Only the Done action starts login. Returning false in every case leaves the event
	 * unconsumed, so the keyboard's default handling for Done still runs.
	 */
	private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			attemptLogin();
			return false;
		}
		return false;
	}

	/**
	 * The info panel acts as a one-time splash. Tapping it reveals the form, and the listener is
	 * removed so later taps do nothing.
	 */
	private void hideInfoPanel(View v) {
		infoPanel.setVisibility(View.GONE);
		formPanel.setVisibility(View.VISIBLE);
		infoPanel.setOnClickListener(null);
	}

	private void onLoginClick(View v) {
		attemptLogin();
	}

	private void onServerIconClick(View v) {
		showServerChooser(R.id.btnSetupServer);
	}

	private void onHelpClick(View v) {
		showInfoDialog();
	}

	private void onSiteClick(View v) {
		openWebsite();
	}

	/**
	 * On tablets the sheet window is narrowed to BaseDialogSheet.dialogWidth at full height; on
	 * phones the default layout is kept.
	 */
	private static void adjustSheetWidth(BottomSheetDialog sheet, DialogInterface dialog) {
		if (LibHelper.isTablet()) {
			Window w = sheet.getWindow();
			if (w != null) {
				w.setLayout(BaseDialogSheet.dialogWidth(sheet), ViewGroup.LayoutParams.MATCH_PARENT);
			}
		}
	}	

	/**
	 * Only R.id.btnSetupServer builds a sheet; any other id leaves the view null and nothing is
	 * shown. Each option saves its API host preference, reloads the host and dismisses the sheet.
	 * It does not retry a login.
	 */
	public void showServerChooser(int itemId) {
		final BottomSheetDialog sheet = new BottomSheetDialog(this);
		LayoutInflater inflater = getLayoutInflater();
		View view = null;
		if (itemId == R.id.btnSetupServer) {
			view = inflater.inflate(R.layout.dlg_server, null, false);
			view.findViewById(R.id.btnServerAlt).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LibApp.getPreferences().edit().putString("api_server_setting","alt-backend.example").apply();
					LibApp.reloadApiHost();
					sheet.dismiss();
				}
			});
			view.findViewById(R.id.btnServerMain).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LibApp.getPreferences().edit().putString("api_server_setting","backend.example").apply();
					LibApp.reloadApiHost();
					sheet.dismiss();
				}
			});
			view.findViewById(R.id.btnStage).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LibApp.getPreferences().edit().putString("api_server_setting","api-stage.backend.example").apply();
					LibApp.reloadApiHost();
					sheet.dismiss();
				}
			});
		}
		if (view != null) {
			sheet.setContentView(view);
			// The content's parent is the container that BottomSheetBehavior controls, so
			// setContentView must come first. Skipping the collapsed state and using a full-screen
			// peek height makes the sheet open fully expanded.
			BottomSheetBehavior.from((View) view.getParent()).setSkipCollapsed(true);
			BottomSheetBehavior.from((View) view.getParent()).setPeekHeight(LibApp.getAppResources().getDisplayMetrics().heightPixels);
			sheet.setOnShowListener(di -> adjustSheetWidth(sheet, di));
			// Clearing the container's default background lets the layout's own background and
			// shape show.
			sheet.getWindow().findViewById(R.id.design_bottom_sheet)
					.setBackgroundResource(android.R.color.transparent);
			sheet.show();
		}
	}

	/**
	 * Binds views and listeners, sets the initial panel state (info visible, form and progress
	 * hidden), starts the intro animations, then tries to resume a saved session. tryAutoLogin
	 * comes after the bindings because it may open a dialog or start the load, whose callbacks use
	 * these views.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_start);

		loginLayout = findViewById(R.id.loginLayoutInput);
		passwordLayout = findViewById(R.id.passwordLayoutInput);
		loginInput = findViewById(R.id.login);
		passwordInput = findViewById(R.id.password);
		// Lambda forwards to onEditorAction so the Done key on the password field submits the
		// form.
		passwordInput.setOnEditorActionListener((v, id, e) -> onEditorAction(v, id, e));
		statusText = findViewById(R.id.txtStatus);
		helpButton = findViewById(R.id.help_ripple_btn);
		siteButton = findViewById(R.id.site_ripple_btn);


		progressPanel = findViewById(R.id.progress_container);
		progressPanel.setVisibility(View.GONE);
		formPanel  = findViewById(R.id.form_container);
		formPanel.setVisibility(View.GONE);
		infoPanel = findViewById(R.id.info_container);
		infoPanel.setVisibility(View.VISIBLE);
		infoPanel.setOnClickListener(v -> hideInfoPanel(v));
		View btnLoginRip = findViewById(R.id.loginBtnRipple);
		btnLoginRip.setOnClickListener(v -> onLoginClick(v));

		serverIcon = findViewById(R.id.start_setup_server);
		serverIcon.setVisibility(Flags.serverSetupEnabled ? View.VISIBLE : View.GONE);
		serverIcon.setOnClickListener(v -> onServerIconClick(v));
		if (!TextUtils.isEmpty("")) {
			passwordInput.setText("");
			serverIcon.setVisibility(View.VISIBLE);
		}

		// The accent panel slides down by the info dialog padding over 500 ms, after a one-second
		// delay.
		int infoPadding = getResources().getDimensionPixelSize(R.dimen.info_dialog_padding);
		View accentPanel = findViewById(R.id.info_accent_panel);

		ViewCompat.animate(accentPanel)
		.translationY(infoPadding)
		.setDuration(500L)
		.setStartDelay(1000L)
		.setInterpolator(decelerateInterpolator)
		.start();

		// Each view gets its own Animation instance from the same resource, so the three fades run
		// independently.
		Animation infoAnim = AnimationUtils.loadAnimation(this, R.anim.semi_fade_in);
		infoPanel.startAnimation(infoAnim);
		Animation helpAnim = AnimationUtils.loadAnimation(this, R.anim.semi_fade_in);
		helpButton.startAnimation(helpAnim);
		helpButton.setOnClickListener(v -> onHelpClick(v));
		Animation siteAnim = AnimationUtils.loadAnimation(this, R.anim.semi_fade_in);
		siteButton.startAnimation(siteAnim);
		siteButton.setOnClickListener(v -> onSiteClick(v));

		if (!tryAutoLogin()) {
			showLoginForm();
		}

		// Applies only on API 21 exactly, tinting the indeterminate spinner drawable white.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
			ProgressBar progressBar = findViewById(R.id.progress_indicator);
			Drawable indeterminate = progressBar.getIndeterminateDrawable();
			if (indeterminate != null) {
				indeterminate.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SharedPreferences prefs = LibApp.getPreferences();
		// A saved login with no saved password is removed when the screen is destroyed, so only a
		// complete login and password pair survives for tryAutoLogin.
		if (prefs != null
				&& prefs.contains("pref_login")
				&& !prefs.contains("pref_pass")) {
			prefs.edit().remove("pref_login").apply();
		}
	}

	/**
	 * Request code 101 pairs with the requestPermissions call in onDialogResult. Only the first
	 * grant result is checked, and on success the ok action goes to the navigation host fragment
	 * if one is present.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 101: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					FragmentManager fm = getSupportFragmentManager();
					Fragment f = fm.findFragmentById(R.id.nav_host_fragment);
					if (f instanceof HostFragment) {
						((HostFragment) f).handleAction(R.id.ok);
					}
				}
				break;
			}
		}
	}

    /**
     * Adds the id to the arguments under "arg_dialog_id" so the dialog can report back which id it
     * is. A null params bundle is replaced first so the id can always be stored.
     */
    @Override
	public void openDialog(int dialogId, Bundle params) {
		if (params == null) {
			params = new Bundle();
		}
		params.putInt("arg_dialog_id", dialogId);
		DialogFragment dialog = null;
		String tag = null;
		// Each known id maps to a dialog class, and the tag is always the id as a string.
		// dialogLoad and dialogGooglePlayLearnMore both use ProcessDialog but stay apart through
		// their ids and tags.
		switch (dialogId) {
			case R.id.dialogHelp:
				dialog = ConfirmDialog3.newInstance(params);
				tag = String.valueOf(dialogId);
				break;
			case R.id.dialogLogin:
				dialog = LoginDialog.newInstance(params);
				tag = String.valueOf(dialogId);
				break;
			case R.id.dialogLoad:
				dialog = ProcessDialog.newInstance(params);
				tag = String.valueOf(dialogId);
				break;
			case R.id.dialogError:
				dialog = MessageDialog.newInstance(params);
				tag = String.valueOf(dialogId);
				break;
			case R.id.dialogShowConfirmImage:
				dialog = ConfirmDialog2.newInstance(params);
				tag = String.valueOf(dialogId);
				break;
			case R.id.dialogRequestPermissions:
				dialog = ExtraButtonDialog.newInstance2(params);
				tag = String.valueOf(dialogId);
				break;
			case R.id.dialogGooglePlayLearnMore:
				dialog = ProcessDialog.newInstance(params);
				tag = String.valueOf(dialogId);
				break;
			// Unknown ids are only logged, and no dialog is shown.
			default:
				Logger2.warn("\u041d\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u043d\u044b\u0439 \u0434\u0438\u0430\u043b\u043e\u0433: " + dialogId);
				break;
		}
		// A dialog whose tag is already in the fragment manager is not shown again, which stops
		// repeated taps or callbacks from stacking duplicates.
		if (dialog != null) {
			FragmentManager fm = getSupportFragmentManager();
			Fragment f = fm.findFragmentByTag(tag);
			if (f == null) {
				dialog.show(fm, tag);
			}
		}
	}

	/**
	 * Routes each dialog result by dialog id, then by the button id the dialog reported.
	 */
	@Override
	public void onDialogResult(int dialogId, int resultId, Bundle data) {
		switch (dialogId) {
			// Positive hands the login bundle to applyLoginBundle. Negative reopens the login
			// dialog, but only when it is not already showing.
			case R.id.dialogLoad:
				if (resultId == R.id.dialogBtnPositive) {
					applyLoginBundle(data);
					break;
				}
				if (resultId == R.id.dialogBtnNegative
						&& getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.dialogLogin)) == null) {
					openDialog(R.id.dialogLogin, new Bundle());
				}
				break;
			case R.id.dialogShowConfirmImage:
				if (resultId == R.id.btn_confirm) {
					// Stores the confirmation flag as false, so checkConfirmImage no longer blocks
					// either login path. Auto-login is tried first, and attemptLogin runs only if
					// it cannot resume.
					LibApp.getPreferences().edit().putBoolean("show_confirm_image_client", false).apply();
					if (!tryAutoLogin()) {
						attemptLogin();
					}
				}
				if (resultId == R.id.dialogBtnNeutral) {
					openWebsite();
				}
				break;
			case R.id.dialogHelp:
				if (resultId == R.id.action_confirm) {
					LibHelper.openHelp(this, HelpLinks.helpDesk);
				}
				break;
			// Any result from this dialog, including negative, goes on to the main screen.
			case R.id.dialogGooglePlayLearnMore:
				openMainScreen();
				break;
			// The OK data bundle from the login dialog is passed unchanged as the argument bundle
			// of the load dialog.
			case R.id.dialogLogin:
				if (resultId == R.id.dialogOkBtn) {
					openDialog(R.id.dialogLoad, data);
				}
				break;
			case R.id.dialogRequestPermissions:
				if (resultId == R.id.ok && data != null && data.containsKey("arg_permissions")) {
					String[] requested = data.getStringArray("arg_permissions");
					if (requested != null) {
						// Uses request code 101, which onRequestPermissionsResult matches.
						ActivityCompat.requestPermissions(this, requested, 101);
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onDialogCancel(int requestCode, int resultCode, Bundle data) {
	}

	/**
	 * Final step of every login. A bundle with "arg_stoped" rejects the account. Otherwise session
	 * preferences are saved, permissions and restrictions applied, and the data load started. An
	 * empty bundle, as built when no profile was found, falls through to the access-denied branch
	 * because "arg_rest" is empty.
	 */
	private void applyLoginBundle(Bundle data) {

		if (data.containsKey("arg_stoped")) {
			formPanel.setVisibility(View.VISIBLE);
			progressPanel.setVisibility(View.GONE);
			// The stopped time is in seconds, so it is multiplied by 1000 and formatted as a long
			// date with a short time in the device's default locale.
			final String msg = getString(
					R.string.text_stoped,
					DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(
							data.getLong("arg_stoped", 0) * 1000L
					)
			);
			Bundle params = new Bundle();
			params.putString("arg_dialog_title", getString(R.string.title_info));
			params.putString("arg_dialog_msg", msg);
			openDialog(R.id.dialogError, params);
			// The cached profile for these credentials is removed, so an offline fallback cannot
			// reuse the stopped account. Nothing is written to preferences in this branch.
			CacheManager.removeProfile(NumberUtils.profileKey(data.getString("arg_login",""), data.getString("arg_pass","")));
		} else {
            // Runs before the cache calls below, so anything read from preferences afterwards
            // reflects this login. apply() updates the in-memory preferences at once, even though
            // the disk write is asynchronous.
            saveSessionPrefs(data);
			// Permissions are stored even when the restriction check below fails and access is
			// denied.
			String perm = data.getString("arg_perm", "");
			if (!perm.isEmpty()) {
				CacheManager.init(this, LibHelper.getClient());
				CacheManager.savePermissions(perm);
				storePermissions(perm);
			}
			String jsonRest = data.getString("arg_rest", "");
			if (!jsonRest.isEmpty()) {
				CacheManager.init(this, LibHelper.getClient());
				CacheManager.saveRestrictions(jsonRest);
				// Only Double items are kept from the serialized list; anything else in it is
				// dropped before saving.
				Object objDisc = data.getSerializable("arg_discount");
				if (objDisc instanceof ArrayList) {
					ArrayList<?> objDList = (ArrayList<?>)objDisc;
					ArrayList<Double> discounts = new ArrayList<>();
					for (Object o : objDList) {
						if (o instanceof Double) discounts.add((Double) o);
					}
					CacheManager.saveDiscounts(discounts);
				}
				Object objVats = data.getSerializable("arg_vats");
				if (objVats instanceof ArrayList) {
					ArrayList<?> jsonVatList = (ArrayList<?>)objVats;
					ArrayList<Double> vats = new ArrayList<>();
					for (Object o : jsonVatList) {
						if (o instanceof Double) vats.add((Double) o);
					}
					CacheManager.saveVats(vats);
				}
				// Restrictions are applied before tracking and loading start, so the load runs
				// under the new rules.
				storeRestrictions(jsonRest);
				initSessionTracking();
				loadAppData();
			} else {
				// Empty restrictions mean access is denied: a toast and an alert are shown, and
				// the form returns with no data load.
				Logger2.error("\u0414\u0430\u043d\u043d\u044b\u0435 \u043e \u043f\u0440\u0430\u0432\u0430\u0445 \u0434\u043e\u0441\u0442\u0443\u043f\u0430 \u043f\u0443\u0441\u0442\u044b\u0435!");
				LibHelper.showToast(this, R.string.error_access_denied, Toast.LENGTH_LONG);
				formPanel.setVisibility(View.VISIBLE);
				progressPanel.setVisibility(View.GONE);
				showAlert(getString(R.string.error_access_denied), getString(R.string.error_access_denied));
			}
		}
	}

	/**
	 * Turns a profile response into the login bundle. A null response or a false status shows an
	 * alert and returns without calling applyLoginBundle. Otherwise the first element of "data" is
	 * parsed, with defaults wherever a branch is missing, and the result always goes to
	 * applyLoginBundle.
	 */
	private void processLoginResponse(String login, String password, JSONObject res, VolleyError volleyError) {
		// Without a response, the message comes from the Volley error's code; with a false status,
		// it comes from the response's "error" string.
		if (res == null) {
			formPanel.setVisibility(View.VISIBLE);
			progressPanel.setVisibility(View.GONE);
			showAlert(getString(R.string.login_error), ErrorReporter.getMessage(ErrorReporter.getCode(volleyError)));
			return;
		}
		if (!res.optBoolean("status", false)) {
			formPanel.setVisibility(View.VISIBLE);
			progressPanel.setVisibility(View.GONE);
			showAlert(getString(R.string.login_error), ErrorReporter.getMessage(res.optString("error","")));
			return;
		}
		Bundle data = new Bundle();
		JSONArray array = res.optJSONArray("data");
		JSONObject profile = array != null ? array.optJSONObject(0) : null;
		if (profile != null) {
			String sUserId = profile.optString("_id", "");
			String sUserName = profile.optString("name", "");
			String sUserEmail = profile.optString("email", "");
			String sUserPhone = profile.optString("phone", "");
			String sUserInn = profile.optString("inn", "");
			String sCompanyId = "";
			String sCompanyName = "";
			// Currency starts from the current setting, so it is kept when the company block is
			// absent or has no currency.
			String sCompanyCurrency = LibHelper.getCurrency();
			String sCompanyCurrentUserOrderCategories = "";
			JSONObject curCompMobUserSettings = null;
			JSONObject curUserPositions = null;
			JSONArray profilePositionsKeys = null;
			String sCompanyPicUrl = profile.optString("pic", "");
			String sCompanyCountry = "";
			String sCompanyTaxesType = "include";
			String sCompanyPluCodePrefix = "";
			String sBillingBalance = "";
			String sBillingRegistration = "";
			long nBillingRegTime = 0;
			long nBillingInvitedTime = 0;
			Long nBillingStopedTime = null;
			String sBillingTarifType = "";
			String sBillingTarifPrice = "";
			String sBillingTarifPayPeriod = "";
			String sBillingTarifPeriodType = "";
			ArrayList<Double> discounts = new ArrayList<>();
			ArrayList<Double> vats = new ArrayList<>();

			String sMarkirokaApiKey = "";
			String sUdsApiKey = "";
			String sUdsCompanyId = "";

			long nOwnerRegTime = 0;
			long nUserRegTime = profile.optLong("created", 0);
			String jsonRest = "";
			String jsonPerm = "";
			String sRole = "";

			// Bonus defaults are disabled, a maximum of 0 and a rate of 100, matching the defaults
			// in saveSessionPrefs.
			Boolean bBonusEnabled = false;
			int nBonusMax = 0;
			int nBonusRate = 100;

			// isNull covers both a missing key and JSON null. optString alone would turn JSON null
			// into the text "null", so this check keeps such values as empty strings.
			if (profile.isNull("uds_api_key"))
				sUdsApiKey = "";
			else sUdsApiKey = profile.optString("uds_api_key", "");
			if (profile.isNull("uds_company_id"))
				sUdsCompanyId = "";
			else sUdsCompanyId = profile.optString("uds_company_id", "");
			if (profile.isNull("markirovka_api_key"))
				sMarkirokaApiKey = "";
			else sMarkirokaApiKey = profile.optString("markirovka_api_key", "");
			final JSONObject positions = profile.optJSONObject("positions");
			if (positions != null) {
				profilePositionsKeys = positions.names();
				if (profilePositionsKeys != null) {
					// The company is the first key returned by positions.names(); other positions
					// in the profile are ignored.
					sCompanyId = profilePositionsKeys.optString(0, "");

					if (!TextUtils.isEmpty(sCompanyId)) {
						// The cache is opened for this company and the raw response saved under
						// the credentials key only when a company id exists. That saved copy is
						// what the offline fallbacks in attemptLogin read later.
						CacheManager.init(this, sCompanyId);
						CacheManager.saveProfile(NumberUtils.profileKey(login,password), res);

						curUserPositions = positions.optJSONObject(sCompanyId);
					}
				}
			}

			if (curUserPositions != null) {
				// JSON null or a missing key leaves the stopped time null, meaning active. Any
				// other value is read with optLong, so even a value that does not parse as a
				// number becomes 0 and still marks the account stopped.
				if (curUserPositions.isNull("stopped")) {
					nBillingStopedTime = null;
				} else {
					nBillingStopedTime = curUserPositions.optLong("stopped", 0);
				}
				nBillingInvitedTime = curUserPositions.optLong("invited", 0);
				sRole = curUserPositions.optString("type", "");
				curCompMobUserSettings = curUserPositions.optJSONObject("data");
				final JSONObject jsonPermissions = curUserPositions.optJSONObject("permissions");
				if (jsonPermissions != null) {
					jsonPerm = jsonPermissions.toString();
				}
			}

			// Billing, tariff, company, bonus, staff and restriction data all come from the
			// position's "data" object. Without it they keep their empty defaults, and
			// restrictions stay empty.
			if (curCompMobUserSettings != null) {
				final JSONObject jsonSettings = curCompMobUserSettings.optJSONObject("settings");
				final JSONObject jsonBilling = curCompMobUserSettings.optJSONObject("billing");
				if (jsonBilling != null) {
					sBillingBalance = jsonBilling.optString("balance", "");
				}
				final JSONObject jsonTarif = curCompMobUserSettings.optJSONObject("tarif");
				if (jsonTarif != null) {
					sBillingTarifType = jsonTarif.optString("tarif_type","");
					sBillingTarifPrice = jsonTarif.optString("price","");
					sBillingTarifPayPeriod = jsonTarif.optString("pay_period","");
					sBillingTarifPeriodType = jsonTarif.optString("period_type","");
				}
				sBillingRegistration = curCompMobUserSettings.optString("registration", "");
				nBillingRegTime = curCompMobUserSettings.optLong("created", 0);
				if (jsonSettings != null) {
					final JSONObject jsonCompany = jsonSettings.optJSONObject("company");
					final JSONObject jsonBonusProgram = jsonSettings.optJSONObject("bonus_program");

					if (jsonCompany != null) {
						sCompanyName = jsonCompany.optString("name","");
						// The "21" prefix default applies only when the company object exists but
						// lacks "plu_pref"; without a company object the empty string is kept and
						// saved.
						sCompanyPluCodePrefix = jsonCompany.optString("plu_pref","21");
						sCompanyCurrency = jsonCompany.optString("currency",LibHelper.getCurrency());
						sCompanyCountry = jsonCompany.optString("country","");
						sCompanyTaxesType = jsonCompany.optString("tax_type","include");
						final JSONArray jsonAllDiscounts = jsonCompany.optJSONArray("discounts");
						if (jsonAllDiscounts != null) {
							int len = jsonAllDiscounts.length();
							// Each discount is read with optDouble, so non-numeric entries become
							// 0.0 and duplicates are kept.
							for (int q = 0; q < len; q++) {
								discounts.add(jsonAllDiscounts.optDouble(q, 0.0));
							}
						}
						final JSONArray jsonVatRates = jsonCompany.optJSONArray("vat_rates");
						if (jsonVatRates != null) {
							for (int q = 0, len = jsonVatRates.length(); q < len; q++) {
								final JSONObject object = jsonVatRates.optJSONObject(q);
								if (object != null) {
									final double rate = object.optDouble("rate", 0);
									// VAT rates are de-duplicated with Double equality, and
									// missing rates count as 0.0. For example, rates 20, 10, 20
									// give [20.0, 10.0].
									if (!vats.contains(rate)) {
										vats.add(rate);
									}
								}
							}
						}
						final JSONObject jsonUserOrderCat = jsonCompany.optJSONObject("user_order_category");
						if (jsonUserOrderCat != null) {
							sCompanyCurrentUserOrderCategories = jsonUserOrderCat.toString();
						}
					}
					if (jsonBonusProgram != null) {
						// The bonus program is cached right away, before applyLoginBundle decides
						// whether the login is accepted.
						CacheManager.saveBonus(jsonBonusProgram);
						bBonusEnabled = jsonBonusProgram.optBoolean("enabled", false);
						nBonusMax = jsonBonusProgram.optInt("payment_max_rate", 0);
						nBonusRate = jsonBonusProgram.optInt("redemption_rate", 100);
					}
				}

				final JSONObject jsonStaff = curCompMobUserSettings.optJSONObject("staff");
				if (jsonStaff != null) {
					JSONArray jsonStaffKeys = jsonStaff.names();
					if (jsonStaffKeys != null) {
						for (int i = 0, len = jsonStaffKeys.length(); i < len; i++) {
							JSONObject jsonEmployee = jsonStaff.optJSONObject(jsonStaffKeys.optString(i));
							// Only the first staff entry whose type is "owner" is used, and the
							// search stops there even if that entry has no "data" object.
							if (jsonEmployee != null && TextUtils.equals("owner", jsonEmployee.optString("type",""))) {
								JSONObject jsonOwner = jsonEmployee.optJSONObject("data");
								if (jsonOwner != null) {
									nOwnerRegTime = jsonOwner.optLong("created",0);
								}
								break;
							}
						}
					}
				}
				// Restrictions are passed on as a JSON string; an empty string makes
				// applyLoginBundle deny access.
				final JSONObject objRest = curCompMobUserSettings.optJSONObject("restrictions");
				if (objRest != null) {
					jsonRest = objRest.toString();
				}
			}

			// Keys here are the ones saveSessionPrefs and applyLoginBundle read, so a renamed key
			// must change in all three places.
			data.putString("arg_login", login);
			data.putString("arg_pass", password);
			data.putString("arg_client", sCompanyId);
			data.putString("arg_user", sUserId);
			data.putString("arg_name", sUserName);
			data.putString("arg_email", sUserEmail);
			data.putString("arg_phone", sUserPhone);
			data.putString("arg_inn", sUserInn);
			data.putString("arg_role", sRole);
			data.putString("arg_registration", sBillingRegistration);
			data.putString("arg_tarif_type", sBillingTarifType);
			data.putString("arg_tarif_price", sBillingTarifPrice);
			data.putString("arg_tarif_pay_period", sBillingTarifPayPeriod);
			data.putString("arg_tarif_period_type", sBillingTarifPeriodType);
			data.putString("arg_billing_balance", sBillingBalance);
			data.putLong("arg_invited", nBillingInvitedTime);
			// The key is added only for a stopped account; applyLoginBundle tests for the key
			// itself, not its value.
			if (nBillingStopedTime != null) {
				data.putLong("arg_stoped", nBillingStopedTime);
			}
			data.putString("arg_currency", sCompanyCurrency);
			data.putString("arg_country", sCompanyCountry);
			data.putString("arg_tax_type", sCompanyTaxesType);
			data.putString("arg_pic", sCompanyPicUrl);
			data.putString("arg_company_name", sCompanyName);
			data.putString("arg_company_plucode_prefix", sCompanyPluCodePrefix);
			data.putLong("arg_owner_created", nOwnerRegTime);
			data.putLong("arg_user_created", nUserRegTime);
			data.putLong("arg_company_created", nBillingRegTime);
			data.putString("arg_rest", jsonRest);
			data.putString("arg_perm", jsonPerm);
			data.putSerializable("arg_discount", discounts);
			data.putSerializable("arg_vats", vats);
			data.putSerializable("arg_user_order_categories", sCompanyCurrentUserOrderCategories);
			data.putString("arg_uds_api_key", sUdsApiKey);
			data.putString("arg_uds_company_id", sUdsCompanyId);
			data.putString("arg_true_sign_token", sMarkirokaApiKey);
			data.putBoolean("arg_bonus_enabled", bBonusEnabled);
			data.putInt("arg_bonus_max_rate", nBonusMax);
			data.putInt("arg_bonus_redemption_rate", nBonusRate);
		}
		// Runs even when "data" held no profile. The bundle is then empty and ends in the
		// access-denied branch.
		applyLoginBundle(data);
	}

	/**
	 * Copies the login bundle into preferences, using the same defaults processLoginResponse
	 * starts with. Nothing is written when preferences are unavailable.
	 */
	private void saveSessionPrefs(Bundle data) {
		SharedPreferences prefs = LibApp.getPreferences();
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("pref_login", data.getString("arg_login", ""));
		editor.putString("pref_pass", data.getString("arg_pass", ""));
		editor.putString("pref_client", data.getString("arg_client", ""));
		editor.putString("pref_user", data.getString("arg_user", ""));
		editor.putString("pref_name", data.getString("arg_name", ""));
		editor.putString("pref_email", data.getString("arg_email", ""));
		editor.putString("pref_phone", data.getString("arg_phone", ""));
		editor.putString("pref_inn", data.getString("arg_inn", ""));
		editor.putString("pref_role", data.getString("arg_role", ""));
		editor.putString("pref_registration", data.getString("arg_registration", ""));
		editor.putString("pref_tarif_type", data.getString("arg_tarif_type", ""));
		editor.putString("pref_tarif_price", data.getString("arg_tarif_price", ""));
		editor.putString("pref_tarif_pay_period", data.getString("arg_tarif_pay_period", ""));
		editor.putString("pref_tarif_period_type", data.getString("arg_tarif_period_type", ""));
		editor.putString("pref_billing_balance", data.getString("arg_billing_balance", ""));
		editor.putLong("pref_invited", data.getLong("arg_invited", 0));
		// A stopped marker is written only when present and is never removed here. Once stored,
		// tryAutoLogin refuses to resume.
		if (data.containsKey("arg_stoped")) {
			editor.putLong("pref_stoped", data.getLong("arg_stoped", 0));
		}
		editor.putString("pref_currency", data.getString("arg_currency", ""));
		editor.putString("pref_country", data.getString("arg_country", ""));
		editor.putString("pref_taxes_type", data.getString("arg_tax_type", "include"));
		editor.putString("pref_pic", data.getString("arg_pic", ""));
		editor.putString("pref_company_name", data.getString("arg_company_name", ""));
		editor.putString("pref_company_plucode_prefix", data.getString("arg_company_plucode_prefix", "21"));
		editor.putLong("pref_owner_created", data.getLong("arg_owner_created", 0));
		editor.putLong("pref_user_created", data.getLong("arg_user_created", 0));
		editor.putLong("pref_company_created", data.getLong("arg_company_created", 0));
		// The login time is recorded on every successful save.
		editor.putLong("pref_login_timestamp", Clock.now());

		editor.putString("pref_uds_api_key", data.getString("arg_uds_api_key",""));
		editor.putString("pref_uds_company_id", data.getString("arg_uds_company_id",""));
		editor.putString("pref_true_sing_token", data.getString("arg_true_sign_token",""));

		editor.putBoolean("pref_bonus_enabled", data.getBoolean("arg_bonus_enabled", false));
		editor.putInt("pref_bonus_max_rate", data.getInt("arg_bonus_max_rate", 0));
		editor.putInt("pref_bonus_redemption_rate", data.getInt("arg_bonus_redemption_rate", 100));
		// apply() makes the values visible to readers at once and writes to disk in the
		// background.
		editor.apply();
	}

	/**
	 * Tracking is skipped without preferences. The catch covers only exceptions thrown while the
	 * chain starts, not failures in later network callbacks.
	 */
	private void initSessionTracking() {
		if (LibApp.getPreferences() == null) return;
		try {
			startTracking();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Malformed JSON is only printed and leaves AppState permissions as they were.
	 */
	private void storePermissions(String perm) {
		try {
			AppState.setPermissions(new JSONObject(perm));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same handling as storePermissions: a parse failure leaves AppState restrictions untouched.
	 */
	private void storeRestrictions(String rest) {
        try {
            AppState.setRestrictions(new JSONObject(rest));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call creates and runs a new task. Its listener moves the screen to the progress panel,
     * shows each stage label, and opens the main screen when loading ends.
     */
    private void loadAppData() {
		LoadDataTask loadTask = new LoadDataTask(new LoadDataTask.LoadListener() {
			@Override
			public void onLoadStarted() {
				infoPanel.setVisibility(View.GONE);
				formPanel.setVisibility(View.GONE);
				progressPanel.setVisibility(View.VISIBLE);
			}

			@Override
			public void onLoadProgress(String status) {
				statusText.setText(status);
			}

			@Override
			public void onLoadFinished() {
				openMainScreen();
			}
		});
		loadTask.execute();
	}

	/**
	 * Opens the confirmation dialog and returns true until the "show_confirm_image_client" flag,
	 * which defaults to true, has been set to false in onDialogResult. Any exception, such as
	 * missing preferences, is printed and gives false, so login goes ahead without the dialog.
	 */
	private Boolean checkConfirmImage() {
        try {
            SharedPreferences pref = LibApp.getPreferences();
            if (pref.getBoolean("show_confirm_image_client", true)) {
                Resources res = LibApp.getAppResources();
                Bundle params = new Bundle();
                params.putString("arg_dialog_title", res.getString(R.string.help_title));
                // The app name is passed twice to fill both placeholders in the message resource.
                params.putString("arg_dialog_msg", res.getString(
                        R.string.confirm_image_client_dialog_text,
                        res.getString(R.string.app_name),
                        res.getString(R.string.app_name)
                ));
                openDialog(R.id.dialogShowConfirmImage, params);
                return true;
            }
        } catch(Exception e) { e.printStackTrace();
        }
        return false;
    }

    /**
     * The main activity is started by class name, and finish removes this screen so Back does not
     * return to login.
     */
    private void openMainScreen() {
		Intent intent = new Intent().setClassName(this, "com.mellelor.pos.ActMain");
		startActivity(intent);
		finish();
	}

	/**
	 * A failure to open the site, such as no app to handle the link, is printed rather than
	 * crashing the screen.
	 */
	private void openWebsite() {
		try {
			String url = getString(R.string.app_website);
			Uri webpage = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
			startActivity(intent);
		} catch (Exception e) { e.printStackTrace(); }
	}
}

/*
 * Shows the user's shifts as a day-grouped, paged list and drives closing the current shift. A
 * close starts at the close button. onCloseClicked checks for unsent data, and showConfirmDialog
 * asks for confirmation while showing the register's cash. closeByPayment then settles a payment
 * terminal if one is enabled, and closeByDevice runs the fiscal device step for the current
 * DeviceMode. Each successful step ends in sendCloseShift, whose request and listeners update
 * loadingView and closeButton and call updateCloseButton. The shifts list, offset and
 * selectedShift are shared by loadShifts, the adapter and the saved instance state.
 */
package app.ui.main;

import app.model.DetailObject;
import app.model.OrderItem;
import app.model.Shift;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;
import com.mellelor.pos.ActDetail;
import com.mellelor.pos.R;
import com.mellelor.pos.lib.ApiClient;
import com.mellelor.pos.lib.DeviceMode;
import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.LibHelper;
import com.mellelor.pos.lib.VolleyApiClient;
import com.mellelor.pos.sberbank.SberAIDLService;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import aman.ReportClient;
import analytics.Analytics;
import app.atol.AtolUtils;
import checkbox.KktApiClient;
import fiscal.client.FiscalClient;
import k0.Logger2;
import mkassa.FiscalHelper;
import ofd.OfdApi;
import ofd.Ofd24Api;
import payment.PaymentClient;
import payment.PaymentClientFactory;
import paymentdata.PaymentRequest;
import paymentdata.PaymentResponse;
import paymentdata.PaymentSettleRequest;
import paymentdata.PaymentSettleResponse;
import posaz.PosAzClient;
import psp.OnlineState;
import sber.CashRegisterInfo;
import sber.ServiceCallback;
import cashbox.CashboxClient;
import init.AppInitializer;
import w0.AppSettings;
import w0.CacheManager;
import w0.Clock;
import w0.ErrorReporter;
import w0.NumberUtils;
import w0.ProductSort;
import vchasno.VchasnoApi;
import printer.PrinterState;
import printer.PrinterResult;

public class ShiftFragment extends BaseFragment {

	/**
	 * Tag for shift-info and close requests.
	 * ShiftCloseRequest and its listeners pass the same literal "FrgShift", so changing this value
	 * separates them from this tag.
	 */
	private static final String TAG_REQ = "FrgShift";
	/**
	 * Tag for list loading only, which refreshShifts cancels.
	 */
	private static final String TAG_LIST_REQ = "FrgShiftList";
	/**
	 * Tag for the register lookup in the confirm dialog; both dialog buttons cancel it, so its
	 * callback does not run after the dialog is gone.
	 */
	private static final String TAG_REG_REQ = "FrgShiftMoney";

	/**
	 * Bundle key used both for fragment arguments and for saved state; onCreate reads whichever
	 * bundle applies.
	 */
	private static final String ARG_LIST = "arg_list";
	private static final String ARG_OFFSET = "arg_offset";

	/**
	 * Request code for the activity started in closeMKassaUz; onActivityResult does not branch on
	 * it and hands every result to pspSettings.parseResponse.
	 */
	private static final int REQUEST_MKASSA = 3;

	/**
	 * Page size sent with each list request and the most a single page may advance offset.
	 */
	private static final int MAX_ITEMS = 20;

	/**
	 * Number of shifts already loaded in paged mode; it is the start position of the next page
	 * request and is saved across recreation.
	 */
	private int offset;
	/**
	 * The same list instance is given to the adapter, which sorts it in place in setShifts, and is
	 * cached and saved as a Serializable.
	 */
	private ArrayList shifts;
	/**
	 * Filter sent with every paged list request; it carries "_user" only for users who are not
	 * owners.
	 */
	private JSONObject requestParams;

	/**
	 * A copy of the chosen shift; the adapter highlights rows whose id equals its id.
	 */
	private Shift selectedShift;

	private RecyclerView recyclerView;
	private ShiftAdapter shiftAdapter;
	private LinearLayoutManager layoutManager;

	/**
	 * Package-private because the close listeners show and hide it; it is null until
	 * onViewCreated, hence their null checks.
	 */
	View loadingView;
	View closeButton;

	private ProgressBar progressBar;
	private SwipeRefreshLayout refreshLayout;

	private ShiftDetailFragment2 detailFragment;

	/**
	 * Created in onCreate by PaymentClientFactory; it sends the PSP settle request and parses the
	 * result in onActivityResult.
	 */
	public PaymentClient pspSettings;

	// Sberbank payment
	private ProgressDialog sberProgressDialog;
	/**
	 * Set when the bind from onStart connects and cleared on disconnect; startSberSettle calls
	 * through it.
	 */
	private SberAIDLService sberService;
	/**
	 * Bound in onStart and unbound in onStop, so the connection is held only while the fragment is
	 * started.
	 */
	private final ServiceConnection sberConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			SberAIDLService.LocalBinder binder = (SberAIDLService.LocalBinder) service;
			sberService = binder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			sberService = null;
		}
	};

	/**
	 * Server close that also reloads the closed shift's details afterwards; each fiscal-device
	 * success path ends here.
	 */
	private void closeShift(String shift) {
		sendCloseShift(shift, true);
	}
	/**
	 * Shows the loading view and hides the close button until a close listener restores them. The
	 * body starts with LibHelper's coordinates and local IP; ShiftCloseRequest later overwrites
	 * them in the same objects if the IP lookup answers. loadInfo is passed through to decide
	 * whether the closed shift is fetched again.
	 */
	private void sendCloseShift(String shift, boolean loadInfo) {
        Analytics.logEvent("papp_shift_close_try", "step", "CSH/AI");
        if (loadingView != null) {
			loadingView.setVisibility(View.VISIBLE);
		}
		if (closeButton != null) {
			closeButton.setVisibility(View.GONE);
		}

		// геолокация
		JSONObject location = new JSONObject();
		try {
			location.put("lat", LibHelper.getLatitude());
			location.put("lng", LibHelper.getLongitude());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// data по устройству
		JSONObject deviceData = new JSONObject();
		try {
			deviceData.put("os", "Android");
			deviceData.put("os_ver", Build.VERSION.RELEASE);
			deviceData.put("type", "mobile");
			deviceData.put("ip", LibHelper.getLocalIpAddress());
			deviceData.put("location", location);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// request params
		JSONObject body = new JSONObject();
		try {
			// The close time comes from Clock.now() at the moment the body is built, before the IP
			// lookup.
			body.put("close", Clock.now());
			body.put("device", deviceData);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The IP lookup runs first and the close request is only sent from its callback, so the
		// close always waits for that lookup to succeed or fail.
		VolleyApiClient.getIpLocation(TAG_REQ,
				new ShiftCloseRequest(this, location, deviceData, body, shift, loadInfo));
	}

	/**
	 * Picks the fiscal step from DeviceMode. Every listed mode logs its step name and runs its
	 * handler; the handler reaches closeShift when the device succeeds. Example: mode 3 runs
	 * closeMicroUa, which closes on the server only after the zero report prints. Any unlisted
	 * mode closes on the server straight away.
	 */
	private void closeByDevice(String shiftId) {
		int mode = DeviceMode.getMode();
		switch (mode) {
		case 1:
			Analytics.logEvent("papp_shift_close_try", "step", "ShtrihRU");
			closeShtrihRu(shiftId);
			break;
		case 0:
			Analytics.logEvent("papp_shift_close_try", "step", "AtolRU");
			closeAtolRu(shiftId);
			break;
		case 3:
			Analytics.logEvent("papp_shift_close_try", "step", "MicroUA");
			closeMicroUa(shiftId);
			break;
		case 7:
			Analytics.logEvent("papp_shift_close_try", "step", "OFD24KG");
			closeOfd24Kg(shiftId);
			break;
		case 9:
			Analytics.logEvent("papp_shift_close_try", "step", "PosAZ");
			closePosAz(shiftId);
			break;
		case 5:
			Analytics.logEvent("papp_shift_close_try", "step", "WebkassaKZ");
			closeWebkassaKz(shiftId);
			break;
		case 8:
			Analytics.logEvent("papp_shift_close_try", "step", "OFD24v2KG");
			closeOfd24v2Kg(shiftId);
			break;
		case 6:
			Analytics.logEvent("papp_shift_close_try", "step", "CheckboxUA");
			closeCheckboxUa(shiftId);
			break;
		case 4:
			Analytics.logEvent("papp_shift_close_try", "step", "AmanUA");
			closeAmanUa(shiftId);
			break;
		case 11:
			// Mode 11 goes through the app's fiscal device object; the callback from
			// createKkmCallback shows its spinner as soon as it is created.
			Analytics.logEvent("papp_shift_close_try", "step", "NewKasKG");
			LibApp.getFiscalDevice().closeShift(createKkmCallback(shiftId));
			break;
		case 13:
			Analytics.logEvent("papp_shift_close_try", "step", "VchasnoUA");
			closeVchasnoUa(shiftId);
			break;
		case 12:
			Analytics.logEvent("papp_shift_close_try", "step", "MKassaUZ");
			closeMKassaUz(shiftId);
			break;
		default:
			closeShift(shiftId);
			break;
		}
	}

	/**
	 * Same pattern as the other device handlers: a non-cancellable spinner, the device call, and a
	 * dialog titled with the error code on failure, where the shift stays open. The try/catch
	 * keeps a failure while dismissing or showing dialogs from escaping the callback.
	 */
	private void closeAmanUa(final String shiftId) {
		ProgressDialog progress = new ProgressDialog(getContext());
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setMessage(LibApp.getAppResources().getString(R.string.load_aman_report_print));
		progress.setCancelable(false);
		progress.show();

		ReportClient.printZReport(new ReportClient.ReportCallback() {
			@Override
			public void onError(String code, String msg) {
				try {
					if(progress.isShowing()) {
						progress.dismiss();
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setTitle(LibApp.getAppResources().getString(R.string.err_msg_title) + " " + code);
					builder.setMessage(TextUtils.isEmpty(msg) ? LibApp.getAppResources().getString(R.string.msg_error_occurred) : msg);
					builder.setPositiveButton(R.string.btn_ok, null);
					builder.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onSuccess(JSONObject response) {
				try {
					if(progress.isShowing()) {
						progress.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The report is taken from body.result.report; if any level is missing nothing is
				// saved, but the server close still goes ahead.
				JSONObject body = response.optJSONObject("body");
				JSONObject result;
				JSONObject report;
				if (body != null && (result = body.optJSONObject("result")) != null) {
					report = result.optJSONObject("report");
				} else {
					report = null;
				}
				if (report != null) {
					AppSettings.saveReport(report, true, ReportClient.getRegisterName(), ReportClient.getFiscalNumber(), ReportClient.getCashierName());
				}
				closeShift(shiftId);
			}
		});
	}

	private void closeAtolRu(final String shiftId) {
		ProgressDialog progress = new ProgressDialog(getContext());
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setMessage(LibApp.getAppResources().getString(R.string.load_atol_report_print));
		progress.setCancelable(false);
		progress.show();

		// Prints the operator report for the current user name; only onSuccess continues to the
		// server close.
		AtolUtils.printReportForOperator(
				getContext(),
				LibHelper.getName(),
				new AtolUtils.OperationCallback() {

					@Override
					public void onSuccess() {
						try {
							if(progress.isShowing()) {
								progress.dismiss();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						closeShift(shiftId);
					}

					@Override
					public void onError(int status, String error) {
						try {
							if(progress.isShowing()) {
								progress.dismiss();
							}
							AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
							builder.setTitle(R.string.err_msg_title);
							builder.setMessage(TextUtils.isEmpty(error) ? LibApp.getAppResources().getString(R.string.msg_error_occurred) : error);
							builder.setPositiveButton(R.string.btn_ok, null);
							builder.show();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

	}

	/**
	 * Closes the register shift through KktApiClient.
	 */
	private void closeCheckboxUa(final String shiftId) {
		ProgressDialog progress = new ProgressDialog(getContext());
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setMessage(LibApp.getAppResources().getString(R.string.load_checkbox_closing_shift));
		progress.setCancelable(false);
		progress.show();

		KktApiClient.closeShift(new KktApiClient.KktApiCallback() {
			@Override
			public void onError(String code, String msg) {
				try {
					if(progress.isShowing()) {
						progress.dismiss();
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setTitle(LibApp.getAppResources().getString(R.string.err_msg_title) + " " + code);
					builder.setMessage(TextUtils.isEmpty(msg) ? LibApp.getAppResources().getString(R.string.msg_error_occurred) : msg);
					builder.setPositiveButton(R.string.btn_ok, null);
					builder.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onSuccess(JSONObject response) {
				try {
					if(progress.isShowing()) {
						progress.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				String result = "";
				boolean status = false;
				if (response != null) {
					status = response.optBoolean("status", false);
					result = response.optString("result_desc", "");
				}
				// A false or missing status shows result_desc, or a generic text when empty, and
				// then still continues to closeShift; only onError stops the close.
				if (!status) {
					try {
						if(progress.isShowing()) {
							progress.dismiss();
						}
						AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
						builder.setTitle(LibApp.getAppResources().getString(R.string.err_msg_title));
						builder.setMessage(TextUtils.isEmpty(result) ? LibApp.getAppResources().getString(R.string.msg_error_occurred) : result);
						builder.setPositiveButton(R.string.btn_ok, null);
						builder.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				closeShift(shiftId);
			}
		});
	}

	/**
	 * Closes through OfdApi. A transport error stops here. An answered call shows
	 * result_data.message when status is not true and then closes on the server anyway.
	 */
	private void closeOfd24Kg(final String shiftId) {
		ProgressDialog progress = new ProgressDialog(getContext());
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setMessage(LibApp.getAppResources().getString(R.string.load_sp_closing_shift));
		progress.setCancelable(false);
		progress.show();

		OfdApi.closeShift(new OfdApi.Callback() {
			@Override
			public void onError(String codes, String msg) {
				try {
					if(progress.isShowing()) {
						progress.dismiss();
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setTitle(LibApp.getAppResources().getString(R.string.err_msg_title) + " " + codes);
					builder.setMessage(TextUtils.isEmpty(msg) ? LibApp.getAppResources().getString(R.string.msg_error_occurred) : msg);
					builder.setPositiveButton(R.string.btn_ok, null);
					builder.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onSuccess(JSONObject response) {
				try {
					if(progress.isShowing()) {
						progress.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				boolean status = false;
				String resultMsg = "";
				if (response != null) {
					status = response.optBoolean("status", false);
					JSONObject resultData = response.optJSONObject("result_data");
					if(resultData != null) {
						resultMsg = resultData.optString("message", "");
					}
				}
				if (!status) {
					try {
						if(progress.isShowing()) {
							progress.dismiss();
						}
						AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
						builder.setTitle(LibApp.getAppResources().getString(R.string.err_msg_title));
						builder.setMessage(TextUtils.isEmpty(resultMsg) ? LibApp.getAppResources().getString(R.string.msg_error_occurred) : resultMsg);
						builder.setPositiveButton(R.string.btn_ok, null);
						builder.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				closeShift(shiftId);
			}
		});
	}

	/**
	 * Handled exactly like closeOfd24Kg, through Ofd24Api.
	 */
	private void closeOfd24v2Kg(final String shiftId) {
		ProgressDialog progress = new ProgressDialog(getContext());
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setMessage(LibApp.getAppResources().getString(R.string.load_sp_closing_shift));
		progress.setCancelable(false);
		progress.show();

		Ofd24Api.closeShift(new Ofd24Api.Callback() {
			@Override
			public void onError(String codes, String msg) {
				try {
					if(progress.isShowing()) {
						progress.dismiss();
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setTitle(LibApp.getAppResources().getString(R.string.err_msg_title) + " " + codes);
					builder.setMessage(TextUtils.isEmpty(msg) ? LibApp.getAppResources().getString(R.string.msg_error_occurred) : msg);
					builder.setPositiveButton(R.string.btn_ok, null);
					builder.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onSuccess(JSONObject response) {
				try {
					if(progress.isShowing()) {
						progress.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				boolean status = false;
				String resultMsg = "";
				if (response != null) {
					status = response.optBoolean("status", false);
					JSONObject resultData = response.optJSONObject("result_data");
					if(resultData != null) {
						resultMsg = resultData.optString("message", "");
					}
				}
				if (!status) {
					try {
						if(progress.isShowing()) {
							progress.dismiss();
						}
						AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
						builder.setTitle(LibApp.getAppResources().getString(R.string.err_msg_title));
						builder.setMessage(TextUtils.isEmpty(resultMsg) ? LibApp.getAppResources().getString(R.string.msg_error_occurred) : resultMsg);
						builder.setPositiveButton(R.string.btn_ok, null);
						builder.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				closeShift(shiftId);
			}
		});
	}

	/**
	 * Prints a zero report. On failure the error is shown and also logged to analytics with code
	 * and description, and the shift is left open.
	 */
	private void closeMicroUa(final String shiftId) {
		ProgressDialog progress = new ProgressDialog(getContext());
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setMessage(LibApp.getAppResources().getString(R.string.load_atol_report_print));
		progress.setCancelable(false);
		progress.show();

		FiscalClient.printReportZero(new FiscalClient.ReceiptCallback() {
			@Override
			public void onError(String code, String description) {
				try {
					if(progress.isShowing()) {
						progress.dismiss();
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setTitle(LibApp.getAppResources().getString(R.string.err_msg_title) + " " + code);
					builder.setMessage(TextUtils.isEmpty(description) ? LibApp.getAppResources().getString(R.string.msg_error_occurred) : description);
					builder.setPositiveButton(R.string.btn_ok, null);
					builder.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The analytics value joins code and description into one string, so a null value
				// appears as the text "null".
				Analytics.logEvent("papp_shift_close", "MicroUA error", "code>>" + code + "; Desc>>" + description);
			}

			@Override
			public void onSuccess() {
				try {
					if(progress.isShowing()) {
						progress.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				closeShift(shiftId);
			}
		});
	}

	/**
	 * Closes through PosAzClient; the JSON given to onSuccess is not read, so any success leads to
	 * the server close.
	 */
	private void closePosAz(final String shiftId) {
		ProgressDialog progress = new ProgressDialog(getContext());
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setMessage(LibApp.getAppResources().getString(R.string.load_posaz_closing_shift));
		progress.setCancelable(false);
		progress.show();

		PosAzClient.closeShift(new PosAzClient.Callback() {
			@Override
			public void onError(String error, String msg) {
				try {
					if(progress.isShowing()) {
						progress.dismiss();
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setTitle(LibApp.getAppResources().getString(R.string.err_msg_title) + " " + error);
					builder.setMessage(TextUtils.isEmpty(msg) ? LibApp.getAppResources().getString(R.string.msg_error_occurred) : msg);
					builder.setPositiveButton(R.string.btn_ok, null);
					builder.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onSuccess(JSONObject result) {
				try {
					if(progress.isShowing()) {
						progress.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				closeShift(shiftId);
			}
		});
	}

	/**
	 * Closes through CashboxClient; onError receives a numeric status that is not displayed, only
	 * the error text is.
	 */
	private void closeShtrihRu(final String shiftId) {
		ProgressDialog progress = new ProgressDialog(getContext());
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setMessage(LibApp.getAppResources().getString(R.string.load_atol_report_print));
		progress.setCancelable(false);
		progress.show();

		CashboxClient.closeShift(new CashboxClient.Callback() {
			@Override
			public void onSuccess() {
				try {
					if(progress.isShowing()) {
						progress.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				closeShift(shiftId);
			}

			@Override
			public void onError(int status, String error) {
				try {
					if(progress.isShowing()) {
						progress.dismiss();
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setTitle(R.string.err_msg_title);
					builder.setMessage(TextUtils.isEmpty(error) ? LibApp.getAppResources().getString(R.string.msg_error_occurred) : error);
					builder.setPositiveButton(R.string.btn_ok, null);
					builder.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});
	}

    /**
     * Unlike the other handlers this calls sendCloseShift directly, so whether the closed shift is
     * fetched again depends on the answer.
     */
    private void closeVchasnoUa(final String shiftId) {
        ProgressDialog progress = new ProgressDialog(getContext());
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(LibApp.getAppResources().getString(R.string.load_atol_report_print));
        progress.setCancelable(false);
        progress.show();

        VchasnoApi.closeShift(new VchasnoApi.Callback() {
            @Override
            public void onError(String code, String msg) {
                try {
                    if(progress.isShowing()) {
                        progress.dismiss();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(LibApp.getAppResources().getString(R.string.err_msg_title) + " " + code);
                    builder.setMessage(TextUtils.isEmpty(msg) ? LibApp.getAppResources().getString(R.string.msg_error_occurred) : msg);
                    builder.setPositiveButton(R.string.btn_ok, null);
                    builder.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if(progress.isShowing()) {
                        progress.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String pfImage = response.optString("pf_image", "");

                boolean doSendCloseShift = true;
                // When pf_image has a comma, the segment between the first comma and the next one,
                // or the end, is sent as an image. Example: "a,b,c" sends "b". The shift is then
                // not reloaded after the close; without a comma it is.
                if (!TextUtils.isEmpty(pfImage) && pfImage.contains(",")) {
                    AppSettings.sendImageRequest(pfImage.split(",")[1], true);
                    doSendCloseShift = false;
                }
                sendCloseShift(shiftId, doSendCloseShift);
            }
        });
    }

	private void closeWebkassaKz(final String shiftId) {
		ProgressDialog progress = new ProgressDialog(getContext());
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setMessage(LibApp.getAppResources().getString(R.string.load_wk_kz_z_report));
		progress.setCancelable(false);
		progress.show();

		// Sent under TAG_REQ, so refreshShifts does not cancel it.
		ApiClient.closeWebkassaShift(TAG_REQ, true, new VolleyApiClient.ApiCallback() {
			@Override
			public void onErrorResponse(VolleyError error) {
				try {
					if(progress.isShowing()) {
						progress.dismiss();
					}
					final Context context = getContext();
					if (context != null) {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle(R.string.err_msg_wk_error_code);
						// A message is put through ErrorReporter.getMessage; with no message the
						// error's toString is shown, and a null error leaves the dialog with only
						// its title.
						if (error != null) {
							final String errMsg = error.getMessage();
							if (!TextUtils.isEmpty(errMsg)) {
								builder.setMessage(ErrorReporter.getMessage(errMsg));
							} else {
								builder.setMessage(error.toString());
							}
						}
						builder.setCancelable(false);
						builder.setPositiveButton(R.string.btn_ok, null);
						builder.show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			public void handleResponse(JSONObject response) {
				try {
					if(progress.isShowing()) {
						progress.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				Context context = getContext();
				AlertDialog.Builder builder;
				if (response != null) {
					// Only the first entry of a non-empty Errors array is shown. Example:
					// [{"Code":11,"Text":"t"}] gives a title ending in ": 11" and the message "t".
					// A missing Code shows -1. The method then returns and the shift stays open.
					JSONArray errArray = response.optJSONArray("Errors");
					if (errArray != null && errArray.length() > 0) {
						JSONObject errInfo = errArray.optJSONObject(0);
						String errText = "";
						int errCode = -1;
						if (errInfo != null) {
							errCode = errInfo.optInt("Code", -1);
							errText = errInfo.optString("Text", "");
						}
						try {
							if(progress.isShowing()) {
								progress.dismiss();
							}
							if (context != null) {
								builder = new AlertDialog.Builder(context);
								builder.setTitle(LibApp.getAppResources().getString(R.string.err_msg_wk_error_code) + ": " + errCode);
								builder.setMessage(errText);
								builder.setCancelable(false);
								builder.setPositiveButton(R.string.btn_ok, null);
								builder.show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						return;
					}
					// закрытие смены
					closeShift(shiftId);
				} else if (context != null) {
					// A null response shows the same resource as title and message and does not
					// close the shift.
					builder = new AlertDialog.Builder(context);
					builder.setTitle(R.string.err_msg_wk_error_code);
					builder.setMessage(R.string.err_msg_wk_error_code);
					builder.setCancelable(false);
					builder.setPositiveButton(R.string.btn_ok, null);
					builder.show();
				}
			}

			@Override
			public void onResponse(JSONObject object) {
				handleResponse((JSONObject) object);
			}
		});
	}

	private void closeMKassaUz(final String shiftId) {
		// The server close is sent before the fiscal app is launched, so it does not wait for that
		// app's result; a null intent only skips the launch.
		closeShift(shiftId);
		Intent settleIntent = FiscalHelper.createIntent(requireContext());
		if (settleIntent != null) {
			startActivityForResult(settleIntent, REQUEST_MKASSA);
		}
	}

	/* Payment */

	private void startClose(String shiftId) {
		// Entry point after the user confirms; it always begins with the payment settlement check.
		closeByPayment(shiftId);
	}

	/**
	 * Only the first matching path runs, in the order shown: settlement through sberService, the
	 * Z-Pos printer check, PSP settlement, and finally the fiscal device alone. The settlement
	 * paths reach closeByDevice only after their own result arrives.
	 */
	private void closeByPayment(String shiftId) {
		if (CashRegisterInfo.isSberEnabled()) {
			Analytics.logEvent("papp_shift_close_try", "step", "Sber");
			startSberSettle();
		} else {
			if (PrinterState.isAvailable()) {
				Analytics.logEvent("papp_shift_close_try", "step", "ZPos");
				settleZPos(shiftId);
			}else{
				if( OnlineState.isPspEnabled()) {
					Analytics.logEvent("papp_shift_close_try", "step", "PSP");
					settlePsp(shiftId);
				}else {
					closeByDevice(shiftId);
				}
			}
		}
	}

	private void settlePsp(String shiftId) {
		// shiftId is not used here; the settle result comes back through onActivityResult, which
		// reads the shift id again from LibHelper.
		PaymentRequest request = new PaymentSettleRequest();
		request.setAction("android.pax.payment.settle");
		request.setPackageName("com.pax.psptieto");
		pspSettings.send(getActivity(), request);
	}

	/* Z-Pos */

	private void settleZPos(String shiftId) {
		// With no context the printer check is skipped and nothing else happens, so the close
		// silently does not start.
		final Context context = getContext();
		if (context != null) {
			PrinterState.checkState(getContext(), result -> handleCheckResult(shiftId, context, result));
		}
	}

	/* Loading shifts */

	private void loadShifts(int offset) {
		// A cashier in server mode sees only their current shift, fetched by id. Everyone else
		// gets pages of MAX_ITEMS starting at offset. With no current shift id the spinners are
		// just stopped.
		if (LibApp.isServerMode() && LibHelper.isCashier()) {
			String shiftId = LibHelper.getShiftId();
			if (!TextUtils.isEmpty(shiftId)) {
				VolleyApiClient.getShiftById(TAG_LIST_REQ,
						shiftId,
						new VolleyApiClient.ApiCallback() {

					public void handleResponse(JSONObject response) {
						// offset is reset and the list cleared before the status check, so a
						// failed answer leaves an empty list, which is then cached and shown.
						ShiftFragment.this.offset = 0;
						shifts.clear();
						boolean status = false;
						if (response != null) {
							status = response.optBoolean("status", false);
						}
						if (status) {
							JSONObject data = response.optJSONObject("data");
							Shift shift = Shift.fromJson(data);
							if (shift != null) {
								shifts.add(shift);
							}
						} else {
							String error = "";
							if (response != null) {
								error = response.optString("error", "");
							}
							ErrorReporter.report(error);
						}
						// The single loaded shift always replaces selectedShift here, unlike paged
						// mode where an existing selection is kept.
						if (!shifts.isEmpty()) {
							selectedShift = new Shift((Shift) shifts.get(0));
							showShiftDetail(selectedShift, false);
						}
						CacheManager.saveShifts(shifts);
						if (shiftAdapter != null) {
							shiftAdapter.setShifts(shifts, true);
						}
						if (refreshLayout != null) {
							refreshLayout.setRefreshing(false);
						}
						if (progressBar != null) {
							progressBar.setVisibility(View.GONE);
						}
					}

					@Override
					public void onErrorResponse(VolleyError error) {
						Logger2.log(error);
						if (refreshLayout != null) {
							refreshLayout.setRefreshing(false);
						}
						if (progressBar != null) {
							progressBar.setVisibility(View.GONE);
						}
					}

					@Override
					public void onResponse(JSONObject object) {
						handleResponse((JSONObject) object);
					}
				});
			} else {
				if (refreshLayout != null) {
					refreshLayout.setRefreshing(false);
				}
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
			}
		} else {
			// Stored before the request so the response handler can tell from offset 0 that this
			// is a fresh first page.
			this.offset = offset;
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
			}
			VolleyApiClient.getShifts(
					TAG_LIST_REQ,
					requestParams,
					offset, MAX_ITEMS,
					new VolleyApiClient.ApiCallback() {
		
						public void handleResponse(JSONObject response) {
							boolean status = false;
							if (response != null) {
								status = response.optBoolean("status", false);
							}
							if (status) {
								int total = response.optInt("total", 0);
								int count = response.optInt("objects", 0);
								// A first page replaces the list; later pages add to it.
								if (ShiftFragment.this.offset == 0) {
									shifts.clear();
								}
								// offset grows by the page count, capped first at MAX_ITEMS and
								// then at total. Example: total 45 with pages of 20, 20 and 5
								// gives 20, 40, 45. Further scrolling asks again from 45, and with
								// a count of 0 the offset stays there.
								ShiftFragment.this.offset+= Math.min(MAX_ITEMS, count);
								ShiftFragment.this.offset = Math.min(ShiftFragment.this.offset, total);
								JSONArray receiptData = response.optJSONArray("data");
								if (receiptData != null) {
									Shift shift;
									JSONObject item;
									int i = 0;
									int len = receiptData.length();
									while (i < len) {
										item = receiptData.optJSONObject(i);
										shift = Shift.fromJson(item);
										if (shift != null) {
											boolean hasObject = false;
											Shift rcp;
											// A shift already in the list by id is skipped, so
											// overlapping pages or repeated loads add no
											// duplicates; each check scans the whole list.
											Iterator shiftIter = shifts.iterator();
											while (shiftIter.hasNext()) {
												rcp = (Shift) shiftIter.next();
												if (TextUtils.equals(rcp.getId(), shift.getId())) {
													hasObject = true;
													break;
												}
											}
											if (!hasObject) {
												shifts.add(shift);
											}
										}
										i++;
									}
									// The first row is selected only when nothing is selected yet;
									// showShiftDetail with false fills the detail pane but never
									// opens an activity.
									if ((selectedShift == null) && !shifts.isEmpty()) {
										selectedShift = new Shift((Shift) shifts.get(0));
										showShiftDetail(selectedShift, false);
									}
								}
								CacheManager.saveShifts(shifts);
								if (shiftAdapter != null) {
									shiftAdapter.setShifts(shifts, true);
								}
							} else {
								String error = "";
								if (response != null) {
									error = response.optString("error", "");
								}
								ErrorReporter.report(error);
							}
							if (refreshLayout != null) {
								refreshLayout.setRefreshing(false);
							}
							if (progressBar != null) {
								progressBar.setVisibility(View.GONE);
							}
						}
		
						@Override
						public void onErrorResponse(VolleyError error) {
							Logger2.log(error);
							ErrorReporter.report(error);
							if (refreshLayout != null) {
								refreshLayout.setRefreshing(false);
							}
							if (progressBar != null) {
								progressBar.setVisibility(View.GONE);
							}
						}

						@Override
						public void onResponse(JSONObject object) {
							handleResponse((JSONObject) object);
						}
					});
		}
	}

	/**
	 * A missing ERROR counts as 0, which is success. On success the CHEQUE image, if any, is
	 * saved. The shift then goes through the fiscal-device step before the server close.
	 */
	private void handlePosResponse(String messageFromPos) {
		Log.v(TAG_REQ, "MessageFromUPOS >> " + messageFromPos);
		getContext();
		try {
			JSONObject response = new JSONObject(messageFromPos);
			Log.v(TAG_REQ, "response >> " + response);
			Log.v(TAG_REQ, "response.optString(error) >> " + response.optString("ERROR", "error not found"));
			// The ERROR field is read as a string and parsed, so numeric and text forms are both
			// accepted.
			final int error = NumberUtils.parseInt(response.optString("ERROR", "0"), 0);
			Log.v(TAG_REQ, "error >> " + error);
			switch (error) {
			case 0:
				String cheque = response.optString("CHEQUE", "");
				if (!cheque.isEmpty()) {
					ArrayList<String> images = new ArrayList<>();
					images.add(cheque);
					AppSettings.sendTextRequest(images, null, true);
				}
				// The shift id is read again after settlement. With none stored, the button is
				// hidden and the list reloaded. Otherwise the close goes on to the fiscal device
				// step.
				String shiftId = LibHelper.getShiftId();
				if (TextUtils.isEmpty(shiftId)) {
					closeButton.setVisibility(View.GONE);
					updateCloseButton();
				} else {
					closeByDevice(shiftId);
				}
				break;
			default:
				// Codes 99 and 2000 get their own description; every other non-zero code gets the
				// default text, with the code shown in the title.
				String desc = "Неизвесная ошибка";
				switch (error) {
				    case 99:
				        desc = "Нет связи с терминалом приема платежей";
			            break;
				    case 2000:
				        desc = "Операция отменена пользователем";
				        break;
			    }
				showErrorDialog("Ошибка сверки итогов: " + error, desc);
				break;
			}
		} catch (JSONException e) {
			// A reply that is not valid JSON shows a generic request error and the shift stays
			// open.
			e.printStackTrace();
			showErrorDialog(LibApp.getAppResources().getString(R.string.msg_error), LibApp.getAppResources().getString(R.string.msg_error_request));
		}
	}

	/**
	 * A successful printer check goes on to the fiscal device step. On failure, code "990" only
	 * shows a short toast and any other code goes to PrinterState.showError; either way the shift
	 * stays open.
	 */
	private void handleCheckResult(String shiftId, Context context, PrinterResult result) {
		if (result.isSuccess()) {
			// вызываем закрытие смены аналогично подключенному ККТ
			closeByDevice(shiftId);
		}else {
			String errCode = result.getCode();
			switch (errCode) {
			case "990":
				LibHelper.showToast(context, result.getMessage(), Toast.LENGTH_SHORT);
				break;
			default:
				PrinterState.showError(context, result);
				break;
			}
		}
	}

	/* Events listener */

	private void onCloseClicked(View v) {
		// When any orders or documents have not been sent, only the confirmation dialog is shown
		// and no close starts from this method.
		boolean hasUnsent = CacheManager.hasNoSendOrders() || CacheManager.hasUnsentDocuments();
		if (hasUnsent) {
			Resources res = LibApp.getAppResources();
			Bundle args = new Bundle();
			args.putString("arg_dialog_title", res.getString(R.string.dialog_nosend_title));
			args.putString("arg_dialog_msg", res.getString(R.string.nosend_wrong_close));
			showDialog(R.id.dialog_id_confirmation, args);
		} else {
			String shiftId = LibHelper.getShiftId();
			// An empty shift id means nothing is open; the button is hidden and the list reloaded
			// instead of asking for confirmation.
			if (TextUtils.isEmpty(shiftId)) {
				closeButton.setVisibility(View.GONE);
				updateCloseButton();
			} else {
				showConfirmDialog(shiftId);
			}
		}
	}

	/* Helper methods */

	public void refreshShifts() {
		// In-flight requests under TAG_LIST_REQ are cancelled first so an older page cannot land
		// after the reset to offset 0. Close requests use another tag and are not cancelled.
		refreshLayout.setRefreshing(true);
		VolleyApiClient.cancelRequests(TAG_LIST_REQ);
		loadShifts(0);
	}

	/**
	 * Null args leave the arguments unset, so onCreate starts with an empty list and offset 0.
	 */
	public static ShiftFragment newInstance(Bundle args) {
		ShiftFragment fragment = new ShiftFragment();
		if (args != null) {
			fragment.setArguments(args);
		}
		return fragment;
	}

	/**
	 * Static so the dialog lambda needs no fragment state; cancelling TAG_REG_REQ stops a late
	 * register answer from updating the closed dialog's views.
	 */
	private static void cancelCloseDialog(DialogInterface dialog, int which) {
		dialog.dismiss();
		VolleyApiClient.cancelRequests(TAG_REG_REQ);
	}

	private void showConfirmDialog(final String shiftId) {
		View rootView = getActivity().getLayoutInflater().inflate(R.layout.view_confirm_close_shift, null, false);
		final Resources res = LibApp.getAppResources();
		final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
		final TextView textView = (TextView) rootView.findViewById(R.id.message);
		// The message starts with the empty-row placeholder as the amount and stays hidden behind
		// the spinner until the register lookup finishes. A failed lookup reveals the placeholder
		// text.
		textView.setText(res.getString(R.string.dialog_confirm_close_shift_msg, res.getString(R.string.msg_row_empty)));
		progressBar.setVisibility(View.VISIBLE);
		textView.setVisibility(View.GONE);
		VolleyApiClient.getRegisterById(TAG_REG_REQ,
				LibHelper.getRegisterId(),
				new VolleyApiClient.ApiCallback() {

			public void handleResponse(JSONObject response) {
				progressBar.setVisibility(View.GONE);
				textView.setVisibility(View.VISIBLE);
				boolean status = false;
				if (response != null) {
					status = response.optBoolean("status", false);
				}
				if (status) {
					JSONObject jsonObject = response.optJSONObject("data");
					OrderItem register = OrderItem.fromJson(jsonObject);
					if (register != null) {
						// The register's money is formatted into the same message resource; a null
						// register leaves the placeholder.
						textView.setText(res.getString(R.string.dialog_confirm_close_shift_msg, NumberUtils.formatAmount(register.getMoney())));
					}
				} else {
					String error = "";
					if (response != null) {
						error = response.optString("error", "");
					}
					ErrorReporter.report(error);
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				ErrorReporter.report(error);
				Logger2.log(error);
				progressBar.setVisibility(View.GONE);
				textView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onResponse(JSONObject object) {
				handleResponse((JSONObject) object);
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.dialog_confirm_close_shift_title);
		builder.setView(rootView);
		builder.setCancelable(false);
		builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> cancelCloseDialog(dialog, which));
		// Positive confirms and starts the close; the dialog is not cancellable, so one of the two
		// buttons must be pressed.
		builder.setPositiveButton(android.R.string.yes, (dialog, which) -> confirmClose(shiftId, dialog, which));
		builder.show();
	}

	private void confirmClose(String shiftId, DialogInterface dialog, int which) {
		dialog.dismiss();
		VolleyApiClient.cancelRequests(TAG_REG_REQ);
		Analytics.logEvent("papp_shift_close_try", "step", "Start");
		startClose(shiftId);
	}

	/**
	 * Package-private so the close listeners can call it with the id of the shift just closed;
	 * under TAG_REQ it is not cancelled by refreshShifts.
	 */
	final void loadShiftInfo(String shiftId) {
		VolleyApiClient.getShiftById(TAG_REQ, shiftId, new VolleyApiClient.ApiCallback() {

			public void handleResponse(JSONObject response) {
				boolean status = false;
				if (response != null) {
					status = response.optBoolean("status", false);
				}
				if (status) {
					JSONObject data = response.optJSONObject("data");
					Shift shift = Shift.fromJson(data);
					if (shift != null) {
						// The shift is stored with its cash balance, and a null balance is stored
						// as 0.0. A failed or unsuccessful request stores nothing.
						AppSettings.saveShift(shift, shift.getCashBalance() != null ? shift.getCashBalance().doubleValue() : 0.0);
					}
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				Logger2.log(error);
			}

			@Override
			public void onResponse(JSONObject object) {
				handleResponse((JSONObject) object);
			}
		});
	}

	/**
	 * Built on getActivity(), so it is used from UI-thread callbacks such as the settlement
	 * replies.
	 */
	private void showErrorDialog(final String title, final String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		builder.setMessage(msg);
		builder.setTitle(title);
		builder.setPositiveButton(R.string.btn_ok, null);
		builder.setCancelable(true);
		builder.create().show();
	}

	/* Classes */

	private class ShiftAdapter extends RecyclerView.Adapter {

		/**
		 * Flattened rows for the list: one header row per day change, followed by that day's shift
		 * rows.
		 */
		private ArrayList rows;
		/**
		 * Computed once when the adapter is built, so the today and yesterday labels stay tied to
		 * the day of construction.
		 */
		private final long startOfToday;
		private final long startOfYesterday;

		private int selectedColor;
		private int normalColor;
		
		private LayoutInflater inflater;
		private DateFormat dateFormat;
		private DateFormat dateTimeFormat;

		private OnShiftClickListener clickListener;

		/**
		 * A recycled or removed holder can report NO_POSITION or a stale index, so the position is
		 * range-checked before reading rows; header rows have no click handler.
		 */
		private View.OnClickListener clickHandler = v -> {
			ShiftFragment.ShiftAdapter.ShiftHolder tag = (ShiftFragment.ShiftAdapter.ShiftHolder) v.getTag(R.id.tag_object);
			if (clickListener != null) {
				int pos = tag.getAdapterPosition();
				if ((pos != RecyclerView.NO_POSITION) && pos >= 0 && pos < rows.size()) {
					clickListener.onItemClick(v, ((ShiftFragment.ShiftAdapter.Row) rows.get(pos)).shift, pos);
				}
			}
		};

		public ShiftAdapter(Context context, ArrayList shifts) {
			super();
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
			dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
			startOfToday = Clock.startOfToday();
			startOfYesterday = Clock.startOfYesterday();
			selectedColor = ContextCompat.getColor(context, R.color.brand_tertiary);
			normalColor = ContextCompat.getColor(context, R.color.white);
			rows = new ArrayList();
			setShifts(shifts, false);
		}

		private void bindHeader(HeaderHolder vh, ShiftFragment.ShiftAdapter.Row row) {
			// Header times come from Clock.startOfDay, so an exact match with these marks picks
			// the relative label; any other day is shown in the full date format.
			if (row.time == startOfToday) {
				vh.titleView.setText(R.string.time_today);
			} else if (row.time == startOfYesterday) {
				vh.titleView.setText(R.string.time_yesterday);
			} else {
				vh.titleView.setText(dateFormat.format(Long.valueOf(row.time)));
			}
		}

		/**
		 * An empty list also counts as the end, so the scroll listener can request a page even
		 * when there are no rows.
		 */
		public boolean isAtEnd() {
			return rows.isEmpty() || (layoutManager.findLastCompletelyVisibleItemPosition() == (rows.size() - 1));
		}

		public void setOnItemClickListener(OnShiftClickListener clickListener) {
			this.clickListener = clickListener;
		}

		// Setup shifts
		public void setShifts(ArrayList shifts, boolean notify) {
			// Sorts the given list in place with ProductSort.byDate, then adds a header whenever
			// the start of day changes from the previous shift. Example: two shifts on one day and
			// one on another give header, shift, shift, header, shift. Days are grouped only as
			// far as the sort keeps them together.
			rows.clear();
			if (shifts != null && !shifts.isEmpty()) {
				Collections.sort(shifts, ProductSort.byDate);
				long lastTime = Clock.startOfDay(((Shift) shifts.get(0)).getOpenedAt());
				rows.add(new ShiftFragment.ShiftAdapter.Row(1, lastTime, null));
				long shiftTime;
				Iterator shiftIter = shifts.iterator();
				while (shiftIter.hasNext()) {
					Shift shift = (Shift) shiftIter.next();
					shiftTime = Clock.startOfDay(shift.getOpenedAt());
					if (shiftTime != lastTime) {
						lastTime = shiftTime;
						rows.add(new ShiftFragment.ShiftAdapter.Row(1, lastTime, null));
					}
					rows.add(new ShiftFragment.ShiftAdapter.Row(2, shiftTime, shift));
				}
			}
			if (notify) {
				notifyDataSetChanged();
			}
		}

		// RecyclerView.Adapter implementation

		@Override
		public int getItemCount() {
			return rows.size();
		}

		@Override
		public int getItemViewType(int position) {
			return ((ShiftFragment.ShiftAdapter.Row) rows.get(position)).type;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			int viewType = getItemViewType(position);
			switch (viewType) {
			case 1:
				bindHeader((ShiftFragment.ShiftAdapter.HeaderHolder) holder, (ShiftFragment.ShiftAdapter.Row) rows.get(position));
				break;
			case 2:
				((ShiftFragment.ShiftAdapter.ShiftHolder) holder).bind(((ShiftFragment.ShiftAdapter.Row) rows.get(position)).shift);
				break;
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view;
			ShiftFragment.ShiftAdapter.ShiftHolder vh;
			switch (viewType) {
			case 1: // header
				view = inflater.inflate(R.layout.header_shift_receipts, parent, false);
				return new ShiftFragment.ShiftAdapter.HeaderHolder(view);
			// Every view type other than 1 inflates a shift row, and only shift rows get the click
			// handler.
			default: // shift
				view = inflater.inflate(R.layout.item_shift, parent, false);
				vh = new ShiftFragment.ShiftAdapter.ShiftHolder(view);
				vh.setClickListener(clickHandler);
				return vh;
			}
		}

		/**
		 * Holds only the title view; the text is set in bindHeader.
		 */
		private class HeaderHolder extends RecyclerView.ViewHolder {

			public TextView titleView;

			public HeaderHolder(View rootView) {
				super(rootView);
				titleView = rootView.findViewById(R.id.shift_number);
			}

		}

		/**
		 * Stores itself under tag_object on its root view so the shared click handler can find its
		 * position.
		 */
		public class ShiftHolder extends RecyclerView.ViewHolder {

			private View rootView;

			private TextView numberView;
			private TextView registerView;
			private TextView dateView;
			private TextView sumView;
			private TextView statusView;
			private ImageView iconView;

			public ShiftHolder(View itemView) {
				super(itemView);
				rootView = itemView;
				itemView.setTag(R.id.tag_object, this);
				numberView = itemView.findViewById(R.id.shift_number);
				registerView = itemView.findViewById(R.id.register);
				dateView = itemView.findViewById(R.id.shift_date);
				sumView = itemView.findViewById(R.id.summ);
				statusView = itemView.findViewById(R.id.status);
				iconView = itemView.findViewById(R.id.img_refund_notice);
			}

			/**
			 * Holders are reused for different shifts, so every field is set back to the
			 * placeholder and normal colour before binding.
			 */
			public void resetViews() {
				numberView.setText(R.string.msg_row_empty);
				iconView.setVisibility(View.GONE);
				registerView.setText(R.string.msg_row_empty);
				dateView.setText(R.string.msg_row_empty);
				sumView.setText(R.string.msg_row_empty);
				statusView.setText(R.string.msg_row_empty);
				statusView.setVisibility(View.GONE);
				rootView.setBackgroundColor(normalColor);
			}

			public void setClickListener(View.OnClickListener listener) {
				rootView.setOnClickListener(listener);
			}

			public void bind(Shift shift) {
				resetViews();
				if (shift != null) {
					String regName = CacheManager.getRegisterName(shift.getRegisterId());
					String userName = CacheManager.getStaffName(shift.getStaffId());
					registerView.setText(regName + "  /  " + userName);
					numberView.setText(LibApp.getAppResources().getString(R.string.shift_name_pref, String.valueOf(shift.getNumber())));
					// A null close time marks the shift as still open and shows the notice icon.
					if (shift.getClosedAt() == null) {
						iconView.setVisibility(View.VISIBLE);
					}
					// A null total is shown as 0, rounded to two decimals.
					sumView.setText(NumberUtils.formatNumber(NumberUtils.round(shift.getTotal() != null ? shift.getTotal() : 0d, 2), 2, null));
					dateView.setText(shift.formatDate(dateTimeFormat));
					// The highlight compares ids, not instances, because selectedShift is always a
					// copy.
					if ((selectedShift == null) ? false : TextUtils.equals(shift.getId(), selectedShift.getId())) {
						rootView.setBackgroundColor(selectedColor);
					}
				}
			}

		}

		/**
		 * type 1 is a day header with a null shift; type 2 is a shift row whose time is its start
		 * of day.
		 */
		private class Row {

			public int type;
			public long time;
			public Shift shift;

			public Row(int type, long time, Shift shift) {
				super();
				this.type = type;
				this.time = time;
				this.shift = shift;
			}

		}

	}

	/* Helper classes */

	private interface OnShiftClickListener {

		/**
		 * Receives the clicked row's shift and its adapter position.
		 */
		void onItemClick(View view, Shift shift, int i);

	}

	/* Lifecycle callbacks */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Caches are initialised before any list work, since loadShifts and the adapter read
		// register and staff names from them.
		super.onCreate(savedInstanceState);

		CacheManager.init(LibApp.getContext(), LibHelper.getClient());

		Bundle args;
		// After recreation the saved state replaces the arguments, restoring the list and the
		// paging offset.
		if (savedInstanceState == null) {
			args = getArguments();
		} else {
			args = savedInstanceState;
		}
		if (args != null) {
			shifts = (ArrayList) args.getSerializable(ARG_LIST);
			offset = args.getInt(ARG_OFFSET, 0);
		}

		if (shifts == null) {
			shifts = new ArrayList();
		}

		// Rebuilt on every create, so the filter follows the current user rather than saved state.
		requestParams = new JSONObject();
		try {
			if (!LibHelper.isOwner()) {
				requestParams.put("_user", LibHelper.getUsername());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
		shiftAdapter = new ShiftFragment.ShiftAdapter(getContext(), shifts);
		shiftAdapter.setOnItemClickListener(new OnShiftClickListener() {

			@Override
			public void onItemClick(View view, Shift shift, int position) {
				selectedShift = new Shift(shift);
				showShiftDetail(shift, true);
				// A full refresh is needed because both the old and the new highlighted rows
				// change colour.
				shiftAdapter.notifyDataSetChanged();
			}
		});

		AppInitializer.initialize();
		AppInitializer.setDefaultImage(BitmapFactory.decodeResource(getResources(), R.drawable.placeholder_image));

		// Created here so it exists before any settle request and before onActivityResult can run.
		pspSettings = PaymentClientFactory.create();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_receipts, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
		progressBar.setVisibility(View.GONE);

		loadingView = view.findViewById(R.id.loading_view);
		loadingView.setVisibility(View.GONE);

		closeButton = view.findViewById(R.id.pref_close_shift);
		closeButton.setOnClickListener(v -> onCloseClicked(v));
		// The button's first state follows whether a shift id is stored; the close listeners and
		// updateCloseButton keep it in step later.
		if (TextUtils.isEmpty(LibHelper.getShiftId())) {
			closeButton.setVisibility(View.GONE);
		} else {
			closeButton.setVisibility(View.VISIBLE);
		}

		refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
		refreshLayout.setOnRefreshListener(() -> refreshShifts());

		recyclerView = (RecyclerView) view.findViewById(R.id.list);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(shiftAdapter);
		// A visible progress bar acts as the in-flight flag. A new page is requested only when it
		// is hidden and the last row is fully visible, and loadShifts hides it in every callback.
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				if (progressBar != null) {
					if ((progressBar.getVisibility() != View.VISIBLE) && shiftAdapter.isAtEnd()) {
						progressBar.setVisibility(View.VISIBLE);
						loadShifts(offset);
					}
				}
			}
		});

		// The detail pane is used only on tablets that are not Shtrih devices; otherwise clicks
		// open a separate activity.
		boolean showDetails = LibHelper.isTablet() && (!LibHelper.isShtrihDevice());
		if (showDetails) {
			Bundle args = new Bundle();
			detailFragment = ShiftDetailFragment2.newInstance(args);
			FragmentManager fm = getFragmentManager();
			if (fm != null) {
				fm.beginTransaction().replace(R.id.right_content, detailFragment).commit();
			}
			view.findViewById(R.id.right_content).setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.right_content).setVisibility(View.GONE);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// If any of the three caches is empty, a full-load progress dialog is shown instead of
		// loading the list here; otherwise updateCloseButton sets the button and loads page 0.
		if (!CacheManager.hasCacheData("cache_shifts")
				|| !CacheManager.hasCacheData("cache_stores")
				|| !CacheManager.hasCacheData("cache_staff")) {
			Bundle args = new Bundle();
			args.putString("arg_dialog_msg", LibApp.getAppResources().getString(R.string.loading_full_data));
			args.putBoolean("arg_disc_load", false);
			showDialog(R.id.dialog_id_progress, args);
		} else {
			updateCloseButton();
		}
	}

	public void showShiftDetail(Shift shift, boolean startActivity) {
		// With the pane present the shift is bound there; without it an activity opens only when
		// startActivity is true.
		if (detailFragment != null) {
			detailFragment.bindShift(shift);
		} else if (startActivity) {
			DetailObject obj = new DetailObject(DetailObject.Type.SHIFT, shift);
			Intent intent = new Intent(getActivity(), ActDetail.class);
			intent.putExtra("arg_object", obj);
			getActivity().startActivity(intent);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("AAA", "START CHECK");

		// Any non-null parsed response, whatever its code, is logged, shown as a toast and then
		// followed by the fiscal device step for the stored shift.
		PaymentResponse response = pspSettings.parseResponse(requestCode, resultCode, data);

		if (response != null) {
			Analytics.logEvent("payment_psp_check", "log_key", "Shift close response", "log_value", response.toString());
			Analytics.logEvent("payment_psp_check", "log_key", "Shift close RspMsg", "log_value", response.getMessage());
			Analytics.logEvent("payment_psp_check", "log_key", "Shift close RspCode", "log_value", response.getCode());

			boolean isSettleResponse = response instanceof PaymentSettleResponse;
			Log.d("AAA", "isSettleResponse = " + isSettleResponse);
			LibHelper.showToast(getActivity(), response.getMessage(), Toast.LENGTH_LONG);
			String shiftId = LibHelper.getShiftId();
			if (TextUtils.isEmpty(shiftId)) {
				closeButton.setVisibility(View.GONE);
				updateCloseButton();
			} else {
				// вызываем закрытие смены аналогично подключенному ККТ
				closeByDevice(shiftId);
			}
		}
	}

	/**
	 * The list and offset are saved so onCreate can restore them without reloading.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable(ARG_LIST, shifts);
		outState.putInt(ARG_OFFSET, offset);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
		AppInitializer.initialize();

		// The service is started only when its own flag says it is not running, then bound in
		// every case.
		if (!SberAIDLService.serviceRunning) {
			Intent intent = new Intent(getActivity(), SberAIDLService.class);
			getActivity().startService(intent);
		}

		// Binding to Sberbank AIDLService
		Intent intent = new Intent(getActivity(), SberAIDLService.class);
		// BIND_AUTO_CREATE creates the service for the binding if it is not running yet.
		getActivity().bindService(intent, sberConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Unbinding from Sberbank AIDLService
		getActivity().unbindService(sberConnection);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Only the shared caches are dropped; the fragment's own list stays in memory.
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		CacheManager.resetCaches();
	}

	/* Cloud UI */

	public interface ShiftActionCallback {

		/**
		 * Called by the fiscal device in mode 11 with an error text, which may be empty; an empty
		 * text shows a generic message.
		 */
		void onError(String msg);
		void onSuccess();

	}

	public ShiftFragment.ShiftActionCallback createKkmCallback(final String shiftId) {
		// The spinner appears as soon as the callback is built, before the device call starts, and
		// is dismissed in either outcome.
		ProgressDialog progress = new ProgressDialog(getContext());
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setMessage(LibApp.getAppResources().getString(R.string.msg_devicename_closing_shift, LibApp.getFiscalDevice().getProviderName()));
		progress.setCancelable(false);
		progress.show();

		return new ShiftFragment.ShiftActionCallback() {

			@Override
			public void onError(String msg) {
				try {
					if(progress.isShowing()) {
						progress.dismiss();
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setTitle(R.string.err_msg_title);
					builder.setMessage(TextUtils.isEmpty(msg) ? LibApp.getAppResources().getString(R.string.msg_error_occurred) : msg);
					builder.setPositiveButton(R.string.btn_ok, null);
					builder.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onSuccess() {
				try {
					if(progress.isShowing()) {
						progress.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				closeShift(shiftId);
			}

		};
	}

	/**
	 * Every call also reloads the first page, so the close listeners that call it always refresh
	 * the list.
	 */
	public void updateCloseButton() {
		if (closeButton != null) {
			if (TextUtils.isEmpty(LibHelper.getShiftId())) {
				closeButton.setVisibility(View.GONE);
			} else {
				closeButton.setVisibility(View.VISIBLE);
			}
		}
		loadShifts(0);
	}

	/* Sberbank */

	public void startSberSettle() {
		Log.v("TAG", "RfgMain onPaymentSberCheckTotal");
		// A non-cancellable dialog stays until a success or error reply dismisses it; progress
		// messages only replace its text.
		sberProgressDialog = ProgressDialog.show(getContext(), "Connecting...", "UPOS Client", true, false);
		// Replies come off the UI thread and are posted with runOnUiThread before any dialog or
		// view is touched. A success passes the terminal's JSON to handlePosResponse.
		sberService.sendCheckTotal(new ServiceCallback() {

			private void showOperationError(String errCode, String errMsg) {
				if (sberProgressDialog != null) {
					sberProgressDialog.dismiss();
				}
				showErrorDialog("Ошибка операции: " + errCode, errMsg);
			}

			private void showProgress(String msg) {
				if (sberProgressDialog != null) {
					sberProgressDialog.setMessage(msg);
				}
			}

			private void handleResult(String response) {
				if (sberProgressDialog != null) {
					sberProgressDialog.dismiss();
				}
				handlePosResponse(response);
			}

			@Override
			public void onError(String errCode, String errMsg) {
				getActivity().runOnUiThread(() -> showOperationError(errCode, errMsg));
			}

			@Override
			public void onSuccess(String methodName, String response) {
				getActivity().runOnUiThread(() -> handleResult(response));
			}

			@Override
			public void onProgress(String methodName, String message) {
				getActivity().runOnUiThread(() -> showProgress(message));
			}
		});
	}

}

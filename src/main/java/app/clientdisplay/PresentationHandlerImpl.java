/*
 * Owns the customer-display presentation. Constructing it starts a background service;
 * showSecondDisplay builds and shows a presentation when a second display exists, after applying
 * the saved app language. updatePresentation routes product, splash and visibility states to the
 * presentation, mapping each DocumentItem to a ClientDisplayProduct. Calls made before a
 * presentation exists do nothing, because each method checks for null. Exceptions from starting
 * the service, showing the display and updating it are logged rather than thrown.
 */
package app.clientdisplay;

import app.model.DocumentItem;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Window;

import com.mellelor.pos.clientdisplay.ClientDisplayService;
import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.LibHelper;

import analytics.Analytics;
import w0.DeviceInfo;

import java.util.ArrayList;
import java.util.Locale;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class PresentationHandlerImpl implements PresentationHandler {
   public static final PresentationHandlerImpl.Companion Companion = new PresentationHandlerImpl.Companion(null);
   /**
    * Null until showSecondDisplay succeeds; replaced whenever the existing one is no longer
    * showing.
    */
   private ClientDisplayPresentation presentation;

   public PresentationHandlerImpl() {
      this.startPresentationService();
      Analytics.logEvent("PresentationHandlerImpl init");
   }

   /**
    * Reads the saved language, storing the device language on first use. For example, if the key
    * is absent and the helper returns "en", "en" is saved and Locale("en") is returned. Without
    * preferences it uses "ru".
    */
   private final Locale loadLocale() {
      SharedPreferences preferences = LibApp.getPreferences();
      String language = "ru";
      if (preferences != null) {
         if (preferences.contains("pref_app_language")) {
            language = preferences.getString("pref_app_language", "ru");
         } else {
            language = LibHelper.getLanguageCode(LibApp.getContext());
            preferences.edit().putString("pref_app_language", language).apply();
         }
      }

      return new Locale(language);
   }

   // Overlay window type supported by the running Android version.
   private final int getWindowType() {
      // Below SDK 26 this gives 2002, SDK 26 to 29 gives 2038, and SDK 30 and later gives 2037;
      // for example, SDK 29 yields 2038.
      int sdk = Build.VERSION.SDK_INT;
      return sdk < 26 ? 2002 : sdk < 30 ? 2038 : 2037;
   }

   private final void startPresentationService() {
      try {
         // Any exception while starting the service is logged, not rethrown, so construction still
         // completes.
         LibApp.getContext().startService(new Intent(LibApp.getContext(), ClientDisplayService.class));
      } catch (Exception e) {
         Analytics.logError("startPresentationService", e);
      }
   }

   @Override
   public void applyConfiguration(Configuration configuration) {
      ClientDisplayPresentation presentation = this.presentation;
      if (presentation != null) {
         DisplayMetrics metrics = new DisplayMetrics();
         Resources resources = presentation.getResources();
         presentation.getDisplay().getMetrics(metrics);
         Configuration newConfiguration = new Configuration(resources.getConfiguration());
         Locale locale = this.loadLocale();
         Locale currentLocale;
         // From API 24 the first entry of the locale list is compared; older versions use the
         // single locale field.
         if (Build.VERSION.SDK_INT >= 24) {
            currentLocale = newConfiguration.getLocales().get(0);
         } else {
            currentLocale = newConfiguration.locale;
         }

         // Locale equality also checks country and variant, so a current "ru_RU" against a saved
         // "ru" counts as a change and drops the cached receipt view so it is re-inflated with the
         // new strings.
         if (!locale.equals(currentLocale)) {
            newConfiguration.setLocale(locale);
            presentation.resetReceiptView();
         }

         resources.updateConfiguration(newConfiguration, metrics);
      }
   }

   @Override
   public void showSecondDisplay(Context context) {
      DeviceInfo.update(LibApp.getContext(), false);

      try {
         if (!DeviceInfo.hasSecondDisplay()) {
            return;
         }

         ClientDisplayPresentation presentation = this.presentation;
         // A presentation that is already showing is left untouched.
         if (presentation == null || !presentation.isShowing()) {
            Display display = this.getPresentationDisplay();
            this.presentation = new ClientDisplayPresentation(context, display);
            Configuration configuration = context.getResources().getConfiguration();
            // Applied before show(), so views inflated when the presentation is shown use the
            // saved language.
            this.applyConfiguration(configuration);
            int windowType = this.getWindowType();
            presentation = this.presentation;
            if (presentation != null) {
               Window window = presentation.getWindow();
               if (window != null) {
                  // The window type must be set before show() adds the window.
                  window.setType(windowType);
               }
            }

            presentation = this.presentation;
            if (presentation != null) {
               presentation.show();
            }

            Analytics.logEvent("showSecondDisplay shown");
         }
      } catch (Exception e) {
         Log.e("PresentationHandlerImpl", "showSecondDisplay: ", e);
         Analytics.logError("showSecondDisplay", e);
      }
   }

   @Override
   public void updatePresentation(PresentationHandler.PresentationState presentationState) {
      DeviceInfo.update(LibApp.getContext(), false);

      try {
         if (presentationState instanceof PresentationHandler.PresentationState.ProductsState) {
            ClientDisplayPresentation presentation = this.presentation;
            if (presentation != null) {
               Iterable<DocumentItem> items = ((PresentationHandler.PresentationState.ProductsState) presentationState).getProducts();
               // The initial capacity is the collection size, or 10 when the items are not a
               // Collection.
               ArrayList<ClientDisplayProduct> products = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(items, 10));
               for (DocumentItem item : items) {
                  products.add(ProductMapper.toDisplayProduct(item));
               }

               presentation.updateProducts(products);
            }
         } else if (presentationState instanceof PresentationHandler.PresentationState.SplashState) {
            ClientDisplayPresentation presentation = this.presentation;
            if (presentation != null) {
               presentation.showSplash();
            }
         } else if (presentationState instanceof PresentationHandler.PresentationState.VisibilityState) {
            ClientDisplayPresentation presentation = this.presentation;
            if (presentation != null) {
               presentation.syncVisibility();
            }
         }
      } catch (Exception e) {
         Analytics.logError("PresentationHandlerImpl updatePresentation", e);
         Log.e("PresentationUpdaterImpl", "updatePresentation", e);
      }
   }

   public Display getPresentationDisplay() {
      return PresentationHandler.DefaultImpls.getPresentationDisplay(this);
   }

   /**
    * The field stays set, but the dismissed presentation reports not showing, so the next
    * showSecondDisplay builds a new one.
    */
   @Override
   public void dismiss() {
      ClientDisplayPresentation presentation = this.presentation;
      if (presentation != null) {
         presentation.dismiss();
      }
   }

   public static final class Companion {
      public Companion(DefaultConstructorMarker marker) {
         this();
      }

      private Companion() {
      }
   }
}

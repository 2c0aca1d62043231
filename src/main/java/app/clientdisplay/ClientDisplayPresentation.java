/*
 * A Presentation on a secondary display that shows a receipt list with a total, a splash image, or
 * nothing, depending on a mode code read from shared preferences. onCreate restores the contents
 * from the saved bundle, or uses an empty list, and then setupDisplayedContent chooses what to
 * show. updateProducts is the main entry point: it stores the new list, re-reads the mode and then
 * hides the display, shows the splash, or shows the receipt. The receipt view is inflated once and
 * reused until resetReceiptView clears it. The adapter, resources and splash view are each created
 * on first use. When the list is empty, the receipt paths switch to the splash.
 */
package app.clientdisplay;

import android.app.Presentation;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.mellelor.pos.lib.LibApp;

import app.dialog.DisplayModeUtil;
import analytics.Analytics;
import w0.NumberUtils;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.List;

public final class ClientDisplayPresentation extends Presentation {
   public static final Companion Companion = new Companion(null);
   /**
    * Container whose gravity and size the three receipt layouts reconfigure; null until bindViews
    * runs.
    */
   private LinearLayout contentLayout;
   private RecyclerView recyclerView;
   /**
    * Set by onCreate, which never leaves it null, or by updateProducts; it is mutated in place
    * afterwards.
    */
   private ClientDisplayContents contents;
   private TextView titleView;
   private TextView totalView;
   /**
    * Cached inflated receipt layout; null makes the next showReceipt inflate and bind a fresh one.
    */
   private View receiptView;
   /**
    * Built once and kept for the presentation's lifetime, so a re-inflated receipt view reattaches
    * the same adapter and its products.
    */
   private final Lazy<ProductAdapter> adapter = LazyKt.lazy(() -> new ProductAdapter(null, 1, null));
   private final Lazy<Resources> resources;
   /**
    * Placeholder until setupDisplayedContent or updateProducts replaces it with the saved mode.
    */
   private DisplayMode mode;
   /**
    * Inflated on the first showSplash and reused afterwards.
    */
   private final Lazy<View> splashView;

   public ClientDisplayPresentation(final Context context, final Display display) {
      super(context, display);
      this.resources = LazyKt.lazy(() -> context.getResources());
      // List-only receipt is the starting value, replaced once onCreate reads preferences.
      this.mode = new DisplayMode.ReceiptMode.ReceiptListOnlyMode();
      this.splashView = LazyKt.lazy(() -> {
         View view = LayoutInflater.from(context).inflate(2131558789, null);
         ((ImageView) view.findViewById(2131362414)).setImageDrawable(
                 VectorDrawableCompat.create(resourcesFrom(this), 2131231076, context.getTheme()));
         return view;
      });
      Analytics.logEvent("ClientDisplay init");
      // Not cancelable, so the back key does not dismiss the customer display.
      this.setCancelable(false);
   }

   /**
    * Lets the splash initializer reach the private lazily loaded resources.
    */
   public static final Resources resourcesFrom(final ClientDisplayPresentation presentation) {
      return presentation.getLocalizedResources();
   }

   /**
    * Inflates the receipt layout, makes it the content, caches its child views and fills them with
    * the current products and total.
    */
   private final void createReceiptView() {
      Log.d("ClientDisplay", "createReceiptView: ");
      View view = LayoutInflater.from(this.getContext()).inflate(2131558788, null);
      this.receiptView = view;
      if (view != null) {
         this.setContentView(view);
         this.bindViews(view);
         this.updateReceiptContent(view);
         Analytics.logEvent("ClientDisplay createReceiptView");
      }
   }

   private final ProductAdapter getAdapter() {
      return this.adapter.getValue();
   }

   private final Resources getLocalizedResources() {
      return this.resources.getValue();
   }

   private final View getSplashView() {
      return this.splashView.getValue();
   }

   /**
    * Maps the stored integer to a mode by comparing it with each mode's code; for example, a
    * stored 2 yields ReceiptCenteredMode and a stored 3 yields SplashMode.
    */
   private final DisplayMode loadSavedMode() {
      SharedPreferences preferences = LibApp.getPreferences();
      Integer savedMode;
      if (preferences != null) {
         savedMode = DisplayModeUtil.getDisplayMode(preferences);
      } else {
         savedMode = null;
      }

      DisplayMode mode;
      // Each receipt branch creates a new instance, so receipt modes from separate calls are never
      // identical objects.
      if (savedMode != null && savedMode.intValue() == new DisplayMode.ReceiptMode.ReceiptListOnlyMode().getCode()) {
         mode = new DisplayMode.ReceiptMode.ReceiptListOnlyMode();
      } else if (savedMode != null && savedMode.intValue() == new DisplayMode.ReceiptMode.ReceiptCenteredMode().getCode()) {
         mode = new DisplayMode.ReceiptMode.ReceiptCenteredMode();
      } else if (savedMode != null && savedMode.intValue() == new DisplayMode.ReceiptMode.ReceiptExpandedMode().getCode()) {
         mode = new DisplayMode.ReceiptMode.ReceiptExpandedMode();
      } else if (savedMode != null && savedMode.intValue() == DisplayMode.SplashMode.INSTANCE.getCode()) {
         mode = DisplayMode.SplashMode.INSTANCE;
      } else {
         // A missing or unknown saved value hides the display.
         mode = DisplayMode.HiddenMode.INSTANCE;
      }
      return mode;
   }

   /**
    * True when the contents hold a non-null empty list, or when the mode is splash; null contents
    * or a null list fall through to the mode check.
    */
   private final boolean shouldShowSplash() {
      ClientDisplayContents contents = this.contents;
      if (contents != null) {
         List products = contents.getProductList();
         if (products != null && products.isEmpty()) {
            return true;
         }
      }

      return this.mode == DisplayMode.SplashMode.INSTANCE;
   }

   /**
    * Caches the title, layout, list and total views from a freshly inflated receipt view; the list
    * gets a vertical, non-reversed layout manager and the shared adapter.
    */
   private final void bindViews(View view) {
      TextView title = (TextView) view.findViewById(2131362656);
      title.setText(this.getLocalizedResources().getString(2131952968));
      this.titleView = title;
      this.contentLayout = (LinearLayout) view.findViewById(2131363077);
      RecyclerView list = (RecyclerView) view.findViewById(2131363078);
      list.setLayoutManager(new LinearLayoutManager(list.getContext(), 1, false));
      list.setAdapter(this.getAdapter());
      this.recyclerView = list;
      this.totalView = (TextView) view.findViewById(2131363448);
   }

   /**
    * In receipt mode this only adjusts views already bound; the receipt layout itself is inflated
    * later, by showReceipt.
    */
   private final void setupDisplayedContent() {
      Log.d("ClientDisplay", "setupDisplayedContent: ");
      DisplayMode mode = this.loadSavedMode();
      this.mode = mode;
      if (mode instanceof DisplayMode.ReceiptMode) {
         this.showReceiptMode();
      } else if (mode instanceof DisplayMode.SplashMode) {
         this.showSplash();
      } else if (mode instanceof DisplayMode.HiddenMode) {
         this.hide();
      }
   }

   /**
    * Shows the item list in a full-width, content-height layout centered horizontally.
    */
   private final void showListLayout() {
      View list = this.recyclerView;
      if (list != null) {
         list.setVisibility(View.VISIBLE);
      }

      LinearLayout layout = this.contentLayout;
      if (layout != null) {
         layout.setVisibility(View.VISIBLE);
         layout.setGravity(Gravity.CENTER_HORIZONTAL);
         layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
      }
   }

   /**
    * Uses the same layout settings as list-only; the two modes differ in the scale carried by the
    * mode object handed to the adapter (60 versus 30).
    */
   private final void showExpandedLayout() {
      LinearLayout layout = this.contentLayout;
      if (layout != null) {
         layout.setVisibility(View.VISIBLE);
         layout.setGravity(Gravity.CENTER_HORIZONTAL);
         layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
      }

      View list = this.recyclerView;
      if (list != null) {
         list.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Refreshes the cached receipt view if there is one, otherwise inflates a new one.
    */
   private final void showReceipt() {
      Log.d("ClientDisplay", "showReceipt: ");
      View view = this.receiptView;
      if (view != null) {
         this.updateReceiptContent(view);
         return;
      }
      this.createReceiptView();
   }

   /**
    * Requires the current mode to be a ReceiptMode, otherwise the cast fails; every caller reaches
    * this only after a receipt mode has been established.
    */
   private final void showReceiptMode() {
      Log.d("ClientDisplay", "showReceiptMode: ");
      DisplayMode.ReceiptMode mode = (DisplayMode.ReceiptMode) this.mode;
      this.getAdapter().setReceiptMode(mode);
      if (mode instanceof DisplayMode.ReceiptMode.ReceiptListOnlyMode) {
         this.showListLayout();
      } else if (mode instanceof DisplayMode.ReceiptMode.ReceiptExpandedMode) {
         this.showExpandedLayout();
      } else if (mode instanceof DisplayMode.ReceiptMode.ReceiptCenteredMode) {
         this.showCenteredLayout();
      }

      // An empty list overrides the receipt layout with the splash.
      if (this.shouldShowSplash()) {
         this.showSplash();
      }
   }

   /**
    * Hides the item list and centers the rest of the layout in the full display.
    */
   private final void showCenteredLayout() {
      View list = this.recyclerView;
      if (list != null) {
         list.setVisibility(View.GONE);
      }

      LinearLayout layout = this.contentLayout;
      if (layout != null) {
         layout.setVisibility(View.VISIBLE);
         layout.setGravity(Gravity.CENTER);
         layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
      }
   }

   /**
    * Order matters: the adapter gets the mode first, then the products, and the total is read back
    * from the adapter after setProducts.
    */
   private final void updateReceiptContent(View view) {
      Log.d("ClientDisplay", "updateReceiptContent: ");
      this.showReceiptMode();
      ClientDisplayContents contents = this.contents;
      if (contents != null) {
         this.getAdapter().setProducts(contents.getProductList());
         TextView total = this.totalView;
         if (total != null) {
            total.setText(NumberUtils.formatAmount(this.getAdapter().getTotal()));
         }
      }

      RecyclerView list = this.recyclerView;
      if (list != null) {
         // Scrolls to the newest line; with 5 items this is position 4.
         list.scrollToPosition(this.getAdapter().getItemCount() - 1);
      }

      this.getAdapter().notifyDataSetChanged();
      // Reached from updateProducts only when shouldShowSplash was false, so the splash branch
      // inside showReceiptMode does not apply and the receipt remains the content.
      this.setContentView(view);
   }

   /**
    * Compares by code: loadSavedMode returns new receipt mode instances, so only another code
    * counts as a change.
    */
   private final boolean refreshMode() {
      DisplayMode savedMode = this.loadSavedMode();
      boolean changed = this.mode.getCode() != savedMode.getCode();
      // The singleton splash and hidden modes skip this assignment when unchanged; a receipt mode
      // is replaced by the new instance on every call.
      if (this.mode != savedMode) {
         this.mode = savedMode;
      }

      return changed;
   }

   /**
    * The next showReceipt re-inflates the layout, picking up new resources such as a changed
    * locale.
    */
   public final void resetReceiptView() {
      Log.d("ClientDisplay", "changeConfig: ");
      this.receiptView = null;
   }

   public final void showSplash() {
      Log.d("ClientDisplay", "showSplash: ");
      this.setContentView(this.getSplashView());
      Analytics.logEvent("ClientDisplay showSplash");
   }

   /**
    * A restored bundle supplies contents under the "contents" key; otherwise an empty list is
    * used, which makes receipt modes start on the splash.
    */
   @Override
   protected void onCreate(Bundle bundle) {
      Log.d("ClientDisplay", "onCreate: ");
      if (bundle != null) {
         this.contents = (ClientDisplayContents) bundle.getParcelable("contents");
      }

      if (this.contents == null) {
         this.contents = new ClientDisplayContents(CollectionsKt.emptyList());
      }

      this.setupDisplayedContent();
      Analytics.logEvent("ClientDisplay onCreate");
   }

   @Override
   public Bundle onSaveInstanceState() {
      Bundle bundle = super.onSaveInstanceState();
      ClientDisplayContents contents = this.contents;
      if (contents != null) {
         // Saved under the same key onCreate reads back.
         bundle.putParcelable("contents", contents);
      }

      return bundle;
   }

   /**
    * While the current mode is hidden this only stores the list and hides; leaving hidden happens
    * through syncVisibility, which re-reads the mode.
    */
   public final void updateProducts(List list) {
      Log.d("ClientDisplay", "updatePresentation: ");
      ClientDisplayContents contents = this.contents;
      if (contents != null) {
         contents.setProductList(list);
      } else {
         this.contents = new ClientDisplayContents(list);
      }

      if (!(this.mode instanceof DisplayMode.HiddenMode)) {
         // A changed mode code drops the cached receipt view so it is rebuilt for the new mode.
         if (this.refreshMode()) {
            this.resetReceiptView();
         }

         // refreshMode may just have switched the mode to hidden.
         if (this.mode instanceof DisplayMode.HiddenMode) {
            this.hide();
         } else if (this.shouldShowSplash()) {
            this.showSplash();
         } else {
            this.showReceipt();
         }
      } else {
         this.hide();
      }
   }

   /**
    * Changes visibility only: it shows the window when the mode leaves hidden and hides it when
    * the mode becomes hidden. For example, going from hidden to splash calls show() but leaves the
    * last content in place.
    */
   public final void syncVisibility() {
      DisplayMode savedMode = this.loadSavedMode();
      DisplayMode currentMode = this.mode;
      DisplayMode.HiddenMode hidden = DisplayMode.HiddenMode.INSTANCE;
      if (currentMode == hidden && savedMode != hidden) {
         this.show();
      }

      if (savedMode == hidden) {
         this.hide();
      }

      this.mode = savedMode;
   }

   /**
    * Each mode has an integer code matching the value stored in preferences: 0 list-only, 1
    * expanded, 2 centered, 3 splash, 4 hidden.
    */
   public abstract static class DisplayMode {
      private final int code;

      /**
       * The marker is ignored; this constructor only gives subclasses a non-private way to reach
       * the private one.
       */
      public DisplayMode(int code, DefaultConstructorMarker marker) {
         this(code);
      }

      public int getCode() {
         return this.code;
      }

      private DisplayMode(int code) {
         this.code = code;
      }

      public abstract static class ReceiptMode extends DisplayMode {
         private final float scale;
         private final int value;

         public ReceiptMode(float scale, int value) {
            super(value, null);
            this.scale = scale;
            this.value = value;
         }

         /**
          * Returns the same value passed to the superclass as its code, so both sources agree.
          */
         @Override
         public int getCode() {
            return this.value;
         }

         /**
          * 30 for list-only and centered, 60 for expanded.
          */
         public float getScale() {
            return this.scale;
         }

         public static final class ReceiptListOnlyMode extends ReceiptMode {
            public ReceiptListOnlyMode() {
               super(30.0F, 0);
            }
         }

         public static final class ReceiptExpandedMode extends ReceiptMode {
            public ReceiptExpandedMode() {
               super(60.0F, 1);
            }
         }

         public static final class ReceiptCenteredMode extends ReceiptMode {
            public ReceiptCenteredMode() {
               super(30.0F, 2);
            }
         }
      }

      public static final class SplashMode extends DisplayMode {
         /**
          * Single instance, so identity comparison with INSTANCE works for splash.
          */
         public static final SplashMode INSTANCE = new SplashMode();

         private SplashMode() {
            super(3, null);
         }
      }

      public static final class HiddenMode extends DisplayMode {
         /**
          * Single instance, so identity comparison with INSTANCE works for hidden.
          */
         public static final HiddenMode INSTANCE = new HiddenMode();

         private HiddenMode() {
            super(4, null);
         }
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

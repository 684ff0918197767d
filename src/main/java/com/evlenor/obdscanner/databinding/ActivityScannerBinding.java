/*
 * Gives typed access to the views of the activity_scanner layout, rooted at a LinearLayout. Each
 * inflate overload inflates the layout and passes its root to bind. bind looks up thirteen child
 * ids in alphabetical order, from bottomBar to viewPager, and constructs the binding only if all
 * are present. The first id found missing ends the lookups and is named in a thrown
 * NullPointerException, so callers never see a binding with an absent view.
 */
package com.evlenor.obdscanner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;
import com.evlenor.obdscanner.R;

public final class ActivityScannerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field below is the child under the root with the id of the same name; all are
   * final and non-null once built.
   */
  @NonNull
  public final LinearLayout bottomBar;

  @NonNull
  public final MaterialButton btnClearDtc;

  @NonNull
  public final MaterialButton btnConnectCar;

  @NonNull
  public final MaterialButton btnInjection;

  /**
   * One of three ImageButton fields; bind needs views of that class under these ids, or the
   * assignment throws ClassCastException.
   */
  @NonNull
  public final ImageButton btnMenu;

  @NonNull
  public final ImageButton btnMore;

  @NonNull
  public final ImageButton btnUpdates;

  /**
   * Typed as plain View, so any view class satisfies bind under this id.
   */
  @NonNull
  public final View statusDot;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final TextView tvConnectionStatus;

  @NonNull
  public final TextView tvDeviceName;

  @NonNull
  public final TextView tvSubStatus;

  /**
   * Bound as found; this class sets no adapter on the pager and does not link it to tabLayout.
   */
  @NonNull
  public final ViewPager2 viewPager;

  /**
   * Private; bind constructs it only after all thirteen lookups succeed.
   */
  private ActivityScannerBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout bottomBar,
      @NonNull MaterialButton btnClearDtc, @NonNull MaterialButton btnConnectCar,
      @NonNull MaterialButton btnInjection, @NonNull ImageButton btnMenu,
      @NonNull ImageButton btnMore, @NonNull ImageButton btnUpdates, @NonNull View statusDot,
      @NonNull TabLayout tabLayout, @NonNull TextView tvConnectionStatus,
      @NonNull TextView tvDeviceName, @NonNull TextView tvSubStatus, @NonNull ViewPager2 viewPager) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.btnClearDtc = btnClearDtc;
    this.btnConnectCar = btnConnectCar;
    this.btnInjection = btnInjection;
    this.btnMenu = btnMenu;
    this.btnMore = btnMore;
    this.btnUpdates = btnUpdates;
    this.statusDot = statusDot;
    this.tabLayout = tabLayout;
    this.tvConnectionStatus = tvConnectionStatus;
    this.tvDeviceName = tvDeviceName;
    this.tvSubStatus = tvSubStatus;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityScannerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates unattached by passing a null parent and false.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityScannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that inflate returns the layout root, which bind requires;
    // adding to the parent happens separately below.
    View root = inflater.inflate(R.layout.activity_scanner, parent, false);
    // With attachToParent true, parent must be non-null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityScannerBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    // Example: if btnMenu is missing, id is R.id.btnMenu at the break, and btnMore through
    // viewPager are never looked up.
    missingId: {
      id = R.id.bottomBar;
      LinearLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      // R.id.btnClearDtc is the same constant that ActivityMainBinding looks up, but
      // findChildViewById searches only under this rootView, so the shared name binds this
      // layout's button only.
      id = R.id.btnClearDtc;
      MaterialButton btnClearDtc = ViewBindings.findChildViewById(rootView, id);
      if (btnClearDtc == null) {
        break missingId;
      }

      id = R.id.btnConnectCar;
      MaterialButton btnConnectCar = ViewBindings.findChildViewById(rootView, id);
      if (btnConnectCar == null) {
        break missingId;
      }

      id = R.id.btnInjection;
      MaterialButton btnInjection = ViewBindings.findChildViewById(rootView, id);
      if (btnInjection == null) {
        break missingId;
      }

      id = R.id.btnMenu;
      ImageButton btnMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnMenu == null) {
        break missingId;
      }

      id = R.id.btnMore;
      ImageButton btnMore = ViewBindings.findChildViewById(rootView, id);
      if (btnMore == null) {
        break missingId;
      }

      id = R.id.btnUpdates;
      ImageButton btnUpdates = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdates == null) {
        break missingId;
      }

      id = R.id.statusDot;
      View statusDot = ViewBindings.findChildViewById(rootView, id);
      if (statusDot == null) {
        break missingId;
      }

      id = R.id.tabLayout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.tvConnectionStatus;
      TextView tvConnectionStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvConnectionStatus == null) {
        break missingId;
      }

      id = R.id.tvDeviceName;
      TextView tvDeviceName = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceName == null) {
        break missingId;
      }

      id = R.id.tvSubStatus;
      TextView tvSubStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvSubStatus == null) {
        break missingId;
      }

      id = R.id.viewPager;
      ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a LinearLayout.
      return new ActivityScannerBinding((LinearLayout) rootView, bottomBar, btnClearDtc,
          btnConnectCar, btnInjection, btnMenu, btnMore, btnUpdates, statusDot, tabLayout,
          tvConnectionStatus, tvDeviceName, tvSubStatus, viewPager);
    }
    // Turns the first missing id into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Gives typed access to the views of the activity_ecu_info layout. Either inflate overload
 * inflates that layout and passes its root to bind. bind looks up twelve child ids one by one in a
 * fixed order, and only when every lookup succeeds does it hand the views and the root to the
 * private constructor. A missing id stops bind at that point with a NullPointerException naming
 * it, so a caller gets either a complete binding or an exception, never a partial one.
 */
package com.evlenor.obdscanner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.evlenor.obdscanner.R;

public final class ActivityEcuInfoBinding implements ViewBinding {
  /**
   * Root of the inflated layout, returned by getRoot; bind casts the view it receives to
   * LinearLayout, so the layout must have one at its top.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field from here on holds the child found under the root by the id of the same
   * name; all are final, set once by the constructor, and non-null in any built binding.
   */
  @NonNull
  public final MaterialButton btnRefresh;

  @NonNull
  public final MaterialButton btnShare;

  @NonNull
  public final LinearLayout contentLayout;

  @NonNull
  public final LinearLayout loadingSection;

  @NonNull
  public final LinearLayout sectionAdapter;

  @NonNull
  public final LinearLayout sectionModules;

  @NonNull
  public final LinearLayout sectionPids;

  @NonNull
  public final LinearLayout sectionProtocol;

  @NonNull
  public final LinearLayout sectionSnapshot;

  @NonNull
  public final LinearLayout sectionVehicleId;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvLoadingStatus;

  /**
   * Private, so instances come only from bind, which calls this after all twelve lookups returned
   * a view.
   */
  private ActivityEcuInfoBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnRefresh,
      @NonNull MaterialButton btnShare, @NonNull LinearLayout contentLayout,
      @NonNull LinearLayout loadingSection, @NonNull LinearLayout sectionAdapter,
      @NonNull LinearLayout sectionModules, @NonNull LinearLayout sectionPids,
      @NonNull LinearLayout sectionProtocol, @NonNull LinearLayout sectionSnapshot,
      @NonNull LinearLayout sectionVehicleId, @NonNull MaterialToolbar toolbar,
      @NonNull TextView tvLoadingStatus) {
    this.rootView = rootView;
    this.btnRefresh = btnRefresh;
    this.btnShare = btnShare;
    this.contentLayout = contentLayout;
    this.loadingSection = loadingSection;
    this.sectionAdapter = sectionAdapter;
    this.sectionModules = sectionModules;
    this.sectionPids = sectionPids;
    this.sectionProtocol = sectionProtocol;
    this.sectionSnapshot = sectionSnapshot;
    this.sectionVehicleId = sectionVehicleId;
    this.toolbar = toolbar;
    this.tvLoadingStatus = tvLoadingStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEcuInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for a null parent and no attaching; the returned root stays detached until the
    // caller places it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEcuInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false even when attaching, because inflate would otherwise return the
    // parent instead of the layout's root, and bind needs the root; a given parent still supplies
    // layout params.
    View root = inflater.inflate(R.layout.activity_ecu_info, parent, false);
    if (attachToParent) {
      // Runs only when asked, and parent must then be non-null to receive the root.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEcuInfoBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    // Trace: btnRefresh is found but btnShare is null, so the break leaves the block with id equal
    // to R.id.btnShare, and the lookups for contentLayout and later ids never run; the first
    // missing view in this order is the one reported.
    missingId: {
      id = R.id.btnRefresh;
      // findChildViewById searches the views under rootView; its generic result is cast to the
      // declared type, so a view with this id but of another class throws ClassCastException here.
      MaterialButton btnRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnRefresh == null) {
        break missingId;
      }

      id = R.id.btnShare;
      MaterialButton btnShare = ViewBindings.findChildViewById(rootView, id);
      if (btnShare == null) {
        break missingId;
      }

      id = R.id.contentLayout;
      LinearLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = R.id.loadingSection;
      LinearLayout loadingSection = ViewBindings.findChildViewById(rootView, id);
      if (loadingSection == null) {
        break missingId;
      }

      id = R.id.sectionAdapter;
      LinearLayout sectionAdapter = ViewBindings.findChildViewById(rootView, id);
      if (sectionAdapter == null) {
        break missingId;
      }

      id = R.id.sectionModules;
      LinearLayout sectionModules = ViewBindings.findChildViewById(rootView, id);
      if (sectionModules == null) {
        break missingId;
      }

      id = R.id.sectionPids;
      LinearLayout sectionPids = ViewBindings.findChildViewById(rootView, id);
      if (sectionPids == null) {
        break missingId;
      }

      id = R.id.sectionProtocol;
      LinearLayout sectionProtocol = ViewBindings.findChildViewById(rootView, id);
      if (sectionProtocol == null) {
        break missingId;
      }

      id = R.id.sectionSnapshot;
      LinearLayout sectionSnapshot = ViewBindings.findChildViewById(rootView, id);
      if (sectionSnapshot == null) {
        break missingId;
      }

      id = R.id.sectionVehicleId;
      LinearLayout sectionVehicleId = ViewBindings.findChildViewById(rootView, id);
      if (sectionVehicleId == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvLoadingStatus;
      TextView tvLoadingStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvLoadingStatus == null) {
        break missingId;
      }

      return new ActivityEcuInfoBinding((LinearLayout) rootView, btnRefresh, btnShare, contentLayout,
          loadingSection, sectionAdapter, sectionModules, sectionPids, sectionProtocol,
          sectionSnapshot, sectionVehicleId, toolbar, tvLoadingStatus);
    }
    // getResourceName turns the numeric id into its resource name for the message; if the id is
    // unknown to rootView's resources it throws Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

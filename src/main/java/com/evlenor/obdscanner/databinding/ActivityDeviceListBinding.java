/*
 * Wraps the activity_device_list layout. inflate builds the layout and passes its root to bind,
 * which looks up the scan button, the scanning progress bar, the two RecyclerViews and the toolbar
 * by ID, then stores them with the root in final fields of a new instance. Either all five views
 * are found or bind throws, so an instance never holds a partial set.
 */
package com.evlenor.obdscanner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.evlenor.obdscanner.R;

public final class ActivityDeviceListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnScan;

  @NonNull
  public final ProgressBar progressScanning;

  @NonNull
  public final RecyclerView rvAvailableDevices;

  @NonNull
  public final RecyclerView rvPairedDevices;

  @NonNull
  public final MaterialToolbar toolbar;

  private ActivityDeviceListBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnScan,
      @NonNull ProgressBar progressScanning, @NonNull RecyclerView rvAvailableDevices,
      @NonNull RecyclerView rvPairedDevices, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.btnScan = btnScan;
    this.progressScanning = progressScanning;
    this.rvAvailableDevices = rvAvailableDevices;
    this.rvPairedDevices = rvPairedDevices;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDeviceListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDeviceListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by addView below rather than by the inflater, so the value handed to bind
    // is the layout root and not the parent. With attachToParent true, the parent must be
    // non-null.
    View root = inflater.inflate(R.layout.activity_device_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDeviceListBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each check leaves id on the view just looked up, so leaving the block early keeps the ID of
    // the first missing view for the message built after it.
    missingId: {
      id = R.id.btnScan;
      MaterialButton btnScan = ViewBindings.findChildViewById(rootView, id);
      if (btnScan == null) {
        break missingId;
      }

      id = R.id.progressScanning;
      ProgressBar progressScanning = ViewBindings.findChildViewById(rootView, id);
      if (progressScanning == null) {
        break missingId;
      }

      id = R.id.rvAvailableDevices;
      RecyclerView rvAvailableDevices = ViewBindings.findChildViewById(rootView, id);
      if (rvAvailableDevices == null) {
        break missingId;
      }

      id = R.id.rvPairedDevices;
      RecyclerView rvPairedDevices = ViewBindings.findChildViewById(rootView, id);
      if (rvPairedDevices == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivityDeviceListBinding((LinearLayout) rootView, btnScan, progressScanning,
          rvAvailableDevices, rvPairedDevices, toolbar);
    }
    // If btnScan is found but progressScanning is not, id is R.id.progressScanning here and the
    // thrown NullPointerException names that resource. The checks for the two lists and the
    // toolbar never run.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

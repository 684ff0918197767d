/*
 * Gives typed access to the views of the activity_main layout, whose root must be a
 * CoordinatorLayout. Both inflate overloads inflate the layout and pass its root to bind. bind
 * looks up eighteen child ids in alphabetical order, and only if each is present does it hand them
 * with the root to the private constructor. The public fields are therefore all non-null, and a
 * layout lacking any id yields a NullPointerException naming the first one missing instead of a
 * binding.
 */
package com.evlenor.obdscanner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.evlenor.obdscanner.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * The CoordinatorLayout root; bind casts its argument to this type, so any other root class
   * throws ClassCastException.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * The four buttons here are bound as found; this class attaches no listeners to them.
   */
  @NonNull
  public final MaterialButton btnClearDtc;

  @NonNull
  public final MaterialButton btnConnect;

  @NonNull
  public final MaterialButton btnReadDtc;

  @NonNull
  public final MaterialButton btnViewLogs;

  /**
   * Bound as a MaterialCardView; a view of another class under this id makes bind throw
   * ClassCastException.
   */
  @NonNull
  public final MaterialCardView cardStatus;

  /**
   * Typed as plain View, so only View methods are available without a cast, and bind accepts any
   * view class under this id.
   */
  @NonNull
  public final View statusIndicator;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * The eleven TextView fields that follow are looked up by bind in the same alphabetical order
   * they are declared in.
   */
  @NonNull
  public final TextView tvCoolantTemp;

  @NonNull
  public final TextView tvDeviceName;

  @NonNull
  public final TextView tvDtcCodes;

  @NonNull
  public final TextView tvEngineLoad;

  @NonNull
  public final TextView tvFuelLevel;

  @NonNull
  public final TextView tvIntakeTemp;

  @NonNull
  public final TextView tvRpm;

  @NonNull
  public final TextView tvSpeed;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvThrottle;

  @NonNull
  public final TextView tvVoltage;

  /**
   * Private, so bind is the only caller; the parameter order matches the lookup order in bind.
   */
  private ActivityMainBinding(@NonNull CoordinatorLayout rootView,
      @NonNull MaterialButton btnClearDtc, @NonNull MaterialButton btnConnect,
      @NonNull MaterialButton btnReadDtc, @NonNull MaterialButton btnViewLogs,
      @NonNull MaterialCardView cardStatus, @NonNull View statusIndicator,
      @NonNull MaterialToolbar toolbar, @NonNull TextView tvCoolantTemp,
      @NonNull TextView tvDeviceName, @NonNull TextView tvDtcCodes, @NonNull TextView tvEngineLoad,
      @NonNull TextView tvFuelLevel, @NonNull TextView tvIntakeTemp, @NonNull TextView tvRpm,
      @NonNull TextView tvSpeed, @NonNull TextView tvStatus, @NonNull TextView tvThrottle,
      @NonNull TextView tvVoltage) {
    this.rootView = rootView;
    this.btnClearDtc = btnClearDtc;
    this.btnConnect = btnConnect;
    this.btnReadDtc = btnReadDtc;
    this.btnViewLogs = btnViewLogs;
    this.cardStatus = cardStatus;
    this.statusIndicator = statusIndicator;
    this.toolbar = toolbar;
    this.tvCoolantTemp = tvCoolantTemp;
    this.tvDeviceName = tvDeviceName;
    this.tvDtcCodes = tvDtcCodes;
    this.tvEngineLoad = tvEngineLoad;
    this.tvFuelLevel = tvFuelLevel;
    this.tvIntakeTemp = tvIntakeTemp;
    this.tvRpm = tvRpm;
    this.tvSpeed = tvSpeed;
    this.tvStatus = tvStatus;
    this.tvThrottle = tvThrottle;
    this.tvVoltage = tvVoltage;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    // Returns the stored field itself, the same view that inflate produced or bind received.
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent and false: the root is inflated without parent layout params and stays
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching, because inflate would then return the parent,
    // while bind must get the CoordinatorLayout root.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    // Alphabetical order decides the report: if both tvRpm and tvSpeed were absent, the break
    // after tvRpm leaves id as R.id.tvRpm, and tvSpeed is never looked up.
    missingId: {
      id = R.id.btnClearDtc;
      MaterialButton btnClearDtc = ViewBindings.findChildViewById(rootView, id);
      if (btnClearDtc == null) {
        break missingId;
      }

      id = R.id.btnConnect;
      MaterialButton btnConnect = ViewBindings.findChildViewById(rootView, id);
      if (btnConnect == null) {
        break missingId;
      }

      id = R.id.btnReadDtc;
      MaterialButton btnReadDtc = ViewBindings.findChildViewById(rootView, id);
      if (btnReadDtc == null) {
        break missingId;
      }

      id = R.id.btnViewLogs;
      MaterialButton btnViewLogs = ViewBindings.findChildViewById(rootView, id);
      if (btnViewLogs == null) {
        break missingId;
      }

      id = R.id.cardStatus;
      MaterialCardView cardStatus = ViewBindings.findChildViewById(rootView, id);
      if (cardStatus == null) {
        break missingId;
      }

      id = R.id.statusIndicator;
      // The generic lookup infers View here, so any view class found under this id is accepted.
      View statusIndicator = ViewBindings.findChildViewById(rootView, id);
      if (statusIndicator == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvCoolantTemp;
      TextView tvCoolantTemp = ViewBindings.findChildViewById(rootView, id);
      if (tvCoolantTemp == null) {
        break missingId;
      }

      id = R.id.tvDeviceName;
      TextView tvDeviceName = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceName == null) {
        break missingId;
      }

      id = R.id.tvDtcCodes;
      TextView tvDtcCodes = ViewBindings.findChildViewById(rootView, id);
      if (tvDtcCodes == null) {
        break missingId;
      }

      id = R.id.tvEngineLoad;
      TextView tvEngineLoad = ViewBindings.findChildViewById(rootView, id);
      if (tvEngineLoad == null) {
        break missingId;
      }

      id = R.id.tvFuelLevel;
      TextView tvFuelLevel = ViewBindings.findChildViewById(rootView, id);
      if (tvFuelLevel == null) {
        break missingId;
      }

      id = R.id.tvIntakeTemp;
      TextView tvIntakeTemp = ViewBindings.findChildViewById(rootView, id);
      if (tvIntakeTemp == null) {
        break missingId;
      }

      id = R.id.tvRpm;
      TextView tvRpm = ViewBindings.findChildViewById(rootView, id);
      if (tvRpm == null) {
        break missingId;
      }

      id = R.id.tvSpeed;
      TextView tvSpeed = ViewBindings.findChildViewById(rootView, id);
      if (tvSpeed == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tvThrottle;
      TextView tvThrottle = ViewBindings.findChildViewById(rootView, id);
      if (tvThrottle == null) {
        break missingId;
      }

      id = R.id.tvVoltage;
      TextView tvVoltage = ViewBindings.findChildViewById(rootView, id);
      if (tvVoltage == null) {
        break missingId;
      }

      // Reached only when all eighteen lookups returned a view.
      return new ActivityMainBinding((CoordinatorLayout) rootView, btnClearDtc, btnConnect,
          btnReadDtc, btnViewLogs, cardStatus, statusIndicator, toolbar, tvCoolantTemp,
          tvDeviceName, tvDtcCodes, tvEngineLoad, tvFuelLevel, tvIntakeTemp, tvRpm, tvSpeed,
          tvStatus, tvThrottle, tvVoltage);
    }
    // getResourceName maps the id back to its resource name; an id unknown to these resources
    // throws Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

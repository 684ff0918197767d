/*
 * Wraps the activity_transmission layout in an object whose twenty-one public final fields point
 * at the layout's named views, with a LinearLayout as the root. Both inflate overloads end in
 * bind, so every instance goes through the same checks, whichever way it was built. bind resolves
 * the IDs one by one in the order the fields are declared and throws as soon as one is absent,
 * naming it by resource name. Because of this, code that holds an instance never has to null-check
 * a field. The fields are resolved once and never reassigned, so they keep pointing at the views
 * of the tree they were bound to.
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

/**
 * All fields are final and set only by the private constructor, so an instance stays tied to the
 * single view tree passed to bind.
 */
public final class ActivityTransmissionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnScanPids;

  @NonNull
  public final MaterialButton btnStartTcm;

  @NonNull
  public final MaterialButton btnStopTcm;

  /**
   * Declared as plain View, so any widget class with this ID is accepted and its assignment cannot
   * fail with ClassCastException.
   */
  @NonNull
  public final View gearIndicator;

  /**
   * Typed as LinearLayout, so the view with this ID must be a LinearLayout or a subclass, or bind
   * throws ClassCastException.
   */
  @NonNull
  public final LinearLayout statusBar;

  /**
   * Like gearIndicator, kept as plain View, so callers get only the View methods unless they cast
   * it themselves.
   */
  @NonNull
  public final View statusIndicator;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvAtTemp;

  @NonNull
  public final TextView tvEngineRpm;

  @NonNull
  public final TextView tvEngineTemp;

  @NonNull
  public final TextView tvGear;

  @NonNull
  public final TextView tvInputShaft;

  @NonNull
  public final TextView tvModuleInfo;

  @NonNull
  public final TextView tvOutputShaft;

  @NonNull
  public final TextView tvPidsFound;

  @NonNull
  public final TextView tvSolenoids;

  @NonNull
  public final TextView tvSpeed;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvTcLockup;

  @NonNull
  public final TextView tvTcSlip;

  @NonNull
  public final TextView tvThrottle;

  /**
   * Reached only from bind, after every lookup has returned non-null; it assigns the arguments in
   * order and validates nothing.
   */
  private ActivityTransmissionBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnScanPids, @NonNull MaterialButton btnStartTcm,
      @NonNull MaterialButton btnStopTcm, @NonNull View gearIndicator,
      @NonNull LinearLayout statusBar, @NonNull View statusIndicator,
      @NonNull MaterialToolbar toolbar, @NonNull TextView tvAtTemp, @NonNull TextView tvEngineRpm,
      @NonNull TextView tvEngineTemp, @NonNull TextView tvGear, @NonNull TextView tvInputShaft,
      @NonNull TextView tvModuleInfo, @NonNull TextView tvOutputShaft,
      @NonNull TextView tvPidsFound, @NonNull TextView tvSolenoids, @NonNull TextView tvSpeed,
      @NonNull TextView tvStatus, @NonNull TextView tvTcLockup, @NonNull TextView tvTcSlip,
      @NonNull TextView tvThrottle) {
    this.rootView = rootView;
    this.btnScanPids = btnScanPids;
    this.btnStartTcm = btnStartTcm;
    this.btnStopTcm = btnStopTcm;
    this.gearIndicator = gearIndicator;
    this.statusBar = statusBar;
    this.statusIndicator = statusIndicator;
    this.toolbar = toolbar;
    this.tvAtTemp = tvAtTemp;
    this.tvEngineRpm = tvEngineRpm;
    this.tvEngineTemp = tvEngineTemp;
    this.tvGear = tvGear;
    this.tvInputShaft = tvInputShaft;
    this.tvModuleInfo = tvModuleInfo;
    this.tvOutputShaft = tvOutputShaft;
    this.tvPidsFound = tvPidsFound;
    this.tvSolenoids = tvSolenoids;
    this.tvSpeed = tvSpeed;
    this.tvStatus = tvStatus;
    this.tvTcLockup = tvTcLockup;
    this.tvTcSlip = tvTcSlip;
    this.tvThrottle = tvThrottle;
  }

  /**
   * Returns the same LinearLayout that bind cast and stored, typed more narrowly than the
   * interface requires.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment, so the root's layout parameters in the layout are
   * not applied until the caller adds the root to a container.
   */
  @NonNull
  public static ActivityTransmissionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater is always told not to attach, so the result is the layout root rather than the
   * parent. When attachToParent is true the root is added with addView, and parent must then be
   * non-null. Passing a parent with attachToParent false only lets the inflater create layout
   * parameters that match the parent's type.
   */
  @NonNull
  public static ActivityTransmissionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_transmission, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up each ID below rootView with ViewBindings.findChildViewById, whose generic return is
   * cast implicitly to the declared type. A view that has the expected ID but is of another class
   * therefore fails with ClassCastException during the lookup, rather than with the missing-view
   * message.
   */
  @NonNull
  public static ActivityTransmissionBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first required view that is missing.
    int id;
    // Each failed check breaks to the code after the block, and id holds the last ID tried. For
    // example, a layout that lacks tvGear and tvSpeed reports only tvGear, because it is checked
    // earlier.
    missingId: {
      id = R.id.btnScanPids;
      MaterialButton btnScanPids = ViewBindings.findChildViewById(rootView, id);
      if (btnScanPids == null) {
        break missingId;
      }

      id = R.id.btnStartTcm;
      MaterialButton btnStartTcm = ViewBindings.findChildViewById(rootView, id);
      if (btnStartTcm == null) {
        break missingId;
      }

      id = R.id.btnStopTcm;
      MaterialButton btnStopTcm = ViewBindings.findChildViewById(rootView, id);
      if (btnStopTcm == null) {
        break missingId;
      }

      id = R.id.gearIndicator;
      View gearIndicator = ViewBindings.findChildViewById(rootView, id);
      if (gearIndicator == null) {
        break missingId;
      }

      id = R.id.statusBar;
      LinearLayout statusBar = ViewBindings.findChildViewById(rootView, id);
      if (statusBar == null) {
        break missingId;
      }

      id = R.id.statusIndicator;
      View statusIndicator = ViewBindings.findChildViewById(rootView, id);
      if (statusIndicator == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvAtTemp;
      TextView tvAtTemp = ViewBindings.findChildViewById(rootView, id);
      if (tvAtTemp == null) {
        break missingId;
      }

      id = R.id.tvEngineRpm;
      TextView tvEngineRpm = ViewBindings.findChildViewById(rootView, id);
      if (tvEngineRpm == null) {
        break missingId;
      }

      id = R.id.tvEngineTemp;
      TextView tvEngineTemp = ViewBindings.findChildViewById(rootView, id);
      if (tvEngineTemp == null) {
        break missingId;
      }

      id = R.id.tvGear;
      TextView tvGear = ViewBindings.findChildViewById(rootView, id);
      if (tvGear == null) {
        break missingId;
      }

      id = R.id.tvInputShaft;
      TextView tvInputShaft = ViewBindings.findChildViewById(rootView, id);
      if (tvInputShaft == null) {
        break missingId;
      }

      id = R.id.tvModuleInfo;
      TextView tvModuleInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvModuleInfo == null) {
        break missingId;
      }

      id = R.id.tvOutputShaft;
      TextView tvOutputShaft = ViewBindings.findChildViewById(rootView, id);
      if (tvOutputShaft == null) {
        break missingId;
      }

      id = R.id.tvPidsFound;
      TextView tvPidsFound = ViewBindings.findChildViewById(rootView, id);
      if (tvPidsFound == null) {
        break missingId;
      }

      id = R.id.tvSolenoids;
      TextView tvSolenoids = ViewBindings.findChildViewById(rootView, id);
      if (tvSolenoids == null) {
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

      id = R.id.tvTcLockup;
      TextView tvTcLockup = ViewBindings.findChildViewById(rootView, id);
      if (tvTcLockup == null) {
        break missingId;
      }

      id = R.id.tvTcSlip;
      TextView tvTcSlip = ViewBindings.findChildViewById(rootView, id);
      if (tvTcSlip == null) {
        break missingId;
      }

      id = R.id.tvThrottle;
      TextView tvThrottle = ViewBindings.findChildViewById(rootView, id);
      if (tvThrottle == null) {
        break missingId;
      }

      // Reached only after all twenty-one lookups succeed; the cast requires the root to be a
      // LinearLayout.
      return new ActivityTransmissionBinding((LinearLayout) rootView, btnScanPids, btnStartTcm,
          btnStopTcm, gearIndicator, statusBar, statusIndicator, toolbar, tvAtTemp, tvEngineRpm,
          tvEngineTemp, tvGear, tvInputShaft, tvModuleInfo, tvOutputShaft, tvPidsFound, tvSolenoids,
          tvSpeed, tvStatus, tvTcLockup, tvTcSlip, tvThrottle);
    }
    // Turns the numeric ID into its package:type/entry name, so a missing tvGear yields a message
    // ending in ":id/tvGear".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

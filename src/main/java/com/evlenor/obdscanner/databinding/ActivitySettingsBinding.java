/*
 * Wraps the activity_settings layout so that callers reach its fifteen named views through typed
 * final fields instead of repeated ID lookups. Callers either call inflate, which builds the view
 * tree from the layout and hands its root to bind, or call bind directly on a tree they already
 * hold. bind looks each view up once, in the order the fields are declared, and stops at the first
 * one that is absent by throwing with that view's resource name. As a result, a constructed
 * instance always has every field set. The layout root must be a LinearLayout, because bind casts
 * it to one.
 */
package com.evlenor.obdscanner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.evlenor.obdscanner.R;

/**
 * Instances come only from bind, through the private constructor, and each field refers to a view
 * found inside the tree that getRoot returns.
 */
public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Root of the bound tree, kept private and exposed through getRoot so that its LinearLayout type
   * reaches callers.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnSupportLogs;

  @NonNull
  public final MaterialButton btnTechnicalSupport;

  @NonNull
  public final MaterialButton btnVehicleProfile;

  @NonNull
  public final MaterialCardView cardAggressiveBt;

  @NonNull
  public final MaterialCardView cardCanProtocol;

  @NonNull
  public final MaterialCardView cardStandard;

  @NonNull
  public final RadioButton rbAggressiveBt;

  @NonNull
  public final RadioButton rbCanProtocol;

  @NonNull
  public final RadioButton rbStandard;

  @NonNull
  public final SwitchMaterial switchExtraDebug;

  @NonNull
  public final LinearLayout technicalOptions;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvAppVersion;

  @NonNull
  public final TextView tvCurrentConfig;

  @NonNull
  public final TextView tvVehicleProfileInfo;

  /**
   * Private so that only bind can create an instance, and only after every lookup has succeeded;
   * the constructor stores the references as given and checks nothing itself.
   */
  private ActivitySettingsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnSupportLogs, @NonNull MaterialButton btnTechnicalSupport,
      @NonNull MaterialButton btnVehicleProfile, @NonNull MaterialCardView cardAggressiveBt,
      @NonNull MaterialCardView cardCanProtocol, @NonNull MaterialCardView cardStandard,
      @NonNull RadioButton rbAggressiveBt, @NonNull RadioButton rbCanProtocol,
      @NonNull RadioButton rbStandard, @NonNull SwitchMaterial switchExtraDebug,
      @NonNull LinearLayout technicalOptions, @NonNull MaterialToolbar toolbar,
      @NonNull TextView tvAppVersion, @NonNull TextView tvCurrentConfig,
      @NonNull TextView tvVehicleProfileInfo) {
    this.rootView = rootView;
    this.btnSupportLogs = btnSupportLogs;
    this.btnTechnicalSupport = btnTechnicalSupport;
    this.btnVehicleProfile = btnVehicleProfile;
    this.cardAggressiveBt = cardAggressiveBt;
    this.cardCanProtocol = cardCanProtocol;
    this.cardStandard = cardStandard;
    this.rbAggressiveBt = rbAggressiveBt;
    this.rbCanProtocol = rbCanProtocol;
    this.rbStandard = rbStandard;
    this.switchExtraDebug = switchExtraDebug;
    this.technicalOptions = technicalOptions;
    this.toolbar = toolbar;
    this.tvAppVersion = tvAppVersion;
    this.tvCurrentConfig = tvCurrentConfig;
    this.tvVehicleProfileInfo = tvVehicleProfileInfo;
  }

  /**
   * Narrows the View return type of ViewBinding to LinearLayout, so callers can use layout methods
   * without a cast; it is the same object that bind received.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent, so the root's layout parameters in the layout are not resolved against
   * any container and the root stays detached.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passes false to the inflater even when attachToParent is true, so the returned View is the
   * layout root itself rather than the parent, and attaching is done afterwards with addView. A
   * non-null parent still lets the inflater build the root's layout parameters for that parent's
   * type. The parent must be non-null whenever attachToParent is true, since addView is called on
   * it directly.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each lookup uses ViewBindings.findChildViewById, which searches the views below rootView. Its
   * generic result is assigned straight to the field's type, so a view with the right ID but a
   * different class raises ClassCastException instead of the missing-view error.
   */
  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first required view that is missing.
    int id;
    // Every check breaks to the same handler after the block, and id is reassigned just before
    // each lookup. If both cardCanProtocol and toolbar are absent, the block breaks at
    // cardCanProtocol, because it is checked first, and toolbar is never looked up.
    missingId: {
      id = R.id.btnSupportLogs;
      MaterialButton btnSupportLogs = ViewBindings.findChildViewById(rootView, id);
      if (btnSupportLogs == null) {
        break missingId;
      }

      id = R.id.btnTechnicalSupport;
      MaterialButton btnTechnicalSupport = ViewBindings.findChildViewById(rootView, id);
      if (btnTechnicalSupport == null) {
        break missingId;
      }

      id = R.id.btnVehicleProfile;
      MaterialButton btnVehicleProfile = ViewBindings.findChildViewById(rootView, id);
      if (btnVehicleProfile == null) {
        break missingId;
      }

      id = R.id.cardAggressiveBt;
      MaterialCardView cardAggressiveBt = ViewBindings.findChildViewById(rootView, id);
      if (cardAggressiveBt == null) {
        break missingId;
      }

      id = R.id.cardCanProtocol;
      MaterialCardView cardCanProtocol = ViewBindings.findChildViewById(rootView, id);
      if (cardCanProtocol == null) {
        break missingId;
      }

      id = R.id.cardStandard;
      MaterialCardView cardStandard = ViewBindings.findChildViewById(rootView, id);
      if (cardStandard == null) {
        break missingId;
      }

      id = R.id.rbAggressiveBt;
      RadioButton rbAggressiveBt = ViewBindings.findChildViewById(rootView, id);
      if (rbAggressiveBt == null) {
        break missingId;
      }

      id = R.id.rbCanProtocol;
      RadioButton rbCanProtocol = ViewBindings.findChildViewById(rootView, id);
      if (rbCanProtocol == null) {
        break missingId;
      }

      id = R.id.rbStandard;
      RadioButton rbStandard = ViewBindings.findChildViewById(rootView, id);
      if (rbStandard == null) {
        break missingId;
      }

      id = R.id.switchExtraDebug;
      SwitchMaterial switchExtraDebug = ViewBindings.findChildViewById(rootView, id);
      if (switchExtraDebug == null) {
        break missingId;
      }

      id = R.id.technicalOptions;
      LinearLayout technicalOptions = ViewBindings.findChildViewById(rootView, id);
      if (technicalOptions == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvAppVersion;
      TextView tvAppVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvAppVersion == null) {
        break missingId;
      }

      id = R.id.tvCurrentConfig;
      TextView tvCurrentConfig = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentConfig == null) {
        break missingId;
      }

      id = R.id.tvVehicleProfileInfo;
      TextView tvVehicleProfileInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvVehicleProfileInfo == null) {
        break missingId;
      }

      // Reached only when all fifteen lookups succeed; the cast throws ClassCastException if the
      // root is not a LinearLayout.
      return new ActivitySettingsBinding((LinearLayout) rootView, btnSupportLogs,
          btnTechnicalSupport, btnVehicleProfile, cardAggressiveBt, cardCanProtocol, cardStandard,
          rbAggressiveBt, rbCanProtocol, rbStandard, switchExtraDebug, technicalOptions, toolbar,
          tvAppVersion, tvCurrentConfig, tvVehicleProfileInfo);
    }
    // getResourceName returns the full package:type/entry form. A missing btnTechnicalSupport
    // therefore gives a message ending in ":id/btnTechnicalSupport".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Holds typed references to the views of the activity_advanced layout so callers can reach them
 * without their own lookups. A caller gets an instance through either inflate overload, which
 * builds the layout and hands its root to bind, or through bind on a view tree it already has.
 * bind finds sixteen views by ID, throws on the first one that is absent, and otherwise passes
 * them with the root to the private constructor, which stores them in final fields. Because the
 * fields are final, each instance stays tied to one view tree.
 */
package com.evlenor.obdscanner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.evlenor.obdscanner.R;

public final class ActivityAdvancedBinding implements ViewBinding {
  /**
   * Root of the bound tree and the value of getRoot. bind fills it by casting the view it was
   * given, so a root that is not a LinearLayout throws ClassCastException before any instance
   * exists.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnClear;

  @NonNull
  public final MaterialButton btnCommonCommands;

  @NonNull
  public final MaterialButton btnDeepScan;

  @NonNull
  public final MaterialButton btnSend;

  @NonNull
  public final Chip chipAtReset;

  @NonNull
  public final Chip chipAtVersion;

  @NonNull
  public final Chip chipPidsSupported;

  @NonNull
  public final Chip chipProtocol;

  @NonNull
  public final Chip chipReadDtc;

  @NonNull
  public final Chip chipRpm;

  @NonNull
  public final Chip chipSpeed;

  @NonNull
  public final Chip chipVoltage;

  @NonNull
  public final AutoCompleteTextView etCommand;

  @NonNull
  public final NestedScrollView scrollConsole;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvConsole;

  /**
   * This constructor is private, so bind is the only way in, and bind has already checked every
   * view argument for null. The constructor just stores them, and the final fields keep that set
   * of references for the life of the instance.
   */
  private ActivityAdvancedBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnClear,
      @NonNull MaterialButton btnCommonCommands, @NonNull MaterialButton btnDeepScan,
      @NonNull MaterialButton btnSend, @NonNull Chip chipAtReset, @NonNull Chip chipAtVersion,
      @NonNull Chip chipPidsSupported, @NonNull Chip chipProtocol, @NonNull Chip chipReadDtc,
      @NonNull Chip chipRpm, @NonNull Chip chipSpeed, @NonNull Chip chipVoltage,
      @NonNull AutoCompleteTextView etCommand, @NonNull NestedScrollView scrollConsole,
      @NonNull MaterialToolbar toolbar, @NonNull TextView tvConsole) {
    this.rootView = rootView;
    this.btnClear = btnClear;
    this.btnCommonCommands = btnCommonCommands;
    this.btnDeepScan = btnDeepScan;
    this.btnSend = btnSend;
    this.chipAtReset = chipAtReset;
    this.chipAtVersion = chipAtVersion;
    this.chipPidsSupported = chipPidsSupported;
    this.chipProtocol = chipProtocol;
    this.chipReadDtc = chipReadDtc;
    this.chipRpm = chipRpm;
    this.chipSpeed = chipSpeed;
    this.chipVoltage = chipVoltage;
    this.etCommand = etCommand;
    this.scrollConsole = scrollConsole;
    this.toolbar = toolbar;
    this.tvConsole = tvConsole;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Same as the three-argument form with a null parent and attachToParent false, so the root gets
   * no layout params from a container and is attached nowhere.
   */
  @NonNull
  public static ActivityAdvancedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAdvancedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, even when attaching, because with true LayoutInflater
    // would return the parent instead of the layout root, and bind must receive the root. A
    // non-null parent is still passed so it can supply layout params for the root.
    View root = inflater.inflate(R.layout.activity_advanced, parent, false);
    // attachToParent true requires a non-null parent, since addView is called on it with no check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAdvancedBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each lookup, so when a null result breaks out of this labelled block, id
    // still names the view that was not found. The checks run in the declared order and stop at
    // the first miss.
    missingId: {
      id = R.id.btnClear;
      MaterialButton btnClear = ViewBindings.findChildViewById(rootView, id);
      if (btnClear == null) {
        break missingId;
      }

      id = R.id.btnCommonCommands;
      MaterialButton btnCommonCommands = ViewBindings.findChildViewById(rootView, id);
      if (btnCommonCommands == null) {
        break missingId;
      }

      id = R.id.btnDeepScan;
      MaterialButton btnDeepScan = ViewBindings.findChildViewById(rootView, id);
      if (btnDeepScan == null) {
        break missingId;
      }

      id = R.id.btnSend;
      MaterialButton btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.chipAtReset;
      Chip chipAtReset = ViewBindings.findChildViewById(rootView, id);
      if (chipAtReset == null) {
        break missingId;
      }

      id = R.id.chipAtVersion;
      Chip chipAtVersion = ViewBindings.findChildViewById(rootView, id);
      if (chipAtVersion == null) {
        break missingId;
      }

      id = R.id.chipPidsSupported;
      Chip chipPidsSupported = ViewBindings.findChildViewById(rootView, id);
      if (chipPidsSupported == null) {
        break missingId;
      }

      id = R.id.chipProtocol;
      Chip chipProtocol = ViewBindings.findChildViewById(rootView, id);
      if (chipProtocol == null) {
        break missingId;
      }

      id = R.id.chipReadDtc;
      Chip chipReadDtc = ViewBindings.findChildViewById(rootView, id);
      if (chipReadDtc == null) {
        break missingId;
      }

      id = R.id.chipRpm;
      Chip chipRpm = ViewBindings.findChildViewById(rootView, id);
      if (chipRpm == null) {
        break missingId;
      }

      id = R.id.chipSpeed;
      Chip chipSpeed = ViewBindings.findChildViewById(rootView, id);
      if (chipSpeed == null) {
        break missingId;
      }

      id = R.id.chipVoltage;
      Chip chipVoltage = ViewBindings.findChildViewById(rootView, id);
      if (chipVoltage == null) {
        break missingId;
      }

      id = R.id.etCommand;
      AutoCompleteTextView etCommand = ViewBindings.findChildViewById(rootView, id);
      if (etCommand == null) {
        break missingId;
      }

      id = R.id.scrollConsole;
      NestedScrollView scrollConsole = ViewBindings.findChildViewById(rootView, id);
      if (scrollConsole == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvConsole;
      TextView tvConsole = ViewBindings.findChildViewById(rootView, id);
      if (tvConsole == null) {
        break missingId;
      }

      // Reached only when all sixteen lookups returned a view.
      return new ActivityAdvancedBinding((LinearLayout) rootView, btnClear, btnCommonCommands,
          btnDeepScan, btnSend, chipAtReset, chipAtVersion, chipPidsSupported, chipProtocol,
          chipReadDtc, chipRpm, chipSpeed, chipVoltage, etCommand, scrollConsole, toolbar,
          tvConsole);
    }
    // Example: with btnClear present but btnCommonCommands absent, the second check breaks out and
    // id equals R.id.btnCommonCommands. The message then ends in a name of the form
    // package:id/btnCommonCommands, and any later missing views are not reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

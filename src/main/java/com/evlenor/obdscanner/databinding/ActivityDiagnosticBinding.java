/*
 * Binds the activity_diagnostic layout to fourteen typed view fields plus its root. Callers get an
 * instance from inflate, which builds the layout and calls bind, or from bind directly on an
 * existing tree. bind finds each view by ID in a fixed order, throws naming the first ID it cannot
 * find, and otherwise passes the views to the private constructor. The fields are final and set
 * only there, so one instance always refers to one view tree.
 */
package com.evlenor.obdscanner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.evlenor.obdscanner.R;

public final class ActivityDiagnosticBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnExportDiag;

  @NonNull
  public final MaterialButton btnStartDiag;

  @NonNull
  public final MaterialButton btnStopDiag;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final LinearLayout progressSection;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final LinearLayout summarySection;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvCurrentStep;

  @NonNull
  public final TextView tvErrorCount;

  @NonNull
  public final TextView tvLog;

  @NonNull
  public final TextView tvProgressDetail;

  @NonNull
  public final TextView tvSuccessCount;

  @NonNull
  public final TextView tvWarningCount;

  private ActivityDiagnosticBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnExportDiag, @NonNull MaterialButton btnStartDiag,
      @NonNull MaterialButton btnStopDiag, @NonNull ProgressBar progressBar,
      @NonNull LinearLayout progressSection, @NonNull ScrollView scrollView,
      @NonNull LinearLayout summarySection, @NonNull MaterialToolbar toolbar,
      @NonNull TextView tvCurrentStep, @NonNull TextView tvErrorCount, @NonNull TextView tvLog,
      @NonNull TextView tvProgressDetail, @NonNull TextView tvSuccessCount,
      @NonNull TextView tvWarningCount) {
    this.rootView = rootView;
    this.btnExportDiag = btnExportDiag;
    this.btnStartDiag = btnStartDiag;
    this.btnStopDiag = btnStopDiag;
    this.progressBar = progressBar;
    this.progressSection = progressSection;
    this.scrollView = scrollView;
    this.summarySection = summarySection;
    this.toolbar = toolbar;
    this.tvCurrentStep = tvCurrentStep;
    this.tvErrorCount = tvErrorCount;
    this.tvLog = tvLog;
    this.tvProgressDetail = tvProgressDetail;
    this.tvSuccessCount = tvSuccessCount;
    this.tvWarningCount = tvWarningCount;
  }

  /**
   * Returns the same LinearLayout that bind cast from its argument, typed as LinearLayout rather
   * than View so callers can use it without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDiagnosticBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and attachToParent false, so the root is left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDiagnosticBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps the returned view the layout root, which bind needs.
    // The parent, when given, only contributes layout params, and attachToParent true with a null
    // parent fails at addView.
    View root = inflater.inflate(R.layout.activity_diagnostic, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDiagnosticBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup assigns id first, so breaking out on a null leaves id on the failing view's ID.
    // A view present under an ID but of a different type makes the assignment to the typed local
    // throw ClassCastException rather than reach the null check.
    missingId: {
      id = R.id.btnExportDiag;
      MaterialButton btnExportDiag = ViewBindings.findChildViewById(rootView, id);
      if (btnExportDiag == null) {
        break missingId;
      }

      id = R.id.btnStartDiag;
      MaterialButton btnStartDiag = ViewBindings.findChildViewById(rootView, id);
      if (btnStartDiag == null) {
        break missingId;
      }

      id = R.id.btnStopDiag;
      MaterialButton btnStopDiag = ViewBindings.findChildViewById(rootView, id);
      if (btnStopDiag == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progressSection;
      LinearLayout progressSection = ViewBindings.findChildViewById(rootView, id);
      if (progressSection == null) {
        break missingId;
      }

      id = R.id.scrollView;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.summarySection;
      LinearLayout summarySection = ViewBindings.findChildViewById(rootView, id);
      if (summarySection == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvCurrentStep;
      TextView tvCurrentStep = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentStep == null) {
        break missingId;
      }

      id = R.id.tvErrorCount;
      TextView tvErrorCount = ViewBindings.findChildViewById(rootView, id);
      if (tvErrorCount == null) {
        break missingId;
      }

      id = R.id.tvLog;
      TextView tvLog = ViewBindings.findChildViewById(rootView, id);
      if (tvLog == null) {
        break missingId;
      }

      id = R.id.tvProgressDetail;
      TextView tvProgressDetail = ViewBindings.findChildViewById(rootView, id);
      if (tvProgressDetail == null) {
        break missingId;
      }

      id = R.id.tvSuccessCount;
      TextView tvSuccessCount = ViewBindings.findChildViewById(rootView, id);
      if (tvSuccessCount == null) {
        break missingId;
      }

      id = R.id.tvWarningCount;
      TextView tvWarningCount = ViewBindings.findChildViewById(rootView, id);
      if (tvWarningCount == null) {
        break missingId;
      }

      // Reached only when all fourteen lookups succeeded. The root is cast to LinearLayout here,
      // so a root of another type throws ClassCastException.
      return new ActivityDiagnosticBinding((LinearLayout) rootView, btnExportDiag, btnStartDiag,
          btnStopDiag, progressBar, progressSection, scrollView, summarySection, toolbar,
          tvCurrentStep, tvErrorCount, tvLog, tvProgressDetail, tvSuccessCount, tvWarningCount);
    }
    // Example: if the three buttons and progressBar are found but progressSection is missing, the
    // fifth check breaks out with id set to R.id.progressSection. getResourceName turns it into a
    // name of the form package:id/progressSection, and the remaining nine views are never
    // searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Gives typed access to the views of the activity_log_viewer layout, rooted at a LinearLayout.
 * Both inflate overloads pass the inflated root to bind. bind checks btnClearLogs, btnShareLogs,
 * rvLogs and toolbar in that order and builds the binding only when all four are present. The
 * first one missing ends the search and is named in a NullPointerException.
 */
package com.evlenor.obdscanner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.evlenor.obdscanner.R;

public final class ActivityLogViewerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnClearLogs;

  @NonNull
  public final MaterialButton btnShareLogs;

  /**
   * Bound as found; nothing in this class sets its adapter or layout manager.
   */
  @NonNull
  public final RecyclerView rvLogs;

  @NonNull
  public final MaterialToolbar toolbar;

  private ActivityLogViewerBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnClearLogs, @NonNull MaterialButton btnShareLogs,
      @NonNull RecyclerView rvLogs, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.btnClearLogs = btnClearLogs;
    this.btnShareLogs = btnShareLogs;
    this.rvLogs = rvLogs;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLogViewerBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the returned root is unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLogViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed even when attaching, so inflate returns the layout's root rather than the
    // parent, and bind receives the right view.
    View root = inflater.inflate(R.layout.activity_log_viewer, parent, false);
    if (attachToParent) {
      // Only when attachToParent is true, which then needs a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLogViewerBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    // Example: if rvLogs is missing, id is R.id.rvLogs at the break and the toolbar lookup is
    // skipped.
    missingId: {
      id = R.id.btnClearLogs;
      MaterialButton btnClearLogs = ViewBindings.findChildViewById(rootView, id);
      if (btnClearLogs == null) {
        break missingId;
      }

      id = R.id.btnShareLogs;
      MaterialButton btnShareLogs = ViewBindings.findChildViewById(rootView, id);
      if (btnShareLogs == null) {
        break missingId;
      }

      id = R.id.rvLogs;
      RecyclerView rvLogs = ViewBindings.findChildViewById(rootView, id);
      if (rvLogs == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only after all four lookups succeed; the cast requires the root to be a
      // LinearLayout.
      return new ActivityLogViewerBinding((LinearLayout) rootView, btnClearLogs, btnShareLogs,
          rvLogs, toolbar);
    }
    // Resolves the id of the first missing view to its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

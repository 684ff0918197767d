/*
 * Gives typed access to the single injectionContent container inside the
 * activity_injection_analysis layout, whose root must be a ScrollView. Both inflate overloads end
 * in bind, which looks up that one id and either builds the binding or throws a
 * NullPointerException carrying the id's resource name.
 */
package com.evlenor.obdscanner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evlenor.obdscanner.R;

public final class ActivityInjectionAnalysisBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * Found under the ScrollView by bind; never null in a built binding.
   */
  @NonNull
  public final LinearLayout injectionContent;

  private ActivityInjectionAnalysisBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout injectionContent) {
    this.rootView = rootView;
    this.injectionContent = injectionContent;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityInjectionAnalysisBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityInjectionAnalysisBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed even when attaching, so inflate returns the ScrollView root rather than the
    // parent.
    View root = inflater.inflate(R.layout.activity_injection_analysis, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityInjectionAnalysisBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    // With a single lookup, the error path below can only ever report R.id.injectionContent.
    missingId: {
      id = R.id.injectionContent;
      LinearLayout injectionContent = ViewBindings.findChildViewById(rootView, id);
      if (injectionContent == null) {
        break missingId;
      }

      // The cast fails with ClassCastException if the layout's root is not a ScrollView.
      return new ActivityInjectionAnalysisBinding((ScrollView) rootView, injectionContent);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

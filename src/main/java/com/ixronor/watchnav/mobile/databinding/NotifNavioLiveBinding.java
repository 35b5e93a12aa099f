/*
 * Wraps the notif_navio_live layout's LinearLayout root, its progress bar and its three text views
 * as typed final fields. inflate builds the tree and passes the root to bind. bind either builds
 * the binding or throws, naming the first missing child.
 */
package com.ixronor.watchnav.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixronor.watchnav.mobile.R;

public final class NotifNavioLiveBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ProgressBar pbNotifRoute;

  @NonNull
  public final TextView tvNotifArrow;

  @NonNull
  public final TextView tvNotifHeadline;

  @NonNull
  public final TextView tvNotifSub;

  private NotifNavioLiveBinding(@NonNull LinearLayout rootView, @NonNull ProgressBar pbNotifRoute,
      @NonNull TextView tvNotifArrow, @NonNull TextView tvNotifHeadline,
      @NonNull TextView tvNotifSub) {
    this.rootView = rootView;
    this.pbNotifRoute = pbNotifRoute;
    this.tvNotifArrow = tvNotifArrow;
    this.tvNotifHeadline = tvNotifHeadline;
    this.tvNotifSub = tvNotifSub;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NotifNavioLiveBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NotifNavioLiveBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false so that root itself comes back and is bound. When
    // attachToParent is true, root is added to parent afterward, so parent must be non-null in
    // that case.
    View root = inflater.inflate(R.layout.notif_navio_live, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NotifNavioLiveBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before every lookup, so a break leaves it on the failed one. For example, a
    // missing tvNotifHeadline skips the tvNotifSub lookup and is the name reported.
    missingId: {
      id = R.id.pbNotifRoute;
      ProgressBar pbNotifRoute = ViewBindings.findChildViewById(rootView, id);
      if (pbNotifRoute == null) {
        break missingId;
      }

      id = R.id.tvNotifArrow;
      TextView tvNotifArrow = ViewBindings.findChildViewById(rootView, id);
      if (tvNotifArrow == null) {
        break missingId;
      }

      id = R.id.tvNotifHeadline;
      TextView tvNotifHeadline = ViewBindings.findChildViewById(rootView, id);
      if (tvNotifHeadline == null) {
        break missingId;
      }

      id = R.id.tvNotifSub;
      TextView tvNotifSub = ViewBindings.findChildViewById(rootView, id);
      if (tvNotifSub == null) {
        break missingId;
      }

      // Reached only when all four lookups succeed. A root of another type fails here with
      // ClassCastException, not with the missing-view error.
      return new NotifNavioLiveBinding((LinearLayout) rootView, pbNotifRoute, tvNotifArrow,
          tvNotifHeadline, tvNotifSub);
    }
    // Turns the failed ID into its full resource name for the message. Throwing means bind never
    // returns a binding with null fields.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Wraps the views of the activity_main layout in one object, so callers reach each of its 33 named
 * child views through a typed final field instead of looking them up by ID. Either inflate
 * overload creates the view tree and hands its root to bind. bind finds every required child under
 * that root. It stops at the first one that is absent and reports it by resource name; otherwise
 * it builds the binding through the private constructor. After that the root and all fields stay
 * fixed for the life of the object.
 */
package com.ixronor.watchnav.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixronor.watchnav.mobile.R;

/**
 * Instances exist only after all 33 child lookups in bind have succeeded, so no public field of a
 * built object is null. This holds because the constructor is private and its one caller, bind,
 * passes only views it has checked against null.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * This is the same view object that was passed to bind, cast to FrameLayout; every named child
   * below sits somewhere under it.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Each public field below is assigned once in the constructor from the matching lookup in bind
   * and never reassigned, so a caller can keep a field reference for as long as it holds the
   * binding.
   */
  @NonNull
  public final LinearLayout bottomEtaBar;

  @NonNull
  public final ImageView btnClearDest;

  @NonNull
  public final TextView btnMapStyle;

  @NonNull
  public final TextView btnOpenGoogleMaps;

  @NonNull
  public final Button btnSimCurrentRoute;

  @NonNull
  public final Button btnStartRealGps;

  @NonNull
  public final Button btnStopNav;

  @NonNull
  public final ImageView btnSwapPoints;

  @NonNull
  public final TextView btnUpdateApp;

  @NonNull
  public final ImageView btnUseMyGpsOrigin;

  @NonNull
  public final ImageButton btnVoiceMute;

  @NonNull
  public final EditText etDestination;

  @NonNull
  public final EditText etOrigin;

  @NonNull
  public final LinearLayout hazardClusterPhone;

  @NonNull
  public final ImageView ivHazardCircle;

  @NonNull
  public final FrameLayout mainMapContainer;

  @NonNull
  public final LinearLayout routePlannerCard;

  @NonNull
  public final LinearLayout speedClusterPhone;

  @NonNull
  public final LinearLayout statusRow;

  @NonNull
  public final LinearLayout suggestionsContainer;

  @NonNull
  public final LinearLayout turnBanner;

  @NonNull
  public final TextView tvBottomStatus;

  @NonNull
  public final TextView tvBottomSub;

  @NonNull
  public final TextView tvCurrentSpeed;

  @NonNull
  public final TextView tvHazardBanner;

  @NonNull
  public final TextView tvHazardDistancePhone;

  @NonNull
  public final TextView tvSpeedLimit;

  @NonNull
  public final TextView tvStatusChip;

  @NonNull
  public final TextView tvStepArrow;

  @NonNull
  public final TextView tvStepDistance;

  @NonNull
  public final TextView tvStepStreet;

  @NonNull
  public final TextView tvWatchBadge;

  @NonNull
  public final TextView tvWatchZoomHint;

  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout bottomEtaBar,
      @NonNull ImageView btnClearDest, @NonNull TextView btnMapStyle,
      @NonNull TextView btnOpenGoogleMaps, @NonNull Button btnSimCurrentRoute,
      @NonNull Button btnStartRealGps, @NonNull Button btnStopNav, @NonNull ImageView btnSwapPoints,
      @NonNull TextView btnUpdateApp, @NonNull ImageView btnUseMyGpsOrigin,
      @NonNull ImageButton btnVoiceMute, @NonNull EditText etDestination, @NonNull EditText etOrigin,
      @NonNull LinearLayout hazardClusterPhone, @NonNull ImageView ivHazardCircle,
      @NonNull FrameLayout mainMapContainer, @NonNull LinearLayout routePlannerCard,
      @NonNull LinearLayout speedClusterPhone, @NonNull LinearLayout statusRow,
      @NonNull LinearLayout suggestionsContainer, @NonNull LinearLayout turnBanner,
      @NonNull TextView tvBottomStatus, @NonNull TextView tvBottomSub,
      @NonNull TextView tvCurrentSpeed, @NonNull TextView tvHazardBanner,
      @NonNull TextView tvHazardDistancePhone, @NonNull TextView tvSpeedLimit,
      @NonNull TextView tvStatusChip, @NonNull TextView tvStepArrow,
      @NonNull TextView tvStepDistance, @NonNull TextView tvStepStreet,
      @NonNull TextView tvWatchBadge, @NonNull TextView tvWatchZoomHint) {
    this.rootView = rootView;
    this.bottomEtaBar = bottomEtaBar;
    this.btnClearDest = btnClearDest;
    this.btnMapStyle = btnMapStyle;
    this.btnOpenGoogleMaps = btnOpenGoogleMaps;
    this.btnSimCurrentRoute = btnSimCurrentRoute;
    this.btnStartRealGps = btnStartRealGps;
    this.btnStopNav = btnStopNav;
    this.btnSwapPoints = btnSwapPoints;
    this.btnUpdateApp = btnUpdateApp;
    this.btnUseMyGpsOrigin = btnUseMyGpsOrigin;
    this.btnVoiceMute = btnVoiceMute;
    this.etDestination = etDestination;
    this.etOrigin = etOrigin;
    this.hazardClusterPhone = hazardClusterPhone;
    this.ivHazardCircle = ivHazardCircle;
    this.mainMapContainer = mainMapContainer;
    this.routePlannerCard = routePlannerCard;
    this.speedClusterPhone = speedClusterPhone;
    this.statusRow = statusRow;
    this.suggestionsContainer = suggestionsContainer;
    this.turnBanner = turnBanner;
    this.tvBottomStatus = tvBottomStatus;
    this.tvBottomSub = tvBottomSub;
    this.tvCurrentSpeed = tvCurrentSpeed;
    this.tvHazardBanner = tvHazardBanner;
    this.tvHazardDistancePhone = tvHazardDistancePhone;
    this.tvSpeedLimit = tvSpeedLimit;
    this.tvStatusChip = tvStatusChip;
    this.tvStepArrow = tvStepArrow;
    this.tvStepDistance = tvStepDistance;
    this.tvStepStreet = tvStepStreet;
    this.tvWatchBadge = tvWatchBadge;
    this.tvWatchZoomHint = tvWatchZoomHint;
  }

  /**
   * Returns the layout's FrameLayout root rather than a plain View, which narrows the ViewBinding
   * return type so callers need no cast.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent, so the root is inflated with no parent to resolve its layout parameters
   * against and is left unattached; the caller must place it in a window or view itself.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Serves the case where a parent is known: parent supplies layout parameters during inflation,
   * and attachToParent decides whether the root is then added to it.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false argument keeps the inflater from attaching root itself, so the call returns root
    // rather than parent and root can go straight to bind. Attaching is done by hand just below.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // Attaching before bind does not change which views are found, because the lookups search only
    // under root.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that, after a break, it still holds the ID of the
    // lookup that failed.
    int id;
    // The labeled block works as a forward jump: any failed lookup breaks out to the error path
    // below and skips the return, while full success returns from inside the block. The label and
    // the later local variable of the same name do not clash, because labels and variables use
    // separate namespaces.
    missingId: {
      // id is set before each lookup, not after, which lets the error path report the right view.
      // For example, if tvStepArrow were absent, id would equal R.id.tvStepArrow at the break, and
      // every later lookup would be skipped.
      id = R.id.bottomEtaBar;
      // ViewBindings.findChildViewById searches the views under rootView, not rootView itself. It
      // returns null when nothing matches or when rootView is not a ViewGroup, and null leads to
      // the break.
      LinearLayout bottomEtaBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomEtaBar == null) {
        break missingId;
      }

      id = R.id.btnClearDest;
      // The generic result is cast to the declared type on assignment. A view with this ID but of
      // another class therefore throws ClassCastException instead of taking the missing-ID path.
      ImageView btnClearDest = ViewBindings.findChildViewById(rootView, id);
      if (btnClearDest == null) {
        break missingId;
      }

      id = R.id.btnMapStyle;
      TextView btnMapStyle = ViewBindings.findChildViewById(rootView, id);
      if (btnMapStyle == null) {
        break missingId;
      }

      id = R.id.btnOpenGoogleMaps;
      TextView btnOpenGoogleMaps = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenGoogleMaps == null) {
        break missingId;
      }

      id = R.id.btnSimCurrentRoute;
      Button btnSimCurrentRoute = ViewBindings.findChildViewById(rootView, id);
      if (btnSimCurrentRoute == null) {
        break missingId;
      }

      id = R.id.btnStartRealGps;
      Button btnStartRealGps = ViewBindings.findChildViewById(rootView, id);
      if (btnStartRealGps == null) {
        break missingId;
      }

      id = R.id.btnStopNav;
      Button btnStopNav = ViewBindings.findChildViewById(rootView, id);
      if (btnStopNav == null) {
        break missingId;
      }

      id = R.id.btnSwapPoints;
      ImageView btnSwapPoints = ViewBindings.findChildViewById(rootView, id);
      if (btnSwapPoints == null) {
        break missingId;
      }

      id = R.id.btnUpdateApp;
      TextView btnUpdateApp = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdateApp == null) {
        break missingId;
      }

      id = R.id.btnUseMyGpsOrigin;
      ImageView btnUseMyGpsOrigin = ViewBindings.findChildViewById(rootView, id);
      if (btnUseMyGpsOrigin == null) {
        break missingId;
      }

      id = R.id.btnVoiceMute;
      ImageButton btnVoiceMute = ViewBindings.findChildViewById(rootView, id);
      if (btnVoiceMute == null) {
        break missingId;
      }

      id = R.id.etDestination;
      EditText etDestination = ViewBindings.findChildViewById(rootView, id);
      if (etDestination == null) {
        break missingId;
      }

      id = R.id.etOrigin;
      EditText etOrigin = ViewBindings.findChildViewById(rootView, id);
      if (etOrigin == null) {
        break missingId;
      }

      id = R.id.hazardClusterPhone;
      LinearLayout hazardClusterPhone = ViewBindings.findChildViewById(rootView, id);
      if (hazardClusterPhone == null) {
        break missingId;
      }

      id = R.id.ivHazardCircle;
      ImageView ivHazardCircle = ViewBindings.findChildViewById(rootView, id);
      if (ivHazardCircle == null) {
        break missingId;
      }

      id = R.id.mainMapContainer;
      FrameLayout mainMapContainer = ViewBindings.findChildViewById(rootView, id);
      if (mainMapContainer == null) {
        break missingId;
      }

      id = R.id.routePlannerCard;
      LinearLayout routePlannerCard = ViewBindings.findChildViewById(rootView, id);
      if (routePlannerCard == null) {
        break missingId;
      }

      id = R.id.speedClusterPhone;
      LinearLayout speedClusterPhone = ViewBindings.findChildViewById(rootView, id);
      if (speedClusterPhone == null) {
        break missingId;
      }

      id = R.id.statusRow;
      LinearLayout statusRow = ViewBindings.findChildViewById(rootView, id);
      if (statusRow == null) {
        break missingId;
      }

      id = R.id.suggestionsContainer;
      LinearLayout suggestionsContainer = ViewBindings.findChildViewById(rootView, id);
      if (suggestionsContainer == null) {
        break missingId;
      }

      id = R.id.turnBanner;
      LinearLayout turnBanner = ViewBindings.findChildViewById(rootView, id);
      if (turnBanner == null) {
        break missingId;
      }

      id = R.id.tvBottomStatus;
      TextView tvBottomStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvBottomStatus == null) {
        break missingId;
      }

      id = R.id.tvBottomSub;
      TextView tvBottomSub = ViewBindings.findChildViewById(rootView, id);
      if (tvBottomSub == null) {
        break missingId;
      }

      id = R.id.tvCurrentSpeed;
      TextView tvCurrentSpeed = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentSpeed == null) {
        break missingId;
      }

      id = R.id.tvHazardBanner;
      TextView tvHazardBanner = ViewBindings.findChildViewById(rootView, id);
      if (tvHazardBanner == null) {
        break missingId;
      }

      id = R.id.tvHazardDistancePhone;
      TextView tvHazardDistancePhone = ViewBindings.findChildViewById(rootView, id);
      if (tvHazardDistancePhone == null) {
        break missingId;
      }

      id = R.id.tvSpeedLimit;
      TextView tvSpeedLimit = ViewBindings.findChildViewById(rootView, id);
      if (tvSpeedLimit == null) {
        break missingId;
      }

      id = R.id.tvStatusChip;
      TextView tvStatusChip = ViewBindings.findChildViewById(rootView, id);
      if (tvStatusChip == null) {
        break missingId;
      }

      id = R.id.tvStepArrow;
      TextView tvStepArrow = ViewBindings.findChildViewById(rootView, id);
      if (tvStepArrow == null) {
        break missingId;
      }

      id = R.id.tvStepDistance;
      TextView tvStepDistance = ViewBindings.findChildViewById(rootView, id);
      if (tvStepDistance == null) {
        break missingId;
      }

      id = R.id.tvStepStreet;
      TextView tvStepStreet = ViewBindings.findChildViewById(rootView, id);
      if (tvStepStreet == null) {
        break missingId;
      }

      id = R.id.tvWatchBadge;
      TextView tvWatchBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvWatchBadge == null) {
        break missingId;
      }

      // This is the last lookup. Reaching the return below means all 33 required views were found,
      // in the same order as the constructor's parameters.
      id = R.id.tvWatchZoomHint;
      TextView tvWatchZoomHint = ViewBindings.findChildViewById(rootView, id);
      if (tvWatchZoomHint == null) {
        break missingId;
      }

      // rootView is cast only here, after every lookup, so a root that is not a FrameLayout fails
      // with ClassCastException rather than with the missing-view message.
      return new ActivityMainBinding((FrameLayout) rootView, bottomEtaBar, btnClearDest,
          btnMapStyle, btnOpenGoogleMaps, btnSimCurrentRoute, btnStartRealGps, btnStopNav,
          btnSwapPoints, btnUpdateApp, btnUseMyGpsOrigin, btnVoiceMute, etDestination, etOrigin,
          hazardClusterPhone, ivHazardCircle, mainMapContainer, routePlannerCard,
          speedClusterPhone, statusRow, suggestionsContainer, turnBanner, tvBottomStatus,
          tvBottomSub, tvCurrentSpeed, tvHazardBanner, tvHazardDistancePhone, tvSpeedLimit,
          tvStatusChip, tvStepArrow, tvStepDistance, tvStepStreet, tvWatchBadge, tvWatchZoomHint);
    }
    // Reached only through a break. getResourceName turns the stored ID into its full
    // package:type/entry name, so the message names the exact view that is missing.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers never receive a partly built binding, and
    // the @NonNull return always holds.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

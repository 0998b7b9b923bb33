/*
 * View binding for the activity_twilio_incoming_call layout: inflate builds the layout, and bind
 * looks up its required child views, failing with a NullPointerException that names the first
 * missing id. The root LinearLayout serves both as rootView and as incomingCallLayout.
 */
package com.melvotor.telmate.telmatescheduleandroid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melvotor.telmate.telmatescheduleandroid.R;

import java.lang.NullPointerException;
import java.lang.Override;
import java.lang.String;

/**
 * View binding of layout activity_twilio_incoming_call.
 */
public final class ActivityTwilioIncomingCallBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonAccept;

  @NonNull
  public final Button buttonReject;

  @NonNull
  public final ImageView imageProfile;

  @NonNull
  public final LinearLayout incomingCallLayout;

  @NonNull
  public final TextView textViewName;

  private ActivityTwilioIncomingCallBinding(@NonNull LinearLayout rootView,
      @NonNull Button buttonAccept, @NonNull Button buttonReject, @NonNull ImageView imageProfile,
      @NonNull LinearLayout incomingCallLayout, @NonNull TextView textViewName) {
    this.rootView = rootView;
    this.buttonAccept = buttonAccept;
    this.buttonReject = buttonReject;
    this.imageProfile = imageProfile;
    this.incomingCallLayout = incomingCallLayout;
    this.textViewName = textViewName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTwilioIncomingCallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTwilioIncomingCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated with attachToParent false, so it takes its layout params from
    // parent; the next step adds it to parent only when asked.
    View root = inflater.inflate(R.layout.activity_twilio_incoming_call, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind throws if the inflated layout lacks one of the required ids.
    return bind(root);
  }

  @NonNull
  public static ActivityTwilioIncomingCallBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each lookup sets id before it searches, so a break out of this labelled block leaves id
    // holding the view that was not found; for example, a missing textViewName reaches the throw
    // with id equal to R.id.textViewName.
    missingId: {
      id = R.id.buttonAccept;
      Button buttonAccept = ViewBindings.findChildViewById(rootView, id);
      if (buttonAccept == null) {
        break missingId;
      }

      id = R.id.buttonReject;
      Button buttonReject = ViewBindings.findChildViewById(rootView, id);
      if (buttonReject == null) {
        break missingId;
      }

      id = R.id.imageProfile;
      ImageView imageProfile = ViewBindings.findChildViewById(rootView, id);
      if (imageProfile == null) {
        break missingId;
      }

      // The root itself is the incomingCallLayout, so it needs no lookup or null check.
      LinearLayout incomingCallLayout = (LinearLayout) rootView;

      id = R.id.textViewName;
      TextView textViewName = ViewBindings.findChildViewById(rootView, id);
      if (textViewName == null) {
        break missingId;
      }

      // Reached only when all four looked-up views were found.
      return new ActivityTwilioIncomingCallBinding((LinearLayout) rootView, buttonAccept,
          buttonReject, imageProfile, incomingCallLayout, textViewName);
    }
    // getResourceName turns the id into its package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Abstract data binding for the activity_country_selector layout: it holds the continue button,
 * country drop-down, root LinearLayout and progress bar, and its inflate methods inflate the
 * layout through ViewDataBinding, which returns the binding object for that layout.
 */
package com.melvotor.telmate.telmatescheduleandroid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.melvotor.telmate.telmatescheduleandroid.R;

/**
 * Binding of layout activity_country_selector.
 */
public abstract class ActivityCountrySelectorBinding extends ViewDataBinding {
  @NonNull
  public final Button continueButton;

  @NonNull
  public final AutoCompleteTextView countryDropDown;

  @NonNull
  public final LinearLayout main;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * The subclass passes in the views after it has mapped the layout; _localFieldCount is the
   * number of observed fields, and the subclass passes zero.
   */
  protected ActivityCountrySelectorBinding(Object _bindingComponent, View _root,
      int _localFieldCount, Button continueButton, AutoCompleteTextView countryDropDown,
      LinearLayout main, ProgressBar progressBar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.continueButton = continueButton;
    this.countryDropDown = countryDropDown;
    this.main = main;
    this.progressBar = progressBar;
  }

  @NonNull
  public static ActivityCountrySelectorBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses the default component set on DataBindingUtil, which may be null.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ActivityCountrySelectorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // The layout is inflated with no parent and is not attached, so the caller places the root
    // view itself.
    return ViewDataBinding.<ActivityCountrySelectorBinding>inflateInternal(inflater, R.layout.activity_country_selector, null, false, component);
  }
}

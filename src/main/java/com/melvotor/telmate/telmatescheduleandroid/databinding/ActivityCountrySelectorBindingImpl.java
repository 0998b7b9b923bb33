/*
 * Concrete binding for activity_country_selector: the constructor maps the layout's views into an
 * array, hands them to the base class and schedules one binding pass, and because the layout binds
 * no variables, each pass only clears the dirty flags.
 */
package com.melvotor.telmate.telmatescheduleandroid.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.melvotor.telmate.telmatescheduleandroid.R;

/**
 * activity_country_selector binds no variables, so its bindings only look up the views.
 */
public class ActivityCountrySelectorBindingImpl extends ActivityCountrySelectorBinding {
  @Nullable
  private static final IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;

  static {
    sIncludes = null;
    // Index 0 of the bindings array holds the root, so these ids start at 1; the constructor reads
    // the same indices when it casts the views.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.countryDropDown, 1);
    sViewsWithIds.put(R.id.continueButton, 2);
    sViewsWithIds.put(R.id.progressBar, 3);
  }

  /**
   * Any non-zero value means a binding pass is pending; every bit stays set until the
   * constructor's invalidateAll sets the value to 1.
   */
  private long mDirtyFlags = 0xffffffffffffffffL;

  public ActivityCountrySelectorBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
  }

  private ActivityCountrySelectorBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    super(bindingComponent, root, 0, (Button) bindings[2], (AutoCompleteTextView) bindings[1],
        (LinearLayout) bindings[0], (ProgressBar) bindings[3]);
    // The tag the layout left on the root is cleared; setRootTag then ties this binding to the
    // root view.
    this.main.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
      mDirtyFlags = 0x1L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      return mDirtyFlags != 0;
    }
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    // This layout has no variables, so every id is rejected with false.
    return false;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
      mDirtyFlags = 0;
    }
  }
}

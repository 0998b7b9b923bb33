/*
 * Maps layout resource ids and view tags to generated data-binding objects. The single-view
 * getDataBinder looks the layout id up in INTERNAL_LAYOUT_ID_LOOKUP, checks the root view's tag,
 * and builds an ActivityCountrySelectorBindingImpl for the one known layout; any other layout gets
 * null. getLayoutId runs the other way, from tag to resource id, and convertBrIdToString turns
 * binding-variable ids into names. collectDependencies returns the library's base-adapters mapper
 * as the only dependency.
 */
package com.melvotor.telmate.telmatescheduleandroid;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.melvotor.telmate.telmatescheduleandroid.databinding.ActivityCountrySelectorBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Must stay positive, because getDataBinder reads 0 (the SparseIntArray default for a missing
   * key) as "not one of these layouts".
   */
  private static final int LAYOUT_ACTIVITYCOUNTRYSELECTOR = 1;

  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(1);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_country_selector, LAYOUT_ACTIVITYCOUNTRYSELECTOR);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // An unknown layoutId gives 0 here, so a layout from another module skips the block and
    // returns null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYCOUNTRYSELECTOR: {
          // The root tag must equal this exact string. A tagged view with any other tag throws
          // instead of returning null.
          if ("layout/activity_country_selector_0".equals(tag)) {
            return new ActivityCountrySelectorBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_country_selector is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // Null or empty arrays return null before any lookup. Only views[0]'s tag is checked below.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // Even for the known layout with a tag present, this overload returns null; the block only
    // throws when the first view is untagged.
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag gives 0, the same value as an unknown tag.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get returns null for any id other than 0.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(1);

    static {
      sKeys.put(0, "_all");
    }
  }

  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(1);

    static {
      sKeys.put("layout/activity_country_selector_0", R.layout.activity_country_selector);
    }
  }
}

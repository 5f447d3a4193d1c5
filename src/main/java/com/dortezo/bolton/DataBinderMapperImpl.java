/*
 * Turns a layout resource id and an inflated view into the matching binding object for the three
 * layouts bolt_activity, file_entry and fragment_file_listing. A lookup has two steps: the
 * resource id is first mapped to a small local number, then the view's tag is checked against the
 * one tag that layout carries before the binding is built. getLayoutId runs the other way, from
 * tag string to resource id, and convertBrIdToString names binding variable ids. Layouts from the
 * base adapters library are handed on through collectDependencies.
 */
package com.dortezo.bolton;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.dortezo.bolton.databinding.BoltActivityBindingImpl;
import com.dortezo.bolton.databinding.FileEntryBindingImpl;
import com.dortezo.bolton.databinding.FragmentFileListingBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local numbers start at 1 because SparseIntArray.get yields 0 for an absent key, so 0 can mean
   * a layout this mapper does not know.
   */
  private static final int LAYOUT_BOLTACTIVITY = 1;

  private static final int LAYOUT_FILEENTRY = 2;

  private static final int LAYOUT_FRAGMENTFILELISTING = 3;

  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(3);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.bolt_activity, LAYOUT_BOLTACTIVITY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.file_entry, LAYOUT_FILEENTRY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_file_listing, LAYOUT_FRAGMENTFILELISTING);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // For example R.layout.file_entry gives 2, which selects the FileEntryBindingImpl case; any
    // other resource id gives 0 and falls through to null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A view with no tag gets a RuntimeException, while a tag that does not match its layout
      // gets an IllegalArgumentException below.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_BOLTACTIVITY: {
          if ("layout/bolt_activity_0".equals(tag)) {
            return new BoltActivityBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for bolt_activity is invalid. Received: " + tag);
        }
        case  LAYOUT_FILEENTRY: {
          if ("layout/file_entry_0".equals(tag)) {
            return new FileEntryBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for file_entry is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTFILELISTING: {
          if ("layout/fragment_file_listing_0".equals(tag)) {
            return new FragmentFileListingBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_file_listing is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    // Only the first view's tag is checked; with no cases in the switch, a tagged array ends in
    // null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // Null or unknown tags give 0, the same no-layout value that getDataBinder tests for.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Only id 0 is stored, so any other id returns null from SparseArray.get.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Holder class whose static table is filled on first access, not when the mapper class loads.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(1);

    static {
      sKeys.put(0, "_all");
    }
  }

  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(3);

    static {
      sKeys.put("layout/bolt_activity_0", com.dortezo.bolton.R.layout.bolt_activity);
      sKeys.put("layout/file_entry_0", com.dortezo.bolton.R.layout.file_entry);
      sKeys.put("layout/fragment_file_listing_0", com.dortezo.bolton.R.layout.fragment_file_listing);
    }
  }
}

/*
 * Declares the typed view handles for the bolt_activity layout and the static ways to obtain them.
 * Every inflate and bind overload ends in ViewDataBinding.inflateInternal or bind with
 * R.layout.bolt_activity, which goes through the app's binder mapper and yields the
 * BoltActivityBindingImpl subclass that fills the seven final fields. Callers inflate or bind
 * first and then read the fields; no binding variables are exposed.
 */
package com.dortezo.bolton.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.dortezo.bolton.R;

public abstract class BoltActivityBinding extends ViewDataBinding {
  @NonNull
  public final AppBarLayout appBarLayout;

  @NonNull
  public final LinearLayout fileActionInfo;

  @NonNull
  public final LinearProgressIndicator fileActionProgress;

  @NonNull
  public final TextView fileActionStatus;

  @NonNull
  public final BottomNavigationView fileListNavigation;

  @NonNull
  public final ViewPager2 fileListingPager;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Fields are set once here from views the subclass has already located; _localFieldCount is the
   * number of observable fields the binding tracks.
   */
  protected BoltActivityBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppBarLayout appBarLayout, LinearLayout fileActionInfo,
      LinearProgressIndicator fileActionProgress, TextView fileActionStatus,
      BottomNavigationView fileListNavigation, ViewPager2 fileListingPager,
      MaterialToolbar toolbar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.appBarLayout = appBarLayout;
    this.fileActionInfo = fileActionInfo;
    this.fileActionProgress = fileActionProgress;
    this.fileActionStatus = fileActionStatus;
    this.fileListNavigation = fileListNavigation;
    this.fileListingPager = fileListingPager;
    this.toolbar = toolbar;
  }

  @NonNull
  public static BoltActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the app-wide default component from DataBindingUtil, which is null when none was set.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static BoltActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<BoltActivityBinding>inflateInternal(inflater, R.layout.bolt_activity, root, attachToRoot, component);
  }

  @NonNull
  public static BoltActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static BoltActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent is passed, so layout params the root would take from a parent are not applied; the
    // caller attaches the view itself.
    return ViewDataBinding.<BoltActivityBinding>inflateInternal(inflater, R.layout.bolt_activity, null, false, component);
  }

  @NonNull
  public static BoltActivityBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static BoltActivityBinding bind(@NonNull View view, @Nullable Object component) {
    // The view must carry the tag layout/bolt_activity_0, otherwise the mapper throws; the cast
    // holds because that tag yields BoltActivityBindingImpl.
    return (BoltActivityBinding)bind(component, view, R.layout.bolt_activity);
  }
}

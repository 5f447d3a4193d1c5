/*
 * Declares the typed handles for the fragment_file_listing layout: a swipe container, a recycler
 * list, a path label and back and send buttons. The static inflate and bind overloads route
 * through ViewDataBinding with R.layout.fragment_file_listing, and the binder mapper builds
 * FragmentFileListingBindingImpl for it, so callers get these fields already set.
 */
package com.dortezo.bolton.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dortezo.bolton.R;

public abstract class FragmentFileListingBinding extends ViewDataBinding {
  @NonNull
  public final ImageButton backButton;

  @NonNull
  public final RecyclerView fileListingView;

  @NonNull
  public final TextView pathView;

  @NonNull
  public final ImageButton sendButton;

  @NonNull
  public final SwipeRefreshLayout swipeContainer;

  /**
   * Stores the five views once; the fields are final, so a binding instance keeps referring to the
   * same views.
   */
  protected FragmentFileListingBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageButton backButton, RecyclerView fileListingView, TextView pathView,
      ImageButton sendButton, SwipeRefreshLayout swipeContainer) {
    super(_bindingComponent, _root, _localFieldCount);
    this.backButton = backButton;
    this.fileListingView = fileListingView;
    this.pathView = pathView;
    this.sendButton = sendButton;
    this.swipeContainer = swipeContainer;
  }

  @NonNull
  public static FragmentFileListingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates with DataBindingUtil's default component, null when none was set.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentFileListingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentFileListingBinding>inflateInternal(inflater, R.layout.fragment_file_listing, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentFileListingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentFileListingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and without attaching, leaving the caller to place the root view.
    return ViewDataBinding.<FragmentFileListingBinding>inflateInternal(inflater, R.layout.fragment_file_listing, null, false, component);
  }

  @NonNull
  public static FragmentFileListingBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentFileListingBinding bind(@NonNull View view, @Nullable Object component) {
    // Binds an existing view; its tag must read layout/fragment_file_listing_0, otherwise the
    // mapper throws, and a missing tag throws too.
    return (FragmentFileListingBinding)bind(component, view, R.layout.fragment_file_listing);
  }
}

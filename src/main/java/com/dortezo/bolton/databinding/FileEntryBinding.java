/*
 * Declares the typed handles for the five views of the file_entry layout: three image buttons and
 * two text views. All inflate and bind overloads delegate to ViewDataBinding with
 * R.layout.file_entry, and the binder mapper answers with FileEntryBindingImpl, which fills the
 * final fields.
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

import com.dortezo.bolton.R;

public abstract class FileEntryBinding extends ViewDataBinding {
  @NonNull
  public final ImageButton entryIcon;

  @NonNull
  public final TextView fileDetails;

  @NonNull
  public final TextView fileName;

  @NonNull
  public final ImageButton getFileIcon;

  @NonNull
  public final ImageButton playFile;

  /**
   * The subclass passes 0 for _localFieldCount, so no observed fields are tracked, and each view
   * field is assigned once.
   */
  protected FileEntryBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageButton entryIcon, TextView fileDetails, TextView fileName, ImageButton getFileIcon,
      ImageButton playFile) {
    super(_bindingComponent, _root, _localFieldCount);
    this.entryIcon = entryIcon;
    this.fileDetails = fileDetails;
    this.fileName = fileName;
    this.getFileIcon = getFileIcon;
    this.playFile = playFile;
  }

  /**
   * Default-component shortcut for the four-argument overload below.
   */
  @NonNull
  public static FileEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * With attachToRoot true the new view is added to root, and the return value is still the
   * binding, not the parent.
   */
  @NonNull
  @Deprecated
  public static FileEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FileEntryBinding>inflateInternal(inflater, R.layout.file_entry, root, attachToRoot, component);
  }

  @NonNull
  public static FileEntryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FileEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FileEntryBinding>inflateInternal(inflater, R.layout.file_entry, null, false, component);
  }

  @NonNull
  public static FileEntryBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FileEntryBinding bind(@NonNull View view, @Nullable Object component) {
    // Throws IllegalArgumentException from the mapper when the view's tag is not
    // layout/file_entry_0.
    return (FileEntryBinding)bind(component, view, R.layout.file_entry);
  }
}

/*
 * Wraps the compose-message layout, a LinearLayout root holding one text input, in a typed
 * binding. inflate creates the view tree and passes it to bind. bind looks up etMessage by id and
 * either returns the binding or throws a NullPointerException carrying the id's resource name.
 */
package io.github.fensano.chat_sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.github.fensano.chat_sdk.R;

public final class RtcsLayoutComposeMessageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatEditText etMessage;

  private RtcsLayoutComposeMessageBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatEditText etMessage) {
    this.rootView = rootView;
    this.etMessage = etMessage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RtcsLayoutComposeMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RtcsLayoutComposeMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, only informs layout params here; attaching is done separately below and
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.rtcs_layout_compose_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RtcsLayoutComposeMessageBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // With a single lookup, a break here can only mean etMessage is missing.
    missingId: {
      id = R.id.etMessage;
      AppCompatEditText etMessage = ViewBindings.findChildViewById(rootView, id);
      if (etMessage == null) {
        break missingId;
      }

      // Succeeds only when the root is a LinearLayout.
      return new RtcsLayoutComposeMessageBinding((LinearLayout) rootView, etMessage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

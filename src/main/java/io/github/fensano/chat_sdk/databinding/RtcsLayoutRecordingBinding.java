/*
 * Binds the recording layout, whose LinearLayout root contains one status text view,
 * tvListeningStatus. inflate produces the view and calls bind. bind either returns a binding whose
 * field is non-null or throws with the resource name of the missing id, so a caller never holds a
 * partly filled binding.
 */
package io.github.fensano.chat_sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.github.fensano.chat_sdk.R;

public final class RtcsLayoutRecordingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvListeningStatus;

  private RtcsLayoutRecordingBinding(@NonNull LinearLayout rootView,
      @NonNull TextView tvListeningStatus) {
    this.rootView = rootView;
    this.tvListeningStatus = tvListeningStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RtcsLayoutRecordingBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent and does not attach, so the caller decides where the root goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RtcsLayoutRecordingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.rtcs_layout_recording, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RtcsLayoutRecordingBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // The only way out of this block without returning is a failed lookup, which leads to the
    // exception below.
    missingId: {
      id = R.id.tvListeningStatus;
      TextView tvListeningStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvListeningStatus == null) {
        break missingId;
      }

      // Casting assumes a LinearLayout root.
      return new RtcsLayoutRecordingBinding((LinearLayout) rootView, tvListeningStatus);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

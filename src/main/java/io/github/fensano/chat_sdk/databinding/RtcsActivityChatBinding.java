/*
 * Connects the chat screen layout to typed references for its root and fourteen child views.
 * inflate turns the layout resource into a view tree, and bind looks up each required child by id
 * and hands them all to the private constructor. A binding object exists only after every lookup
 * has returned a view, so callers can use any public field without null checks. If a view is
 * absent, bind stops at the first gap and throws with that view's resource name. The fields are
 * final and set once, so one binding always refers to the same views.
 */
package io.github.fensano.chat_sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.github.fensano.chat_sdk.R;
import io.github.fensano.chat_sdk.internal.custom.WaveformView;
import io.github.fensano.chat_sdk.internal.ui.custom.VoiceRecordingButton;

/**
 * Holds no state beyond the view references; getRoot returns the top ConstraintLayout, which is
 * the same object that was passed to bind.
 */
public final class RtcsActivityChatBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each public field below is assigned once by the constructor from a successful lookup, so it is
   * non-null for the life of the binding.
   */
  @NonNull
  public final WaveformView audioVisualizer;

  @NonNull
  public final Barrier barrier;

  @NonNull
  public final Barrier barrier2;

  @NonNull
  public final VoiceRecordingButton btnRecord;

  @NonNull
  public final ImageButton btnSend;

  @NonNull
  public final AppCompatEditText etMessage;

  @NonNull
  public final FrameLayout footer;

  @NonNull
  public final LinearLayout header;

  @NonNull
  public final Space initialSpacer;

  @NonNull
  public final AppCompatImageView ivHero;

  @NonNull
  public final RecyclerView recyclerMessages;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final AppCompatTextView tvTranscribing;

  @NonNull
  public final View vStatus;

  /**
   * Private, so bind is the only path to an instance and each argument has already been checked
   * for null there.
   */
  private RtcsActivityChatBinding(@NonNull ConstraintLayout rootView,
      @NonNull WaveformView audioVisualizer, @NonNull Barrier barrier, @NonNull Barrier barrier2,
      @NonNull VoiceRecordingButton btnRecord, @NonNull ImageButton btnSend,
      @NonNull AppCompatEditText etMessage, @NonNull FrameLayout footer,
      @NonNull LinearLayout header, @NonNull Space initialSpacer,
      @NonNull AppCompatImageView ivHero, @NonNull RecyclerView recyclerMessages,
      @NonNull TextView tvTitle, @NonNull AppCompatTextView tvTranscribing, @NonNull View vStatus) {
    this.rootView = rootView;
    this.audioVisualizer = audioVisualizer;
    this.barrier = barrier;
    this.barrier2 = barrier2;
    this.btnRecord = btnRecord;
    this.btnSend = btnSend;
    this.etMessage = etMessage;
    this.footer = footer;
    this.header = header;
    this.initialSpacer = initialSpacer;
    this.ivHero = ivHero;
    this.recyclerMessages = recyclerMessages;
    this.tvTitle = tvTitle;
    this.tvTranscribing = tvTranscribing;
    this.vStatus = vStatus;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and without attaching, so the root gets no layout params from a parent
   * until the caller adds it somewhere.
   */
  @NonNull
  public static RtcsActivityChatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RtcsActivityChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false here, even when attaching. The parent is given only so the inflater can
    // build matching layout params, and the add happens below as a separate step.
    View root = inflater.inflate(R.layout.rtcs_activity_chat, parent, false);
    // When attachToParent is true the parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RtcsActivityChatBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each failed lookup breaks out of this labeled block, which skips the constructor and falls
    // through to the error below.
    missingId: {
      // id is overwritten before every lookup, so after a break it holds the id that failed. For
      // example, if btnRecord is absent, id equals R.id.btnRecord and the three views already
      // found are discarded.
      id = R.id.audioVisualizer;
      WaveformView audioVisualizer = ViewBindings.findChildViewById(rootView, id);
      if (audioVisualizer == null) {
        break missingId;
      }

      id = R.id.barrier;
      Barrier barrier = ViewBindings.findChildViewById(rootView, id);
      if (barrier == null) {
        break missingId;
      }

      id = R.id.barrier2;
      Barrier barrier2 = ViewBindings.findChildViewById(rootView, id);
      if (barrier2 == null) {
        break missingId;
      }

      id = R.id.btnRecord;
      VoiceRecordingButton btnRecord = ViewBindings.findChildViewById(rootView, id);
      if (btnRecord == null) {
        break missingId;
      }

      id = R.id.btnSend;
      ImageButton btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.etMessage;
      AppCompatEditText etMessage = ViewBindings.findChildViewById(rootView, id);
      if (etMessage == null) {
        break missingId;
      }

      id = R.id.footer;
      FrameLayout footer = ViewBindings.findChildViewById(rootView, id);
      if (footer == null) {
        break missingId;
      }

      id = R.id.header;
      LinearLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.initialSpacer;
      Space initialSpacer = ViewBindings.findChildViewById(rootView, id);
      if (initialSpacer == null) {
        break missingId;
      }

      id = R.id.ivHero;
      AppCompatImageView ivHero = ViewBindings.findChildViewById(rootView, id);
      if (ivHero == null) {
        break missingId;
      }

      id = R.id.recyclerMessages;
      RecyclerView recyclerMessages = ViewBindings.findChildViewById(rootView, id);
      if (recyclerMessages == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tvTranscribing;
      AppCompatTextView tvTranscribing = ViewBindings.findChildViewById(rootView, id);
      if (tvTranscribing == null) {
        break missingId;
      }

      id = R.id.vStatus;
      View vStatus = ViewBindings.findChildViewById(rootView, id);
      if (vStatus == null) {
        break missingId;
      }

      // Reached only when all fourteen lookups succeeded; the cast assumes the layout's root is a
      // ConstraintLayout and throws ClassCastException otherwise.
      return new RtcsActivityChatBinding((ConstraintLayout) rootView, audioVisualizer, barrier,
          barrier2, btnRecord, btnSend, etMessage, footer, header, initialSpacer, ivHero,
          recyclerMessages, tvTitle, tvTranscribing, vStatus);
    }
    // The id is turned into its resource name so the message names the missing view rather than a
    // bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

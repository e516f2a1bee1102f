/*
 * Collects the views of the toolbar's commands panel, whose root is a NestedScrollView, into one
 * object with a public field for each child. bind checks twelve ids one after another, from
 * content through widgetsLayout, and builds the instance only when every one of them resolves. The
 * first null lookup ends the block, and the thrown NullPointerException names that id. A layout
 * missing several views therefore reports only the earliest one in this order.
 */
package com.galsario.remote.layout;

import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;

import com.galsario.enterprise.CACHATTO2.R;

public final class SessionTobCommandsBinding {
  /**
   * Private; callers reach the scroll view only through getRoot.
   */
  @NonNull
  private final NestedScrollView root;

  @NonNull
  public final LinearLayout content;

  @NonNull
  public final ImageView next;

  @NonNull
  public final CheckedTextView blankScreenButton;

  @NonNull
  public final TextView cadelText;

  @NonNull
  public final TextView chatText;

  @NonNull
  public final TextView coescText;

  @NonNull
  public final CheckedTextView lockKbdMouseButton;

  @NonNull
  public final TextView pasteClipboardText;

  /**
   * Typed as a plain View, so a view of any class with the tob_line id satisfies the lookup.
   */
  @NonNull
  public final View line;

  @NonNull
  public final CheckedTextView lockToolbarButton;

  @NonNull
  public final CheckedTextView viewOnlyButton;

  @NonNull
  public final LinearLayout widgetsLayout;

  /**
   * Takes views that bind has already checked for null. bind is the only caller, since the
   * constructor is private.
   */
  private SessionTobCommandsBinding(@NonNull NestedScrollView root, @NonNull LinearLayout content,
      @NonNull ImageView next, @NonNull CheckedTextView blankScreenButton,
      @NonNull TextView cadelText, @NonNull TextView chatText, @NonNull TextView coescText,
      @NonNull CheckedTextView lockKbdMouseButton, @NonNull TextView pasteClipboardText,
      @NonNull View line, @NonNull CheckedTextView lockToolbarButton,
      @NonNull CheckedTextView viewOnlyButton, @NonNull LinearLayout widgetsLayout) {
    this.root = root;
    this.content = content;
    this.next = next;
    this.blankScreenButton = blankScreenButton;
    this.cadelText = cadelText;
    this.chatText = chatText;
    this.coescText = coescText;
    this.lockKbdMouseButton = lockKbdMouseButton;
    this.pasteClipboardText = pasteClipboardText;
    this.line = line;
    this.lockToolbarButton = lockToolbarButton;
    this.viewOnlyButton = viewOnlyButton;
    this.widgetsLayout = widgetsLayout;
  }

  @NonNull
  public NestedScrollView getRoot() {
    return root;
  }

  @NonNull
  public static SessionTobCommandsBinding bind(@NonNull View rootView) {
    // A missing required child breaks out with its id for the error message.
    int id;
    missingId: {
      // Here content is a child found by id, not the root itself. findViewById searches the root
      // and its descendants and returns the first match.
      id = R.id.content;
      LinearLayout content = rootView.findViewById(id);
      if (content == null) {
        break missingId;
      }

      id = R.id.next;
      ImageView next = rootView.findViewById(id);
      if (next == null) {
        break missingId;
      }

      // Fields typed CheckedTextView, like this one, must hold that class or a subclass at
      // runtime. findViewById's generic result is cast on assignment, so a view of another type
      // throws ClassCastException instead of reaching the missing-view path.
      id = R.id.tob_cmd_blank_screen;
      CheckedTextView blankScreenButton = rootView.findViewById(id);
      if (blankScreenButton == null) {
        break missingId;
      }

      id = R.id.tob_cmd_cadel;
      TextView cadelText = rootView.findViewById(id);
      if (cadelText == null) {
        break missingId;
      }

      id = R.id.tob_cmd_chat;
      TextView chatText = rootView.findViewById(id);
      if (chatText == null) {
        break missingId;
      }

      id = R.id.tob_cmd_coesc;
      TextView coescText = rootView.findViewById(id);
      if (coescText == null) {
        break missingId;
      }

      id = R.id.tob_cmd_lock_kbd_mouse;
      CheckedTextView lockKbdMouseButton = rootView.findViewById(id);
      if (lockKbdMouseButton == null) {
        break missingId;
      }

      id = R.id.tob_cmd_paste_clipboard;
      TextView pasteClipboardText = rootView.findViewById(id);
      if (pasteClipboardText == null) {
        break missingId;
      }

      id = R.id.tob_line;
      View line = rootView.findViewById(id);
      if (line == null) {
        break missingId;
      }

      id = R.id.tob_lock_toolbar;
      CheckedTextView lockToolbarButton = rootView.findViewById(id);
      if (lockToolbarButton == null) {
        break missingId;
      }

      id = R.id.tob_view_only;
      CheckedTextView viewOnlyButton = rootView.findViewById(id);
      if (viewOnlyButton == null) {
        break missingId;
      }

      id = R.id.tob_widgets_layout;
      LinearLayout widgetsLayout = rootView.findViewById(id);
      if (widgetsLayout == null) {
        break missingId;
      }

      // Every argument is non-null at this point, which keeps the @NonNull fields accurate. The
      // root cast fails with ClassCastException if the layout root is not a NestedScrollView.
      return new SessionTobCommandsBinding((NestedScrollView) rootView, content, next,
          blankScreenButton, cadelText, chatText, coescText, lockKbdMouseButton, pasteClipboardText,
          line, lockToolbarButton, viewOnlyButton, widgetsLayout);
    }
    // getResourceName throws Resources.NotFoundException instead if the id has no resource entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

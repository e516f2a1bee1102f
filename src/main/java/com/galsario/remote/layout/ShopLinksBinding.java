/*
 * Binds the shop links page: a NestedScrollView root with a content LinearLayout and three link
 * texts, one for file transfer and two for shop entries. bind resolves them in that order and
 * throws, naming the first id it cannot find.
 */
package com.galsario.remote.layout;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;

import com.galsario.enterprise.CACHATTO2.R;

public final class ShopLinksBinding {
  @NonNull
  private final NestedScrollView root;

  @NonNull
  public final LinearLayout content;

  @NonNull
  public final TextView fileTransferText;

  @NonNull
  public final TextView shopWbText;

  @NonNull
  public final TextView shopXpadText;

  private ShopLinksBinding(@NonNull NestedScrollView root, @NonNull LinearLayout content,
      @NonNull TextView fileTransferText, @NonNull TextView shopWbText,
      @NonNull TextView shopXpadText) {
    this.root = root;
    this.content = content;
    this.fileTransferText = fileTransferText;
    this.shopWbText = shopWbText;
    this.shopXpadText = shopXpadText;
  }

  @NonNull
  public NestedScrollView getRoot() {
    return root;
  }

  @NonNull
  public static ShopLinksBinding bind(@NonNull View rootView) {
    // A missing required child breaks out with its id for the error message.
    int id;
    missingId: {
      // content is found by id inside the scroll view rather than taken from the root, so the
      // layout must contain it.
      id = R.id.content;
      LinearLayout content = rootView.findViewById(id);
      if (content == null) {
        break missingId;
      }

      id = R.id.tob_file_transfer;
      TextView fileTransferText = rootView.findViewById(id);
      if (fileTransferText == null) {
        break missingId;
      }

      id = R.id.tob_shop_wb;
      TextView shopWbText = rootView.findViewById(id);
      if (shopWbText == null) {
        break missingId;
      }

      id = R.id.tob_shop_xpad;
      TextView shopXpadText = rootView.findViewById(id);
      if (shopXpadText == null) {
        break missingId;
      }

      // Reached only when all four children were found; the root cast requires a NestedScrollView.
      return new ShopLinksBinding((NestedScrollView) rootView, content, fileTransferText,
          shopWbText, shopXpadText);
    }
    // The message is built from the id of the lookup that failed, for example tob_shop_wb when
    // only that text is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

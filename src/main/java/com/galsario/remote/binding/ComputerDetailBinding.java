/*
 * Holds direct, typed references to every widget of a computer-detail screen whose root view is a
 * LinearLayout, so callers can reach those widgets without repeated id lookups. The static bind
 * method is the only way to build an instance: it searches the given root's view tree for each
 * required id in a fixed order, and then passes every result to the private constructor. If any id
 * finds nothing, no binding is created and a NullPointerException naming that resource is thrown.
 * Once built, the binding never changes which views its fields point to, but the views themselves
 * stay mutable and belong to the root they were found in.
 */
package com.galsario.remote.binding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.galsario.enterprise.CACHATTO2.R;

/**
 * Final with a private constructor, so instances come only from bind and every field is known to
 * be non-null once construction returns.
 */
public final class ComputerDetailBinding {
  /**
   * The view given to bind, cast to LinearLayout; it is private, unlike the child references
   * below, and is not looked up by id, so it is the only field that bind does not check for null.
   */
  @NonNull
  private final LinearLayout rootLayout;

  /**
   * The clear-credentials action is held as three separate views: its icon, the ConstraintLayout
   * that contains it, and its label. The reboot, restart, safe-mode and delete actions below
   * follow the same image, item and text pattern, and bind requires each member of each trio.
   */
  @NonNull
  public final ImageView clearCredentialsActionImage;

  @NonNull
  public final ConstraintLayout clearCredentialsActionItem;

  @NonNull
  public final TextView clearCredentialsActionText;

  /**
   * An ImageButton rather than a plain ImageView, so findViewById must resolve this id to an
   * ImageButton or a subclass, or the assignment in bind fails with a ClassCastException.
   */
  @NonNull
  public final ImageButton computerNameEditIcon;

  @NonNull
  public final ImageView deleteComputerActionImage;

  @NonNull
  public final ConstraintLayout deleteComputerActionItem;

  @NonNull
  public final TextView deleteComputerActionText;

  /**
   * A TextView, like most fields here. Because so many share this type, a wrong id in bind still
   * compiles and only shows up as the wrong text on screen.
   */
  @NonNull
  public final TextView detailEditNote;

  @NonNull
  public final ImageView detailImageLogo;

  /**
   * From here through the version value, most detail rows come as a caption view paired with the
   * view that holds its value, such as account and account name or address and address value; each
   * half is a separate required lookup.
   */
  @NonNull
  public final TextView detailTextAccount;

  @NonNull
  public final TextView detailTextAccountName;

  @NonNull
  public final TextView detailTextAddress;

  @NonNull
  public final TextView detailTextAddressValue;

  @NonNull
  public final TextView detailTextDevice;

  @NonNull
  public final TextView detailTextDeviceName;

  @NonNull
  public final TextView detailTextGroup;

  @NonNull
  public final TextView detailTextGroupName;

  @NonNull
  public final TextView detailTextHistory;

  @NonNull
  public final TextView detailTextLastSessionInfo;

  @NonNull
  public final TextView detailTextLogonUser;

  @NonNull
  public final TextView detailTextLogonUserInfo;

  @NonNull
  public final TextView detailTextOs;

  @NonNull
  public final TextView detailTextOsVersion;

  @NonNull
  public final TextView detailTextStatus;

  @NonNull
  public final TextView detailTextStatusValue;

  /**
   * Title text for the detail screen; bind treats it like every other child, and its absence
   * aborts binding.
   */
  @NonNull
  public final TextView detailTextTitle;

  @NonNull
  public final TextView detailTextUserActivity;

  @NonNull
  public final TextView detailTextUserActivityInfo;

  @NonNull
  public final TextView detailTextVersion;

  @NonNull
  public final TextView detailTextVersionValue;

  /**
   * Disconnect and wake-up are Button types, so the views behind those ids must be Button
   * instances or subclasses for the typed lookup in bind to succeed.
   */
  @NonNull
  public final Button disconnectButton;

  /**
   * Declared as plain View, the widest type here, so any kind of view under this id passes the
   * lookup, and only its presence is checked.
   */
  @NonNull
  public final View dividerLine;

  /**
   * Two header containers of different layout classes; each must carry its own id, because a
   * single id could not satisfy both the ConstraintLayout and CoordinatorLayout casts.
   */
  @NonNull
  public final ConstraintLayout headerConstraintLayout;

  @NonNull
  public final CoordinatorLayout headerCoordinatorLayout;

  @NonNull
  public final ImageView normalRebootStreamerActionImage;

  @NonNull
  public final ConstraintLayout normalRebootStreamerActionItem;

  @NonNull
  public final TextView normalRebootStreamerActionText;

  /**
   * The resolution row groups an icon, a container, a Spinner and a label; only the Spinner type
   * is unique among all the fields, so its id must resolve to a Spinner.
   */
  @NonNull
  public final ImageView resolutionImage;

  @NonNull
  public final ConstraintLayout resolutionItemLayout;

  @NonNull
  public final Spinner resolutionSpinner;

  @NonNull
  public final TextView resolutionText;

  @NonNull
  public final ImageView restartStreamerActionImage;

  @NonNull
  public final ConstraintLayout restartStreamerActionItem;

  @NonNull
  public final TextView restartStreamerActionText;

  @NonNull
  public final ImageView safeModeRebootStreamerActionImage;

  @NonNull
  public final ConstraintLayout safeModeRebootStreamerActionItem;

  @NonNull
  public final TextView safeModeRebootStreamerActionText;

  /**
   * The expand control for the server-info area, typed as ImageButton like the name-edit icon.
   */
  @NonNull
  public final ImageButton serverInfoExpandButton;

  /**
   * A ProgressBar reference; bind fails if this id is absent, even though the bar's visibility is
   * not set anywhere in this class.
   */
  @NonNull
  public final ProgressBar serverInfoProgress;

  @NonNull
  public final Button wakeUpButton;

  /**
   * Positional parameters whose order must match the single call in bind exactly. Many neighbours
   * share the TextView type, so swapping two arguments would still compile but would wire each
   * field to the other's view. No checks happen here, because bind has already rejected any null
   * before calling.
   */
  private ComputerDetailBinding(@NonNull LinearLayout rootLayout,
      @NonNull ImageView clearCredentialsActionImage,
      @NonNull ConstraintLayout clearCredentialsActionItem,
      @NonNull TextView clearCredentialsActionText, @NonNull ImageButton computerNameEditIcon,
      @NonNull ImageView deleteComputerActionImage,
      @NonNull ConstraintLayout deleteComputerActionItem,
      @NonNull TextView deleteComputerActionText, @NonNull TextView detailEditNote,
      @NonNull ImageView detailImageLogo, @NonNull TextView detailTextAccount,
      @NonNull TextView detailTextAccountName, @NonNull TextView detailTextAddress,
      @NonNull TextView detailTextAddressValue, @NonNull TextView detailTextDevice,
      @NonNull TextView detailTextDeviceName, @NonNull TextView detailTextGroup,
      @NonNull TextView detailTextGroupName, @NonNull TextView detailTextHistory,
      @NonNull TextView detailTextLastSessionInfo, @NonNull TextView detailTextLogonUser,
      @NonNull TextView detailTextLogonUserInfo, @NonNull TextView detailTextOs,
      @NonNull TextView detailTextOsVersion, @NonNull TextView detailTextStatus,
      @NonNull TextView detailTextStatusValue, @NonNull TextView detailTextTitle,
      @NonNull TextView detailTextUserActivity, @NonNull TextView detailTextUserActivityInfo,
      @NonNull TextView detailTextVersion, @NonNull TextView detailTextVersionValue,
      @NonNull Button disconnectButton, @NonNull View dividerLine,
      @NonNull ConstraintLayout headerConstraintLayout,
      @NonNull CoordinatorLayout headerCoordinatorLayout,
      @NonNull ImageView normalRebootStreamerActionImage,
      @NonNull ConstraintLayout normalRebootStreamerActionItem,
      @NonNull TextView normalRebootStreamerActionText, @NonNull ImageView resolutionImage,
      @NonNull ConstraintLayout resolutionItemLayout, @NonNull Spinner resolutionSpinner,
      @NonNull TextView resolutionText, @NonNull ImageView restartStreamerActionImage,
      @NonNull ConstraintLayout restartStreamerActionItem,
      @NonNull TextView restartStreamerActionText,
      @NonNull ImageView safeModeRebootStreamerActionImage,
      @NonNull ConstraintLayout safeModeRebootStreamerActionItem,
      @NonNull TextView safeModeRebootStreamerActionText,
      @NonNull ImageButton serverInfoExpandButton, @NonNull ProgressBar serverInfoProgress,
      @NonNull Button wakeUpButton) {
    // Plain field assignments, so adding a field needs a new parameter, a new assignment here and
    // a new lookup and argument in bind, all kept in the same order.
    this.rootLayout = rootLayout;
    this.clearCredentialsActionImage = clearCredentialsActionImage;
    this.clearCredentialsActionItem = clearCredentialsActionItem;
    this.clearCredentialsActionText = clearCredentialsActionText;
    this.computerNameEditIcon = computerNameEditIcon;
    this.deleteComputerActionImage = deleteComputerActionImage;
    this.deleteComputerActionItem = deleteComputerActionItem;
    this.deleteComputerActionText = deleteComputerActionText;
    this.detailEditNote = detailEditNote;
    this.detailImageLogo = detailImageLogo;
    this.detailTextAccount = detailTextAccount;
    this.detailTextAccountName = detailTextAccountName;
    this.detailTextAddress = detailTextAddress;
    this.detailTextAddressValue = detailTextAddressValue;
    this.detailTextDevice = detailTextDevice;
    this.detailTextDeviceName = detailTextDeviceName;
    this.detailTextGroup = detailTextGroup;
    this.detailTextGroupName = detailTextGroupName;
    this.detailTextHistory = detailTextHistory;
    this.detailTextLastSessionInfo = detailTextLastSessionInfo;
    this.detailTextLogonUser = detailTextLogonUser;
    this.detailTextLogonUserInfo = detailTextLogonUserInfo;
    this.detailTextOs = detailTextOs;
    this.detailTextOsVersion = detailTextOsVersion;
    this.detailTextStatus = detailTextStatus;
    this.detailTextStatusValue = detailTextStatusValue;
    this.detailTextTitle = detailTextTitle;
    this.detailTextUserActivity = detailTextUserActivity;
    this.detailTextUserActivityInfo = detailTextUserActivityInfo;
    this.detailTextVersion = detailTextVersion;
    this.detailTextVersionValue = detailTextVersionValue;
    this.disconnectButton = disconnectButton;
    this.dividerLine = dividerLine;
    this.headerConstraintLayout = headerConstraintLayout;
    this.headerCoordinatorLayout = headerCoordinatorLayout;
    this.normalRebootStreamerActionImage = normalRebootStreamerActionImage;
    this.normalRebootStreamerActionItem = normalRebootStreamerActionItem;
    this.normalRebootStreamerActionText = normalRebootStreamerActionText;
    this.resolutionImage = resolutionImage;
    this.resolutionItemLayout = resolutionItemLayout;
    this.resolutionSpinner = resolutionSpinner;
    this.resolutionText = resolutionText;
    this.restartStreamerActionImage = restartStreamerActionImage;
    this.restartStreamerActionItem = restartStreamerActionItem;
    this.restartStreamerActionText = restartStreamerActionText;
    this.safeModeRebootStreamerActionImage = safeModeRebootStreamerActionImage;
    this.safeModeRebootStreamerActionItem = safeModeRebootStreamerActionItem;
    this.safeModeRebootStreamerActionText = safeModeRebootStreamerActionText;
    this.serverInfoExpandButton = serverInfoExpandButton;
    this.serverInfoProgress = serverInfoProgress;
    this.wakeUpButton = wakeUpButton;
  }

  /**
   * Looks up each required child by id under rootView, which must itself be non-null because
   * findViewById is called on it directly. Each lookup is generic, so a found view whose class
   * does not match the declared local type raises a ClassCastException instead of returning null.
   * Returns a fully populated binding or throws; it never returns a partial object.
   */
  @NonNull
  public static ComputerDetailBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one leaves the block
    // with its id so the exception can name it.
    int id;
    // A labeled block rather than a loop or helper: any break skips the constructor call and falls
    // through to the throw below, with id still holding the id that failed.
    missingId: {
      // The id is stored before each lookup so that, if the lookup fails, the throw can report
      // exactly that resource.
      id = R.id.clear_credentials_action_image;
      ImageView clearCredentialsActionImage = rootView.findViewById(id);
      if (clearCredentialsActionImage == null) {
        break missingId;
      }

      id = R.id.clear_credentials_action_item;
      ConstraintLayout clearCredentialsActionItem = rootView.findViewById(id);
      if (clearCredentialsActionItem == null) {
        break missingId;
      }

      // Text views for the action trios use ids ending in textview, while the matching fields end
      // in Text, so the field name alone does not give the id to search for.
      id = R.id.clear_credentials_action_textview;
      TextView clearCredentialsActionText = rootView.findViewById(id);
      if (clearCredentialsActionText == null) {
        break missingId;
      }

      id = R.id.computer_name_edit_icon;
      ImageButton computerNameEditIcon = rootView.findViewById(id);
      if (computerNameEditIcon == null) {
        break missingId;
      }

      id = R.id.delete_computer_action_image;
      ImageView deleteComputerActionImage = rootView.findViewById(id);
      if (deleteComputerActionImage == null) {
        break missingId;
      }

      id = R.id.delete_computer_action_item;
      ConstraintLayout deleteComputerActionItem = rootView.findViewById(id);
      if (deleteComputerActionItem == null) {
        break missingId;
      }

      id = R.id.delete_computer_action_textview;
      TextView deleteComputerActionText = rootView.findViewById(id);
      if (deleteComputerActionText == null) {
        break missingId;
      }

      id = R.id.detail_edit_note;
      TextView detailEditNote = rootView.findViewById(id);
      if (detailEditNote == null) {
        break missingId;
      }

      id = R.id.detail_image_logo;
      ImageView detailImageLogo = rootView.findViewById(id);
      if (detailImageLogo == null) {
        break missingId;
      }

      id = R.id.detail_text_account;
      TextView detailTextAccount = rootView.findViewById(id);
      if (detailTextAccount == null) {
        break missingId;
      }

      id = R.id.detail_text_account_name;
      TextView detailTextAccountName = rootView.findViewById(id);
      if (detailTextAccountName == null) {
        break missingId;
      }

      id = R.id.detail_text_address;
      TextView detailTextAddress = rootView.findViewById(id);
      if (detailTextAddress == null) {
        break missingId;
      }

      id = R.id.detail_text_address_value;
      TextView detailTextAddressValue = rootView.findViewById(id);
      if (detailTextAddressValue == null) {
        break missingId;
      }

      id = R.id.detail_text_device;
      TextView detailTextDevice = rootView.findViewById(id);
      if (detailTextDevice == null) {
        break missingId;
      }

      id = R.id.detail_text_device_name;
      TextView detailTextDeviceName = rootView.findViewById(id);
      if (detailTextDeviceName == null) {
        break missingId;
      }

      id = R.id.detail_text_group;
      TextView detailTextGroup = rootView.findViewById(id);
      if (detailTextGroup == null) {
        break missingId;
      }

      id = R.id.detail_text_group_name;
      TextView detailTextGroupName = rootView.findViewById(id);
      if (detailTextGroupName == null) {
        break missingId;
      }

      id = R.id.detail_text_history;
      TextView detailTextHistory = rootView.findViewById(id);
      if (detailTextHistory == null) {
        break missingId;
      }

      id = R.id.detail_text_last_session_info;
      TextView detailTextLastSessionInfo = rootView.findViewById(id);
      if (detailTextLastSessionInfo == null) {
        break missingId;
      }

      id = R.id.detail_text_logon_user;
      TextView detailTextLogonUser = rootView.findViewById(id);
      if (detailTextLogonUser == null) {
        break missingId;
      }

      id = R.id.detail_text_logon_user_info;
      TextView detailTextLogonUserInfo = rootView.findViewById(id);
      if (detailTextLogonUserInfo == null) {
        break missingId;
      }

      // Example trace: if the layout lacks detail_text_os but has every id checked before it, all
      // earlier checks pass, id is set to R.id.detail_text_os, the lookup yields null, and the
      // break leaves the block with that value for the error message.
      id = R.id.detail_text_os;
      TextView detailTextOs = rootView.findViewById(id);
      if (detailTextOs == null) {
        break missingId;
      }

      id = R.id.detail_text_os_version;
      TextView detailTextOsVersion = rootView.findViewById(id);
      if (detailTextOsVersion == null) {
        break missingId;
      }

      id = R.id.detail_text_status;
      TextView detailTextStatus = rootView.findViewById(id);
      if (detailTextStatus == null) {
        break missingId;
      }

      id = R.id.detail_text_status_value;
      TextView detailTextStatusValue = rootView.findViewById(id);
      if (detailTextStatusValue == null) {
        break missingId;
      }

      id = R.id.detail_text_title;
      TextView detailTextTitle = rootView.findViewById(id);
      if (detailTextTitle == null) {
        break missingId;
      }

      id = R.id.detail_text_user_activity;
      TextView detailTextUserActivity = rootView.findViewById(id);
      if (detailTextUserActivity == null) {
        break missingId;
      }

      id = R.id.detail_text_user_activity_info;
      TextView detailTextUserActivityInfo = rootView.findViewById(id);
      if (detailTextUserActivityInfo == null) {
        break missingId;
      }

      id = R.id.detail_text_version;
      TextView detailTextVersion = rootView.findViewById(id);
      if (detailTextVersion == null) {
        break missingId;
      }

      id = R.id.detail_text_version_value;
      TextView detailTextVersionValue = rootView.findViewById(id);
      if (detailTextVersionValue == null) {
        break missingId;
      }

      id = R.id.disconnect_button;
      Button disconnectButton = rootView.findViewById(id);
      if (disconnectButton == null) {
        break missingId;
      }

      // With the View type, this lookup can only fail when the id is absent; it can never fail
      // because of a class mismatch.
      id = R.id.divider_line;
      View dividerLine = rootView.findViewById(id);
      if (dividerLine == null) {
        break missingId;
      }

      id = R.id.header_constraint_layout;
      ConstraintLayout headerConstraintLayout = rootView.findViewById(id);
      if (headerConstraintLayout == null) {
        break missingId;
      }

      // A CoordinatorLayout lookup; the view under this id must be a CoordinatorLayout or a
      // subclass.
      id = R.id.header_coordinator_layout;
      CoordinatorLayout headerCoordinatorLayout = rootView.findViewById(id);
      if (headerCoordinatorLayout == null) {
        break missingId;
      }

      id = R.id.normal_reboot_streamer_action_image;
      ImageView normalRebootStreamerActionImage = rootView.findViewById(id);
      if (normalRebootStreamerActionImage == null) {
        break missingId;
      }

      id = R.id.normal_reboot_streamer_action_item;
      ConstraintLayout normalRebootStreamerActionItem = rootView.findViewById(id);
      if (normalRebootStreamerActionItem == null) {
        break missingId;
      }

      id = R.id.normal_reboot_streamer_action_textview;
      TextView normalRebootStreamerActionText = rootView.findViewById(id);
      if (normalRebootStreamerActionText == null) {
        break missingId;
      }

      id = R.id.resolution_image;
      ImageView resolutionImage = rootView.findViewById(id);
      if (resolutionImage == null) {
        break missingId;
      }

      id = R.id.resolution_item_layout;
      ConstraintLayout resolutionItemLayout = rootView.findViewById(id);
      if (resolutionItemLayout == null) {
        break missingId;
      }

      // Only a Spinner or a subclass can satisfy this assignment.
      id = R.id.resolution_spinner;
      Spinner resolutionSpinner = rootView.findViewById(id);
      if (resolutionSpinner == null) {
        break missingId;
      }

      id = R.id.resolution_textview;
      TextView resolutionText = rootView.findViewById(id);
      if (resolutionText == null) {
        break missingId;
      }

      id = R.id.restart_streamer_action_image;
      ImageView restartStreamerActionImage = rootView.findViewById(id);
      if (restartStreamerActionImage == null) {
        break missingId;
      }

      id = R.id.restart_streamer_action_item;
      ConstraintLayout restartStreamerActionItem = rootView.findViewById(id);
      if (restartStreamerActionItem == null) {
        break missingId;
      }

      id = R.id.restart_streamer_action_textview;
      TextView restartStreamerActionText = rootView.findViewById(id);
      if (restartStreamerActionText == null) {
        break missingId;
      }

      id = R.id.safe_mode_reboot_streamer_action_image;
      ImageView safeModeRebootStreamerActionImage = rootView.findViewById(id);
      if (safeModeRebootStreamerActionImage == null) {
        break missingId;
      }

      id = R.id.safe_mode_reboot_streamer_action_item;
      ConstraintLayout safeModeRebootStreamerActionItem = rootView.findViewById(id);
      if (safeModeRebootStreamerActionItem == null) {
        break missingId;
      }

      id = R.id.safe_mode_reboot_streamer_action_textview;
      TextView safeModeRebootStreamerActionText = rootView.findViewById(id);
      if (safeModeRebootStreamerActionText == null) {
        break missingId;
      }

      id = R.id.server_info_expand_button;
      ImageButton serverInfoExpandButton = rootView.findViewById(id);
      if (serverInfoExpandButton == null) {
        break missingId;
      }

      id = R.id.server_info_progress;
      ProgressBar serverInfoProgress = rootView.findViewById(id);
      if (serverInfoProgress == null) {
        break missingId;
      }

      // The last required lookup. Once this passes, every local is non-null, which is what allows
      // the constructor's NonNull parameters to hold.
      id = R.id.wake_up_button;
      Button wakeUpButton = rootView.findViewById(id);
      if (wakeUpButton == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after all child lookups succeed, so a root of
      // another type raises a ClassCastException here rather than the missing-view error. The
      // arguments follow the constructor's parameter order exactly.
      return new ComputerDetailBinding((LinearLayout) rootView, clearCredentialsActionImage,
          clearCredentialsActionItem, clearCredentialsActionText, computerNameEditIcon,
          deleteComputerActionImage, deleteComputerActionItem, deleteComputerActionText,
          detailEditNote, detailImageLogo, detailTextAccount, detailTextAccountName,
          detailTextAddress, detailTextAddressValue, detailTextDevice, detailTextDeviceName,
          detailTextGroup, detailTextGroupName, detailTextHistory, detailTextLastSessionInfo,
          detailTextLogonUser, detailTextLogonUserInfo, detailTextOs, detailTextOsVersion,
          detailTextStatus, detailTextStatusValue, detailTextTitle, detailTextUserActivity,
          detailTextUserActivityInfo, detailTextVersion, detailTextVersionValue, disconnectButton,
          dividerLine, headerConstraintLayout, headerCoordinatorLayout,
          normalRebootStreamerActionImage, normalRebootStreamerActionItem,
          normalRebootStreamerActionText, resolutionImage, resolutionItemLayout, resolutionSpinner,
          resolutionText, restartStreamerActionImage, restartStreamerActionItem,
          restartStreamerActionText, safeModeRebootStreamerActionImage,
          safeModeRebootStreamerActionItem, safeModeRebootStreamerActionText,
          serverInfoExpandButton, serverInfoProgress, wakeUpButton);
    }
    // Reached only through a break, since the successful path returns inside the block.
    // getResourceName turns the numeric id into its package:type/entry name, so the message
    // identifies the layout element by name rather than by number.
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }

}

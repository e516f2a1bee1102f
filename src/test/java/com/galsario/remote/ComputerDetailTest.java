package com.galsario.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.fulong.task.DeleteComputerTask;
import com.galsario.fulong.task.RemoteWakeTask;
import com.galsario.remote.bean.Resolutions;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.server.ServerListItem;
import com.galsario.remote.server.ServerStorageImpl;
import com.galsario.remote.wol.WakeOnLanHelperJni;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The computer details that the list's detail button opens (MainDetailFragment), and its actions.
 */
@RunWith(RobolectricTestRunner.class)
public class ComputerDetailTest extends MainScreenTestBase {

    private View detail;

    private void openDetail(String name) {
        cloud.markPaid("alice@example.com");
        signIn("alice@example.com", "alice-pass");
        startMain();
        awaitThat(() -> main.findViewById(R.id.remote_recycler_view) != null && listed(name));
        rowAction(name, R.id.action_detail);
        detail = detailView();
    }

    private boolean listed(String name) {
        try {
            row(name);
            return true;
        } catch (AssertionError notYet) {
            return false;
        }
    }

    private String text(int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    @Test
    public void renameReachesTheCloudAndTheList() {
        openDetail("Office PC");
        detail.findViewById(R.id.computer_name_edit_icon).performClick();
        idle();
        DialogFragment rename = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("RenameDialogTag");
        EditText name = rename.getDialog().findViewById(R.id.rename_edittext);
        assertEquals("Office PC", name.getText().toString());
        name.setText("Desk PC");
        press("RenameDialogTag", DialogInterface.BUTTON_POSITIVE);

        awaitThat(() -> text(R.id.detail_text_title).equals("Desk PC"));
        awaitThat(() -> listed("Desk PC"));
    }

    @Test
    public void aNoteIsSavedInTheCloudAndShownAgain() {
        openDetail("Office PC");
        detail.findViewById(R.id.detail_edit_note).performClick();
        idle();
        DialogFragment note = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("NoteDialogTag");
        ((EditText) note.getDialog().findViewById(R.id.add_note_edittext)).setText("2nd floor");
        press("NoteDialogTag", DialogInterface.BUTTON_POSITIVE);
        awaitThat(() -> text(R.id.detail_edit_note).equals("2nd floor"));

        closeDetail();
        rowAction("Office PC", R.id.action_detail);
        detail = detailView();
        awaitThat(() -> text(R.id.detail_edit_note).equals("2nd floor"));
    }

    @Test
    public void deleteRemovesTheComputerFromTheList() {
        openDetail("Home Mac");
        detail.findViewById(R.id.delete_computer_action_item).performClick();
        assertEquals(app.getString(R.string.delete_computer_message), message("ALERT_TYPE_DELETE_COMPUTER"));
        press("ALERT_TYPE_DELETE_COMPUTER", DialogInterface.BUTTON_POSITIVE);

        awaitThat(() -> main.getSupportFragmentManager().findFragmentByTag("MainFragmentDetail") == null);
        awaitThat(() -> !listed("Home Mac"));
        assertTrue(listed("Office PC"));
    }

    @Test
    public void aDeleteTheCloudRefusesIsReported() throws Exception {
        openDetail("Home Mac");
        // Meanwhile the computer is removed from another device.
        assertEquals(2, run(new DeleteComputerTask(signedIn("alice@example.com", "alice-pass"), "c-102")));
        detail.findViewById(R.id.delete_computer_action_item).performClick();
        press("ALERT_TYPE_DELETE_COMPUTER", DialogInterface.BUTTON_POSITIVE);

        awaitThat(() -> main.getSupportFragmentManager().findFragmentByTag("HintDialogTag") != null);
        assertEquals("no such computer", message("HintDialogTag"));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("ProgressDialogTag"));
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("MainFragmentDetail") != null);
    }

    @Test
    public void safeAndNormalRebootsTakeTheComputerOffline() throws Exception {
        openDetail("Office PC");
        reboot(R.id.safe_mode_reboot_streamer_action_item, "ALERT_TYPE_SAFE_MODE_REBOOT", R.string.safe_reboot_message);

        // Back on after the reboot, it is rebooted normally.
        assertEquals(2, run(new RemoteWakeTask(signedIn("alice@example.com", "alice-pass"), "c-101")));
        awaitThat(() -> {
            main.findViewById(R.id.servers_refresh).performClick();
            return online("Office PC");
        });
        rowAction("Office PC", R.id.action_detail);
        detail = detailView();
        reboot(R.id.normal_reboot_streamer_action_item, "ALERT_TYPE_NORMAL_REBOOT", R.string.normal_reboot_message);
    }

    /** Confirms the reboot the confirmation names; the refreshed list then shows the computer off. */
    private void reboot(int action, String confirmation, int message) {
        detail.findViewById(action).performClick();
        assertEquals(app.getString(message), message(confirmation));
        press(confirmation, DialogInterface.BUTTON_POSITIVE);
        awaitThat(() -> main.getSupportFragmentManager().findFragmentByTag("ProgressDialogTag") == null);
        closeDetail();
        main.findViewById(R.id.servers_refresh).performClick();
        awaitThat(() -> !online("Office PC"));
    }

    @Test
    public void disconnectEndsTheSessionOnTheComputer() {
        openDetail("Office PC");
        assertTrue(text(R.id.detail_text_status_value).contains("dave@example.com"));
        detail.findViewById(R.id.disconnect_button).performClick();
        assertEquals(app.getString(R.string.force_disconnect_session_message, "dave@example.com"),
                message("ALERT_TYPE_DISCONNECT_SESSION"));
        press("ALERT_TYPE_DISCONNECT_SESSION", DialogInterface.BUTTON_POSITIVE);

        closeDetail();
        awaitThat(() -> {
            rowAction("Office PC", R.id.action_detail);
            detail = detailView();
            boolean gone = detail.findViewById(R.id.disconnect_button).getVisibility() == View.GONE;
            closeDetail();
            return gone;
        });
    }

    @Test
    public void clearCredentialsForgetsTheStoredSignIn() {
        ServerStorageImpl stored = new ServerStorageImpl("alice@example.com");
        stored.writeServer(app, new ServerBean().setMacUid("c-101").setMacOsAcct("admin").setMacOsPwd("secret"));
        openDetail("Office PC");
        detail.findViewById(R.id.clear_credentials_action_item).performClick();
        press("ALERT_TYPE_CLEAR_CREDENTIALS", DialogInterface.BUTTON_POSITIVE);

        ServerListItem read = new ServerListItem(new ServerBean().setMacUid("c-101"));
        stored.readItem(app, read);
        assertNull(read.getServer().getMacOsAcct());
        assertNull(read.getServer().getMacOsPwd());
    }

    @Test
    public void theChosenResolutionIsKeptForTheComputer() {
        openDetail("Office PC");
        Spinner resolution = detail.findViewById(R.id.resolution_spinner);
        resolution.setSelection(1);
        idle();
        closeDetail();

        ServerListItem read = new ServerListItem(new ServerBean().setMacUid("c-101"));
        new ServerStorageImpl("alice@example.com").readItem(app, read);
        assertEquals(Resolutions.Resolution.RESOLUTION_1024_768, read.getResolution());
        rowAction("Office PC", R.id.action_detail);
        detail = detailView();
        assertEquals(1, ((Spinner) detail.findViewById(R.id.resolution_spinner)).getSelectedItemPosition());
    }

    @Test
    public void wakeSendsTheLanPacketAndAsksTheCloud() {
        WakeOnLanHelperJni.getInstance().targets.clear();
        cloud.setWakeDelay(1500);
        openDetail("Home Mac");
        View wake = detail.findViewById(R.id.wake_up_button);
        assertEquals(View.VISIBLE, wake.getVisibility());
        wake.performClick();
        press("RemoteWakeHintTag", DialogInterface.BUTTON_NEGATIVE);

        awaitThat(() -> main.getSupportFragmentManager().findFragmentByTag("RemoteWakeResultTag") != null);
        assertTrue(message("RemoteWakeResultTag").startsWith(
                String.format(app.getString(R.string.wake_up_dialog_ok_msg), "Home Mac")));
        assertEquals(Arrays.asList("192.0.2.11:" + cloud.getPort()), WakeOnLanHelperJni.getInstance().targets);
        press("RemoteWakeResultTag", DialogInterface.BUTTON_NEGATIVE);
        closeDetail();
        awaitThat(() -> {
            main.findViewById(R.id.servers_refresh).performClick();
            return online("Home Mac");
        });
    }

    @Test
    public void aRenameTheCloudRefusesIsReported() throws Exception {
        openDetail("Home Mac");
        // Meanwhile the computer is removed from another device.
        assertEquals(2, run(new DeleteComputerTask(signedIn("alice@example.com", "alice-pass"), "c-102")));
        detail.findViewById(R.id.computer_name_edit_icon).performClick();
        idle();
        DialogFragment rename = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("RenameDialogTag");
        ((EditText) rename.getDialog().findViewById(R.id.rename_edittext)).setText("Studio Mac");
        press("RenameDialogTag", DialogInterface.BUTTON_POSITIVE);

        awaitThat(() -> ShadowToast.getLatestToast() != null);
        assertEquals("no such computer", ShadowToast.getTextOfLatestToast());
        assertEquals("Home Mac", text(R.id.detail_text_title));
    }

    @Test
    public void aComputerTheCloudCannotWakeIsReportedSo() throws Exception {
        openDetail("Home Mac");
        assertEquals(2, run(new DeleteComputerTask(signedIn("alice@example.com", "alice-pass"), "c-102")));
        detail.findViewById(R.id.wake_up_button).performClick();
        press("RemoteWakeHintTag", DialogInterface.BUTTON_NEGATIVE);

        awaitThat(() -> main.getSupportFragmentManager().findFragmentByTag("RemoteWakeResultTag") != null);
        assertEquals(app.getString(R.string.wake_up_dialog_failed_msg), message("RemoteWakeResultTag"));
    }

    @Test
    public void withoutANetworkTheDetailsSaySo() {
        cloud.markPaid("alice@example.com");
        signIn("alice@example.com", "alice-pass");
        startMain();
        awaitThat(() -> listed("Office PC"));
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        rowAction("Office PC", R.id.action_detail);

        assertEquals(app.getString(R.string.network_unavailable_message), message("HintDialogTag"));
    }

    private View detailView() {
        idle();
        DialogFragment shown = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("MainFragmentDetail");
        View view = shown.getDialog().findViewById(R.id.detail_text_title).getRootView();
        awaitThat(() -> view.findViewById(R.id.server_info_progress).getVisibility() == View.GONE);
        return view;
    }

    private void closeDetail() {
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("MainFragmentDetail")).dismiss();
        idle();
    }

    private String message(String tag) {
        idle();
        Dialog dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private boolean online(String name) {
        return ((ServerListItem) row(name).getTag()).getServer().isMacOnline();
    }
}

package com.galsario.fulong.command;

import com.galsario.fulong.json.FulongActionJson;
import com.galsario.fulong.json.FulongCommandJson;
import com.galsario.fulong.json.FulongReportInventory;
import com.galsario.fulong.json.FulongWakeupJson;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fans out one parsed server command to every registered listener, calling one callback per flag
 * or field the command carries.
 */
public class CommandDispatcher {
    private static Logger logger = LoggerFactory.getLogger("ST-Fulong");

    private ArrayList<CommandListener> listeners;

    /**
     * Each callback receives the dispatcher that raised it as the caller. The argument lists
     * passed to onWakeUp and onReportInventory are never empty.
     */
    public interface CommandListener {
        void onUpdatePolicy(CommandDispatcher caller);


        void onActionReboot(CommandDispatcher caller, FulongActionJson rebootJson);
        void onUpdatePreference(CommandDispatcher caller, Integer level);

        void onWakeUp(CommandDispatcher caller, List<FulongWakeupJson> wakeUps);

        void onForceLogOff(CommandDispatcher caller);

        void onActionApk(CommandDispatcher caller, FulongActionJson actionApk);

        void onReportInventory(CommandDispatcher caller, List<FulongReportInventory> inventories);

        void onForceDisconnect(CommandDispatcher caller);

        void onActionFile(CommandDispatcher caller, FulongActionJson actionFile);

        void onRebootType1(CommandDispatcher caller);
        void onRebootType2(CommandDispatcher caller);
        void onRebootType3(CommandDispatcher caller);
        void onRebootType4(CommandDispatcher caller);
        void onRebootType5(CommandDispatcher caller);

        void onApiTracking(CommandDispatcher caller);

        void onChangeUuid(CommandDispatcher caller);

        void onUploadLog(CommandDispatcher caller);

        void onRemoveRmm(CommandDispatcher caller);

        void onGatewayRelay(CommandDispatcher caller);

        void onAutoUpdate(CommandDispatcher caller);
    }

    /**
     * The copy shares the same listener list object, not a snapshot, so a listener added through
     * either dispatcher is seen by both. If src has no list yet, each dispatcher later creates its
     * own.
     */
    public static CommandDispatcher copy(CommandDispatcher src) {
        CommandDispatcher dst = new CommandDispatcher();
        dst.listeners = src.listeners;
        return dst;
    }

    /**
     * The list is created lazily, and a listener already present by equals() is not added twice.
     */
    public synchronized void addListener(CommandListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * The listener list is iterated while holding this dispatcher's lock. A callback that adds a
     * new listener on the same thread changes that list mid-iteration and ends in
     * ConcurrentModificationException.
     */
    public synchronized void dispatch(FulongCommandJson command) {
        if (command == null) {
            logger.trace("command is NULL");
            return;
        }

        if (listeners == null || listeners.size() <= 0) {
            logger.trace("listeners is empty");
            return;
        }

        // Every listener gets all matching callbacks in this fixed order before the next listener
        // is called. One command can trigger several callbacks, for example policy update, then
        // log off, then reboot.
        for (CommandListener listener : listeners) {
            if (command.isUpdatePolicy()) {
                listener.onUpdatePolicy(this);
            }

            if (command.isForceLogOff()) {
                listener.onForceLogOff(this);
            }

            if (command.isForceDisconn()) {
                listener.onForceDisconnect(this);
            }

            //on reboot
            if (command.getReboot() != null) {
                // Only values 1 to 5 map to a callback. Any other reboot value is silently
                // ignored.
                switch (command.getReboot()) {
                    case 1:
                        listener.onRebootType1(this);
                        break;
                    case 2:
                        listener.onRebootType2(this);
                        break;
                    case 3:
                        listener.onRebootType3(this);
                        break;
                    case 4:
                        listener.onRebootType4(this);
                        break;
                    case 5:
                        listener.onRebootType5(this);
                        break;
                }
            }

            if (command.getActionReboot() != null) {
                listener.onActionReboot(this, command.getActionReboot());
            }

            // An empty wake-up list is treated the same as an absent one, and no callback is made.
            if (command.getWakeUp() != null && command.getWakeUp().size() > 0) {
                listener.onWakeUp(this, command.getWakeUp());
            }

            if (command.isApiTracking()) {
                listener.onApiTracking(this);
            }

            if (command.isChangeUuid()) {
                listener.onChangeUuid(this);
            }

            if (command.isRemoveRmm()) {
                listener.onRemoveRmm(this);
            }

            if (command.getReportInventory() != null && command.getReportInventory().size() > 0) {
                listener.onReportInventory(this, command.getReportInventory());
            }

            if (command.isUploadLog()) {
                listener.onUploadLog(this);
            }

            if (command.isGatewayRelay()) {
                listener.onGatewayRelay(this);
            }

            if (command.isAutoUpdate()) {
                listener.onAutoUpdate(this);
            }

            if (command.getActionApk() != null) {
                listener.onActionApk(this, command.getActionApk());
            }

            if (command.getActionFile() != null) {
                listener.onActionFile(this, command.getActionFile());
            }

            if (command.getUpdatePreference() != null) {
                listener.onUpdatePreference(this, command.getUpdatePreference());
            }
        }
    }

}

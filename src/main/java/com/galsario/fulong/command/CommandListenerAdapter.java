package com.galsario.fulong.command;

import com.galsario.fulong.json.FulongActionJson;
import com.galsario.fulong.json.FulongReportInventory;
import com.galsario.fulong.json.FulongWakeupJson;

import java.util.List;

/**
 * No-op implementation of every CommandListener callback, so a subclass overrides only the
 * commands it handles and inherits empty bodies for the rest.
 */
public class CommandListenerAdapter implements CommandDispatcher.CommandListener {
    @Override
    public void onUpdatePolicy(CommandDispatcher caller) {
    }

    @Override
    public void onActionReboot(CommandDispatcher caller, FulongActionJson rebootJson) {
    }

    @Override
    public void onUpdatePreference(CommandDispatcher caller, Integer level) {

    }

    @Override
    public void onWakeUp(CommandDispatcher caller, List<FulongWakeupJson> wakeUps) {

    }

    @Override
    public void onForceLogOff(CommandDispatcher caller) {

    }

    @Override
    public void onActionApk(CommandDispatcher caller, FulongActionJson actionApk) {

    }

    @Override
    public void onReportInventory(CommandDispatcher caller, List<FulongReportInventory> inventories) {

    }

    @Override
    public void onForceDisconnect(CommandDispatcher caller) {

    }

    @Override
    public void onActionFile(CommandDispatcher caller, FulongActionJson actionFile) {

    }

    @Override
    public void onRebootType1(CommandDispatcher caller) {

    }

    @Override
    public void onRebootType2(CommandDispatcher caller) {

    }

    @Override
    public void onRebootType3(CommandDispatcher caller) {

    }

    @Override
    public void onRebootType4(CommandDispatcher caller) {

    }

    @Override
    public void onRebootType5(CommandDispatcher caller) {

    }

    @Override
    public void onApiTracking(CommandDispatcher caller) {

    }

    @Override
    public void onChangeUuid(CommandDispatcher caller) {

    }

    @Override
    public void onUploadLog(CommandDispatcher caller) {

    }

    @Override
    public void onRemoveRmm(CommandDispatcher caller) {

    }

    @Override
    public void onGatewayRelay(CommandDispatcher caller) {

    }

    @Override
    public void onAutoUpdate(CommandDispatcher caller) {

    }
}

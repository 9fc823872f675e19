/*
 * Turns messages posted to a Handler into broadcasts limited to this app. handleMessage maps each
 * recognised what code to a fixed action string and puts the message's Bundle under the extra
 * "data". It then restricts the Intent to this package and sends it through the stored Context.
 * Codes without a case are dropped silently. The thread that runs handleMessage, and so sends each
 * broadcast, is set by the Looper chosen at construction.
 */
package com.lanleza.tender.Service.AccessService.BSAccessService;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lanleza.tender.Constans.Constants;

public class BSAccessHandler extends Handler {
    /**
     * Held for the handler's whole life. Only getPackageName and sendBroadcast are called on it,
     * so any Context serves.
     */
    private Context context;

    /**
     * Binds to the Looper of the constructing thread. On a thread without a Looper, the Handler
     * superclass throws a RuntimeException.
     */
    public BSAccessHandler(Context context) {
        this.context = context;
    }

    /**
     * Lets the caller choose the thread, such as the main Looper, on which messages are handled
     * and broadcasts sent.
     */
    public BSAccessHandler(Context context, Looper looper) {
        super(looper);
        this.context = context;
    }

    /**
     * Each branch builds a fresh Intent, so no extras carry over between messages. msg.getData()
     * creates an empty Bundle when none was set, so receivers always find a non-null "data" extra.
     * The case labels must be distinct compile-time constants in Constants, or the switch does not
     * compile.
     */
    @Override
    public void handleMessage(Message msg) {
        // The base Handler implementation does nothing, so this call does not change the outcome.
        super.handleMessage(msg);
        Intent intent;
        switch (msg.what) {
            case Constants.WHAT_COUNTDOWN:
                intent = new Intent();
                intent.setAction("service.countdown.broadcast");
                // Setting the package limits delivery to receivers inside this app, so other apps
                // never get the Bundle.
                intent.setPackage(context.getPackageName());
                intent.putExtra("data", msg.getData());
                context.sendBroadcast(intent);
                break;
            // Completion uses its own action, separate from the running countdown, so a receiver
            // can tell ticks from the end by action alone.
            case Constants.WHAT_COUNTDOWN_FINISHED:
                intent = new Intent();
                intent.setAction("service.countdown.finished.broadcast");
                intent.setPackage(context.getPackageName());
                intent.putExtra("data", msg.getData());
                context.sendBroadcast(intent);
                break;
            // The heat countdown has its own tick and finished actions, parallel to the plain
            // countdown pair above.
            case Constants.WHAT_HEAT_COUNTDOWN:
                intent = new Intent();
                intent.setAction("service.heat.countdown.broadcast");
                intent.setPackage(context.getPackageName());
                intent.putExtra("data", msg.getData());
                context.sendBroadcast(intent);
                break;
            case Constants.WHAT_HEAT_COUNTDOWN_FINISHED:
                intent = new Intent();
                intent.setAction("service.heat.countdown.finished.broadcast");
                intent.setPackage(context.getPackageName());
                intent.putExtra("data", msg.getData());
                context.sendBroadcast(intent);
                break;


            case Constants.WHAT_SMS:
                intent = new Intent();
                intent.setAction("service.sms.broadcast");
                intent.setPackage(context.getPackageName());
                intent.putExtra("data", msg.getData());
                context.sendBroadcast(intent);
                break;
            case Constants.WHAT_SMS_SIGN_IN:
                intent = new Intent();
                intent.setAction("service.sms.sign.in.broadcast");
                intent.setPackage(context.getPackageName());
                intent.putExtra("data", msg.getData());
                context.sendBroadcast(intent);
                break;
            case Constants.WHAT_SIGN_IN:
                intent = new Intent();
                intent.setAction("service.sign.in.broadcast");
                intent.setPackage(context.getPackageName());
                intent.putExtra("data", msg.getData());
                context.sendBroadcast(intent);
                break;
            case Constants.WHAT_FIRMWARE:
                intent = new Intent();
                intent.setAction("service.firmware.broadcast");
                intent.setPackage(context.getPackageName());
                intent.putExtra("data", msg.getData());
                context.sendBroadcast(intent);
                break;


            case Constants.WHAT_REGISTER:
                intent = new Intent();
                intent.setAction("service.register.broadcast");
                intent.setPackage(context.getPackageName());
                intent.putExtra("data", msg.getData());
                context.sendBroadcast(intent);
                break;
            case Constants.WHAT_STATUS:
                intent = new Intent();
                intent.setAction("service.status.broadcast");
                intent.setPackage(context.getPackageName());
                intent.putExtra("data", msg.getData());
                context.sendBroadcast(intent);
                break;
            case Constants.WHAT_STATUS_WARNING:
                intent = new Intent();
                intent.setAction("service.status.warning.broadcast");
                intent.setPackage(context.getPackageName());
                intent.putExtra("data", msg.getData());
                context.sendBroadcast(intent);
                break;
            case Constants.WHAT_FEEDBACK:
                intent = new Intent();
                intent.setAction("service.feedback.broadcast");
                intent.setPackage(context.getPackageName());
                intent.putExtra("data", msg.getData());
                context.sendBroadcast(intent);
                break;
            // Failure results go out under their own action, so a receiver of
            // service.status.broadcast does not see them unless it also registers for this one.
            case Constants.WHAT_STATUS_BY_FAILURE:
                intent = new Intent();
                intent.setAction("service.status.by.failure.broadcast");
                intent.setPackage(context.getPackageName());
                intent.putExtra("data", msg.getData());
                context.sendBroadcast(intent);
                break;
            // Last mapped code. Any other what leaves the switch without a broadcast or a log
            // entry.
            case Constants.WHAT_FIRMWARE_UPGRADE_LOG:
                intent = new Intent();
                intent.setAction("service.firmware.upgrade.log.broadcast");
                intent.setPackage(context.getPackageName());
                intent.putExtra("data", msg.getData());
                context.sendBroadcast(intent);
                break;
        }
    }
}

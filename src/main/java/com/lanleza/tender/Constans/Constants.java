/*
 * Shared constants: the log tag, server address and request paths, message codes, the local
 * database name and version, broadcast actions, and request-type codes. LaunchActivity uses them
 * to tag its logs, build its sign-in request, post countdown ticks and pick the broadcasts it
 * listens for.
 */
package com.lanleza.tender.Constans;

public class Constants {
    /**
     * Log tag passed to every Log.i call in LaunchActivity.
     */
    public static final String TAG = "温柔体贴";

    /**
     *  baseURL
     */
    public static final String BASE_URL = "http://203.0.113.10:6991";

    /**
     *  接口
     */
    public static final String SERVICE_SMS = "/app_user/sms";
    /**
     * Request paths; LaunchActivity sends SERVICE_SIGN_IN as the method of its sign-in request.
     */
    public static final String SERVICE_SMS_SIGN_IN = "/app_user/sms_sign_in";
    public static final String SERVICE_SIGN_IN = "/app_user/sign_in";
    public static final String SERVICE_FIRMWARE = "/firmware";
    public static final String SERVICE_FIRMWARE_UPGRADE_LOG = "/firmware/upgrade_log";
    public static final String SERVICE_REGISTER = "/app_user/register";
    public static final String SERVICE_STATUS = "/status";
    /**
     * Same path as SERVICE_STATUS; the two differ only in name and in their paired WHAT and
     * broadcast values.
     */
    public static final String SERVICE_STATUS_BY_FAILURE = "/status";
    public static final String SERVICE_FEEDBACK = "/app_user/feedback";

    /**
     *  WHAT
     */
    public static final int WHAT_SMS = 3500;
    /**
     * Codes carried in Message.what and in request objects; all fourteen values in this group are
     * distinct.
     */
    public static final int WHAT_SMS_SIGN_IN = 3501;
    public static final int WHAT_SIGN_IN = 3502;
    public static final int WHAT_FIRMWARE = 3503;
    public static final int WHAT_FIRMWARE_UPGRADE_LOG = 4504;
    public static final int WHAT_REGISTER = 4500;
    public static final int WHAT_STATUS = 4501;
    public static final int WHAT_STATUS_BY_FAILURE = 4505;
    public static final int WHAT_STATUS_WARNING = 4502;
    public static final int WHAT_FEEDBACK = 4503;
    /**
     * Posted by LaunchActivity's timer: WHAT_COUNTDOWN on each tick while the count is zero or
     * more, WHAT_COUNTDOWN_FINISHED once it reaches -1.
     */
    public static final int WHAT_COUNTDOWN = 2500;
    public static final int WHAT_COUNTDOWN_FINISHED = 2501;
    public static final int WHAT_HEAT_COUNTDOWN = 2522;
    public static final int WHAT_HEAT_COUNTDOWN_FINISHED = 2523;

    /**
     *  DB/TABLE
     */
    public static final String DATABASE_NAME = "Tender.db";
    /**
     * Schema version of the local database named above.
     */
    public static final int DATABASE_VERSION = 3;

    /**
     *  Broadcast Receiver
     */
    public static final String SMS_BROADCAST_RECEIVER = "service.sms.broadcast";
    /**
     * LaunchActivity registers for SIGN_IN, COUNTDOWN and COUNTDOWN_FINISHED, each guarded by the
     * bridge permission.
     */
    public static final String SMS_SIGN_IN_BROADCAST_RECEIVER = "service.sms.sign.in.broadcast";
    public static final String SIGN_IN_BROADCAST_RECEIVER = "service.sign.in.broadcast";
    public static final String FIRMWARE_BROADCAST_RECEIVER = "service.firmware.broadcast";
    public static final String FIRMWARE_UPGRADE_LOG_BROADCAST_RECEIVER = "service.firmware.upgrade.log.broadcast";
    public static final String REGISTER_BROADCAST_RECEIVER = "service.register.broadcast";
    public static final String STATUS_BROADCAST_RECEIVER = "service.status.broadcast";
    public static final String STATUS_BY_FAILURE_BROADCAST_RECEIVER = "service.status.by.failure.broadcast";
    public static final String STATUS_WARNING_BROADCAST_RECEIVER = "service.status.warning.broadcast";
    public static final String FEEDBACK_BROADCAST_RECEIVER = "service.feedback.broadcast";
    public static final String COUNTDOWN_BROADCAST_RECEIVER = "service.countdown.broadcast";
    public static final String COUNTDOWN_FINISHED_BROADCAST_RECEIVER = "service.countdown.finished.broadcast";
    public static final String HEAT_COUNTDOWN_BROADCAST_RECEIVER = "service.heat.countdown.broadcast";
    public static final String HEAT_COUNTDOWN_FINISHED_BROADCAST_RECEIVER = "service.heat.countdown.finished.broadcast";

    /**
     *  http get/post/download/upload
     */
    public static final int HTTP_GET  = 1000;
    /**
     * LaunchActivity sends its sign-in as HTTP_GET; these codes do not overlap the WHAT codes.
     */
    public static final int HTTP_POST = 1001;
    public static final int HTTP_UPLOAD = 1002;
    public static final int HTTP_DOWNLOAD = 1003;

}

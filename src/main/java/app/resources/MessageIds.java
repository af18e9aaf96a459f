/*
 * Maps names such as msg_default_format and result_isbn to fixed int values that rise in
 * declaration order. As compile-time constants they are inlined into callers, so callers must be
 * recompiled after any change here.
 */
package app.resources;

public final class MessageIds {
    /**
     * Same value as StringIds.app_name.
     */
    public static final int app_name = 2131755068;
    public static final int msg_camera_framework_bug = 2131755936;
    public static final int msg_default_format = 2131755944;
    public static final int msg_default_meta = 2131755945;
    public static final int msg_default_mms_subject = 2131755946;
    public static final int msg_default_status = 2131755947;
    public static final int msg_default_time = 2131755948;
    public static final int msg_default_type = 2131755949;
    public static final int result_isbn = 2131756409;
    public static final int result_product = 2131756410;
}

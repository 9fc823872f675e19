/*
 * Lists the request kinds that NetworkUtils.GET switches on as int constants 0 to 3. GetTypeDef
 * lets lint flag any other int passed where the annotation is used.
 */
package com.lanleza.tender.Utils.NetworkUtils;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class GetType {

    @GetTypeDef
    int getType;

    public static final int GET_TYPE_SMS = 0;
    public static final int GET_TYPE_SMS_SIGN_IN = 1;
    public static final int GET_TYPE_SIGN_IN = 2;
    public static final int GET_TYPE_FIRMWARE = 3;

    /**
     * SOURCE retention keeps the check to build time; at runtime any int passes.
     */
    @IntDef({GET_TYPE_SMS, GET_TYPE_SMS_SIGN_IN, GET_TYPE_SIGN_IN,
    GET_TYPE_FIRMWARE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface GetTypeDef {

    }

    public int getGetType() {
        return getType;
    }

    public void setGetType(@GetTypeDef int getType) {
        this.getType = getType;
    }
}

/*
 * Holds one int selection state, unselected (0, the default) or selected (1). The SOURCE-retained
 * SelectTypeDef lets lint check ints against those constants.
 */
package com.lanleza.tender.Controller.Login;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class SelectType {

    public static final int SELECT_TYPE_UNSELECTED = 0;

    public static final int SELECT_TYPE_SELECTED = 1;


    @IntDef({
            SELECT_TYPE_UNSELECTED,
            SELECT_TYPE_SELECTED
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface SelectTypeDef {}


    int selectType = SELECT_TYPE_UNSELECTED;


    public int getSelectType() {
        return selectType;
    }

    /**
     * The parameter carries no SelectTypeDef annotation, so any int is accepted as is.
     */
    public void setSelectType(int selectType) {
        this.selectType = selectType;
    }

}

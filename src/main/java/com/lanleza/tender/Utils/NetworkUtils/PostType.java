/*
 * Names the six request kinds, 0 to 5, that NetworkUtils.POST switches on to choose its JSON
 * fields and URL. PostTypeDef lets lint reject other ints at annotated parameters, such as POST's
 * postType.
 */
package com.lanleza.tender.Utils.NetworkUtils;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class PostType {

    /**
     * Defaults to 0, which is POST_TYPE_REGISTER, until setPostType is called.
     */
    @PostTypeDef
    int postType;

    public static final int POST_TYPE_REGISTER = 0;     //注册
    public static final int POST_TYPE_STATUS = 1;       //状态
    public static final int POST_TYPE_STATUS_WARNING = 2;       //温度警报
    public static final int POST_TYPE_FEEDBACK = 3;     //反馈
    public static final int POST_TYPE_FIRMWARE_UPGRADE_LOG = 4;     //固件更新日志
    public static final int POST_TYPE_STATUS_BY_FAILURE = 5;        //温控异常

    @IntDef({POST_TYPE_REGISTER, POST_TYPE_STATUS, POST_TYPE_STATUS_WARNING,
            POST_TYPE_FEEDBACK, POST_TYPE_FIRMWARE_UPGRADE_LOG, POST_TYPE_STATUS_BY_FAILURE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface PostTypeDef {
    }

    public int getPostType() {
        return postType;
    }

    public void setPostType(@PostTypeDef int postType) {
        this.postType = postType;
    }
}

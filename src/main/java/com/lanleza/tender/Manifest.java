/*
 * Names the custom permission LaunchActivity requires of broadcast senders.
 */
package com.lanleza.tender;

public final class Manifest {
    public static final class permission {
        public static final String bridge = "com.lanleza.tender.andpermission.bridge";
    }
}

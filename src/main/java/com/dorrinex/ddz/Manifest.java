package com.dorrinex.ddz;

/** All constants of AndroidManifest.xml in one place.
 *
 */
public final class Manifest {

    /**
     * Permission name strings. The first three are platform names; the rest are scoped under the
     * com.dorrinex.ddz package prefix.
     */
    public static final class permission {
        public static final String READ_LOGS = "android.permission.READ_LOGS";
        public static final String WRITE_MEDIA_STORAGE = "android.permission.WRITE_MEDIA_STORAGE";
        public static final String MOUNT_UNMOUNT_FILESYSTEMS = "android.permission.MOUNT_UNMOUNT_FILESYSTEMS";

        public static final String MESSAGE = "com.dorrinex.ddz.push.permission.MESSAGE";
        public static final String C2D_MESSAGE = "com.dorrinex.ddz.permission.C2D_MESSAGE";
        public static final String MIPUSH_RECEIVE = "com.dorrinex.ddz.permission.MIPUSH_RECEIVE";
        public static final String TT_PANGOLIN = "com.dorrinex.ddz.openadsdk.permission.TT_PANGOLIN";
    }


}

/*
 * Gives the shared packages fixed names for string and dimension ids by copying each one from the
 * application's generated R class.
 */
package com.evlerex.android.base;

import com.evlerex.android.kpoptube.R;

/**
 * Resource ids that the shared packages look up, pointed at the application's R.
 */
public class AppResources {

    /**
     * Each field has the same name as the string resource it copies, so a shared package that
     * needs a new string needs a new line here pointing at R.string.
     */
    public static class Strings {
        public static final int exit_remind = R.string.exit_remind;
        public static final int error = R.string.error;
        public static final int external_storage_error = R.string.external_storage_error;
        public static final int wait = R.string.wait;
        public static final int downloading = R.string.downloading;
        public static final int updating = R.string.updating;
        public static final int later = R.string.later;
        public static final int download_now = R.string.download_now;
        public static final int update_now = R.string.update_now;
        public static final int shortcut = R.string.shortcut;
        public static final int event_shortcut = R.string.event_shortcut;
        public static final int end_of_service = R.string.end_of_service;
        public static final int could_not_initialize_app = R.string.could_not_initialize_app;
        public static final int app_restart_required = R.string.app_restart_required;
        public static final int ok = R.string.ok;
        public static final int lang_index = R.string.lang_index;
    }

    /**
     * Same pattern for dimension resources.
     */
    public static class Dimens {
        public static final int screen_size = R.dimen.screen_size;
    }
}

package com.elvavo.knoll.internal;

/** A FlaggedStringPair whose flag is read as success / saved (first = message, second = path). */
public final class SaveResult extends FlaggedStringPair {
        public final boolean success;
        public final boolean saved;

        public SaveResult(boolean success) {
            this(null, null, success);
        }

        public SaveResult(String first, String second, boolean saved) {
            super(first, second, saved);
            this.success = this.saved = saved;
        }
    }

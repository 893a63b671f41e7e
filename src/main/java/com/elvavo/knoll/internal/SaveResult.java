package com.elvavo.knoll.internal;

public final class SaveResult {
        public final boolean success;

        public SaveResult(boolean success) {
            this.success = success;
        }
    }

package org.cocos2dx.lib;

public final class R {
    private R() {
    }

    public static final class string {

        private string() {
        }

        public static int done = 2131886185;
        public static int go = 2131886197;
        public static int next = 2131886316;
        public static int search = 2131886345;
        public static int send = 2131886350;

    }
}

package io.ionic.authconnect.android;

public final class R {
    private R() {

    }

    public static final class anim {
        public static int slide_in_right = 0x7f01002e;

        public static int slide_out_left = 0x7f01002f;

        private anim() {

        }
    }
}

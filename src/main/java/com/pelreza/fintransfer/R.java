package com.pelreza.fintransfer;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131623964;
    }

    public static final class style {
        private style() {}
        public static int Theme_FinTransfer = 2131690023;
    }

    public static final class id {
        private id() {}
        public static int acceptButton = 2131230735;
        public static int confirmCode = 2131230828;
        public static int confirmPanel = 2131230829;
        public static int connectButton = 2131230831;
        public static int deviceList = 2131230854;
        public static int discoverButton = 2131230861;
        public static int pickButton = 2131231041;
        public static int progressBar = 2131231046;
        public static int progressText = 2131231047;
        public static int receiveButton = 2131231052;
        public static int rejectButton = 2131231054;
        public static int sendButton = 2131231086;
        public static int statusText = 2131231115;
    }
}
